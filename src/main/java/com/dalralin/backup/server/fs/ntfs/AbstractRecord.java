/*
 * Holds a record's codec, block descriptor, format and layout specs, plus a private copy of its
 * bytes. The layout must be set through setLayout before fixUpSectors runs, because the fixup
 * offset and entry count come from it; the sector size comes from the constructor's format.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;

public abstract class AbstractRecord implements FsObject {
  protected ByteCodec record;
  protected BlockDescriptor handle;
  protected byte[] buffer;
  protected FormatSpec format;
  protected LayoutSpec layout;
  
  private static final String messages;

  static {
    messages = "".intern();
  }

  public AbstractRecord(FormatSpec format) {
    this.format = format;
  }

  public void setRecord(ByteCodec codec) {
    record = codec;
  }
  
  public ByteCodec getRecord() {
    return record;
  }

  public BlockDescriptor getHandle() {
    return handle;
  }

  public void setHandle(BlockDescriptor handle) {
    this.handle = handle;
  }

  public FormatSpec getFormat() {
    return format;
  }

  public LayoutSpec getLayout() {
    return layout;
  }

  public void setLayout(LayoutSpec value) {
    layout = value;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * Copies the record and restores the last two bytes of every sector
   * from the fixup array, after checking them against its sequence number.
   */
  protected void fixUpSectors(byte[] buffer, int offset, int range)
    throws FsException {
    
    boolean debug = AbstractRecord.debugMode;
    
    int i = layout.getDataOffset();
    int j = layout.getSectorCount();
    int k = format.getBytesPerSector();
    
    // The copy is taken before validation, so this.buffer is replaced even when the checks below
    // throw, and the caller's array is never written.
    this.buffer = new byte[range];
    System.arraycopy(buffer, offset, this.buffer, 0, range);
    // Checks apply only with more than one entry; the long arithmetic cannot overflow int, and
    // together the bounds keep every index the loop touches inside the copy.
    if (j > 1 && (i < 0 || k < 2
            || (long) i + 2L * j > range
            || (long) k * (j - 1) > range)) {
      throw new FsException(messages);
    }
    // Sector n ends at byte k*n, so with k = 512, j = 3 and i = 48, bytes 510 and 511 must match
    // bytes 48 and 49 and become bytes 50 and 51, then bytes 1022 and 1023 become bytes 52 and 53.
    for (int n = 1; n < j; n++) {
      int m = k * n;
      if ((this.buffer[(m - 2)] != this.buffer[i])
              || (this.buffer[(m - 1)] != this.buffer[(i + 1)]))
      {
        
        throw new FsException(messages);
      }
      this.buffer[(m - 2)] = this.buffer[(i + n * 2)];
      this.buffer[(m - 1)] = this.buffer[(i + n * 2 + 1)];
      if (debug)
        break;
    }
  }
  
  
  public static boolean debugMode = false;
}
