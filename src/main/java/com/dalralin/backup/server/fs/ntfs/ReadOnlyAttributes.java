/*
 * Attribute view whose getters ignore the record: the mode is fixed to a regular file with no
 * permission bits, and every size and time getter it overrides returns 0. The setters still throw
 * UnsupportedOperationException, each with its own entry of the messages array.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

public class ReadOnlyAttributes extends FsNodeAttributes {
  
  private static final String[] messages;

  static {
    String[] tmp = new String[8];
    
    tmp[0] = "".intern();
    
    tmp[1] = "".intern();
    
    tmp[2] = "".intern();
    
    tmp[3] = "".intern();
    
    tmp[4] = "".intern();
    
    tmp[5] = "".intern();
    
    tmp[6] = "".intern();
    
    tmp[7] = "".intern();
    
    messages = tmp;
  }

  public ReadOnlyAttributes(FsContext source)
    throws FsException, IOException {
    
    // The parent constructor still looks up the attribute and builds the stat, and can throw while
    // doing so, although the overrides here return constants instead of reading it.
    super(source);
  }

  @Override
  public int getMode() {
    // 32768 is 0x8000, the regular-file value the parent uses, with no permission bits;
    // directories report it too.
    return 32768;
  }

  @Override
  public void setMode(int value) {
    
    throw new UnsupportedOperationException(messages[7]);
  }

  @Override
  public long getSize() {
    
    return 0L;
  }

  @Override
  public void setCreationTime(long value) {
    
    throw new UnsupportedOperationException(messages[3]);
  }

  @Override
  public long getForkSize() {
    
    return 0L;
  }

  @Override
  public void setModifiedTime(long value) {
    
    throw new UnsupportedOperationException(messages[5]);
  }

  @Override
  public long getResourceSize() {
    
    return 0L;
  }

  @Override
  public void setAccessTime(long value) {
    
    throw new UnsupportedOperationException(messages[1]);
  }

  @Override
  public long getAlternateSize() {
    
    return 0L;
  }

  @Override
  public void setChangeTime(long value) {
    
    throw new UnsupportedOperationException(messages[4]);
  }

  @Override
  public long getCreationTime() {
    
    return 0L;
  }

  @Override
  public void setResourceSize(long value) {
    
    throw new UnsupportedOperationException(messages[6]);
  }

  @Override
  public long getModifiedTime() {
    
    return 0L;
  }

  @Override
  public void setForkSize(long value) {
    
    throw new UnsupportedOperationException(messages[0]);
  }

  @Override
  public long getAccessTime() {
    
    return 0L;
  }

  @Override
  public void setAlternateSize(long value) {
    
    throw new UnsupportedOperationException(messages[2]);
  }
}
