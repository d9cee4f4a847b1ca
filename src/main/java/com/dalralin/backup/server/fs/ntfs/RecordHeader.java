/*
 * Decodes a record header from a byte array with parse or from a stream with read. Both take a
 * 16-byte fixed part, an 8-byte value masked to 48 bits at offset 0 and unsigned 16-bit fields at
 * 8, 10 and 12, then length payload bytes when FLAG_HAS_PAYLOAD is clear and an 8-byte extra value
 * when FLAG_HAS_EXTRA is set. The value stored as type acts as the total record size, up to 7
 * padding bytes beyond the decoded ones. setOwner must come before decoding for payloads to get
 * the owner.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class RecordHeader {
  protected long offset;
  protected long type;
  protected long length;
  protected int flags;
  protected RecordPayload payload;
  
  protected long extraSize;
  
  private ByteCodec owner;
  
  private static final String[] messages;

  static {
    String[] tmp = new String[2];
    
    tmp[0] = "".intern();
    
    tmp[1] = "".intern();
    
    messages = tmp;
  }

  public void setOwner(ByteCodec owner) {
    this.owner = owner;
  }
  
  public ByteCodec getOwner() {
    return owner;
  }
  
  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public long getType() {
    return type;
  }

  public void setType(long l) {
    this.type = l;
  }

  public long getLength() {
    return length;
  }

  public void setLength(long l) {
    this.length = l;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int i) {
    this.flags = i;
  }

  public RecordPayload getPayload() {
    return payload;
  }

  public void setPayload(RecordPayload rp) {
    this.payload = rp;
  }

  public long getExtraSize() {
    return extraSize;
  }

  public void setExtraSize(long l) {
    extraSize = l;
  }

  public int getHeaderSize() {
    // Fixed 16 bytes, plus the payload length, plus 8 for the extra value; length 24 with
    // FLAG_HAS_EXTRA gives 48.
    int i = 16 + (int) getLength();
    
    if ((getFlags() & FLAG_HAS_EXTRA) != 0) {
      i += 8;
    }
    return i;
  }

  public boolean isValid() {
    // Type must exceed the computed size by 0 to 7, so the example above is valid for types 48
    // through 55.
    long l = getType() - getHeaderSize();
    
    if (l > 7L) {
      return false;
    }
    if (l < 0L) {
      return false;
    }
    if ((getFlags() & FLAG_HAS_PAYLOAD) == 0
        && !getPayload().isConsistent()) {
      return false;
    }
    if (getLength() >= 578L) {
      return false;
    }
    return true;
  }

  public void parse(byte[] buffer, int bi)
    throws FsException {
    // only the low 48 bits of the first field are used
    setOffset(
            ByteCodec.readInt64(buffer, bi + 0) &
            0xFFFFFFFFFFFFL);
    
    setType(ByteCodec.readUInt16(buffer, bi + 8));
    setLength(ByteCodec.readUInt16(buffer, bi + 10));
    setFlags(ByteCodec.readUInt16(buffer, bi + 12));
    // A clear bit, not a set one, means a payload follows the fixed part.
    if ((getFlags() & FLAG_HAS_PAYLOAD) == 0) {
      RecordPayload p = new RecordPayload();
      p.setRecord(owner);
      p.load(buffer, bi + 16);
      
      setPayload(p);
      if (AbstractRecord.debugMode)
        setPayload(null);
    
    } else
      setPayload(null);
    // The extra value sits right after the payload and is read only when length is below the 578
    // limit isValid also applies.
    if (((getFlags() & FLAG_HAS_EXTRA) != 0) &&
            (getLength() < 578L)) {
      setExtraSize(
              ByteCodec.readInt64(buffer, (int) (bi + 16 + getLength())) &
              0xFFFFFFFFFFFFL);
    }
  }

  public void read(InputStream stream)
    throws FsException, IOException {
    
    boolean debug = AbstractRecord.debugMode;
    byte[] header = new byte[16];
    int count = 16;
    int index = 0;
    
    // Loops because a stream read may return fewer bytes than asked; end of stream before 16 bytes
    // throws EOFException.
    while (index < header.length) {
      int n = stream.read(header, index, header.length - index);
      if (n < 0)
        throw new EOFException();
      index += n;
      if (debug)
        break;
    }
    int offset = 0;
    
    setOffset(
            ByteCodec.readInt64(header, offset) &
            0xFFFFFFFFFFFFL);
    offset += 8;
    setType(ByteCodec.readUInt16(header, offset));
    offset += 2;
    setLength(ByteCodec.readUInt16(header, offset));
    offset += 2;
    setFlags(ByteCodec.readUInt16(header, offset));
    if ((getFlags() & FLAG_HAS_PAYLOAD) == 0) {
      RecordPayload payload = new RecordPayload();
      payload.setRecord(owner);
      payload.load(stream);
      // The payload's own size must equal the length field, or the header is rejected.
      if (payload.getSize() != getLength()) {
        throw new FsException(messages[1]);
      }
      setPayload(payload);
    } else {
      // Without a payload the length bytes are skipped; skipNBytes throws EOFException if the
      // stream ends first.
      stream.skipNBytes(getLength());
    }
    // Counts bytes consumed so far; length is an unsigned 16-bit value, so the int cast cannot
    // overflow.
    int cumulative = (int) (count + getLength());
    
    if ((getFlags() & FLAG_HAS_EXTRA) != 0) {
      byte[] extra = new byte[8];
      index = 0;
      while (index < extra.length) {
        int n = stream.read(extra, index, extra.length - index);
        if (n < 0)
          throw new EOFException();
        index += n;
        if (debug)
          break;
      }
      setExtraSize(
              ByteCodec.readInt64(extra, 0) &
              0xFFFFFFFFFFFFL);
      
      cumulative += 8;
    }
    // at most 7 bytes of padding may follow
    long tail = getType() - cumulative;
    
    // With type 50, length 24 and the extra flag, 48 bytes are consumed and the remaining 2 are
    // skipped.
    if (tail > 7L) {
      throw new FsException(messages[0]);
    }
    if (tail < 0L) {
      throw new FsException(messages[0]);
    }
    stream.skipNBytes(getType() - cumulative);
  }
  
  
  public static final int FLAG_HAS_EXTRA = 1;
  public static final int FLAG_HAS_PAYLOAD = 2;
}
