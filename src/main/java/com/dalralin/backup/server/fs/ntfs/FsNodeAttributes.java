/*
 * Presents a record's attributes through the Inode interface. The constructor fills a StatBlock
 * from attribute 16 found through the context, or, when it is missing, builds one with the current
 * time in all four timestamps. getMode combines the layout's FileNode flags with the stat flags,
 * sizes come from the layout and from attribute 128, and every setter throws
 * UnsupportedOperationException.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.task.worker.TaskVisitor;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.Calendar;

public class FsNodeAttributes implements com.dalralin.backup.server.fs.Inode {
  protected FsContext source;
  protected StatBlock stat;

  private static final String messages;

  static {
    messages = "".intern();
  }

  public FsNodeAttributes(FsContext source)
    throws FsException, IOException {
    
    boolean debug = AbstractRecord.debugMode;
    this.source = source;
    
    RecordMatch stream = this.source.findAttribute(16, "");
    
    this.stat = new StatBlock();
    this.stat.setRecord(source.getRecord());
    int macFlags;
    if (stream == null) {
      // Flag bit 0x2 chooses attribute value 16, otherwise 128; the same bit marks a directory in
      // getMode.
      if ((((FileNode) source.getLayout()).getFlags() & 0x2) != 0) {
        macFlags = 16;
        if (debug)
          macFlags = 128;
      } else {
        macFlags = 128;
      }
      // seconds since 1970 converted to 100 ns intervals since 1601
      long now = Calendar.getInstance().getTimeInMillis() / 1000L;
      // Whole seconds only, since the milliseconds were divided away; the Unix epoch itself, now =
      // 0, gives 11644473600 × 10^7 = 116444736000000000.
      long winNow = (now + 11644473600L) * 10000000L;
      
      this.stat.setCreationTime(winNow);
      this.stat.setModifiedTime(winNow);
      this.stat.setAccessTime(winNow);
      this.stat.setChangeTime(winNow);
      this.stat.setAttributes(macFlags);
      if (!debug) {
        return;
      }
    }
    this.stat.setStat(stream.getStat());
  }

  public FsContext getSource() {
    return source;
  }

  public StatBlock getStat() {
    return stat;
  }

  @Override
  public int getMode() {
    int rc = 0;
    
    int ai = (int) this.stat.getStatFlags();
    int att;
    // file type bits: 0x4000 directory, 0x8000 regular file
    if ((((FileNode) source.getLayout()).getFlags() & 0x2) != 0) {
      
      att = 0x4000;
      if (AbstractRecord.debugMode)
        att |= 0x8000;
    
    }
    else
    {
      att = 0x8000;
    }
    rc |= att;
    // Each clear stat flag grants permissions: bit 0 adds 0x92 (octal 0222), bit 1 adds 0x100
    // (0400), bit 2 adds 0x20 (040), bit 5 adds 4 (04). A directory with stat flags 1 gets 0x4000
    // | 0x100 | 0x20 | 4 = 0x4124.
    if ((ai & 1) == 0) {
      rc |= 0x92;
    }
    if ((ai & 2) == 0) {
      rc |= 0x100;
    }
    if ((ai & 4) == 0) {
      rc |= 0x20;
    }
    if ((ai & 0x20) == 0) {
      rc |= 4;
    }
    return rc;
  }

  @Override
  public void setMode(int value) {
    // Every setter in this class throws, so values are read-only through this interface.
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getSize() {
    FileNode nd = (FileNode) source.getLayout();
    // With flag bit 1 clear the size is reported as 0, whatever data size the node stores.
    if ((nd.getFlags() & 1) == 0) {
      return 0L;
    }
    return nd.getDataSize();
  }

  @Override
  public void setCreationTime(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getForkSize() {
    return 0L;
  }

  @Override
  public void setModifiedTime(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getResourceSize() {
    return 0L;
  }

  @Override
  public void setAccessTime(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getAlternateSize() {
    // Uses the header length of attribute 128, or 0 when the context finds none.
    RecordMatch stream = source.findAttribute(128, "");
    if (stream == null) {
      return 0L;
    }
    return stream.getHeader().getLength();
  }

  @Override
  public void setChangeTime(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getCreationTime() {
    return this.stat.getCreationTime();
  }

  @Override
  public void setResourceSize(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getModifiedTime() {
    return this.stat.getModifiedTime();
  }

  @Override
  public void setForkSize(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public long getAccessTime() {
    return this.stat.getAccessTime();
  }

  @Override
  public void setAlternateSize(long value) {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public void accept(TaskVisitor visitor)
    throws UnsupportedOperationException, ServerException {
    
    // Double dispatch: the visitor's overload for this type handles the node.
    visitor.visit(this);
  }
}
