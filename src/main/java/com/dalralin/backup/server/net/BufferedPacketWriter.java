/*
 * Collects outgoing bytes in a fixed-capacity array and flushes whenever it fills, with typed
 * writers encoding through ByteUtil and then calling write. A ByteBuffer wraps the same array, so
 * its position advances with count. flush sends the first count bytes in one of two ways. In
 * buffered mode they are copied into the shared AgentChannel and sent as a signed message, and
 * also written raw to the socket when AgentSocket.verifyMode is set. Otherwise the buffer goes
 * straight to the socket. It then empties the array for reuse.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class BufferedPacketWriter
{
  private static Logger logger = Logger.getLogger(BufferedPacketWriter.class.getName());
  /**
   * Bytes waiting to be sent; kept equal to the ByteBuffer's position between flushes.
   */
  private int count;
  private ByteBuffer byteBuffer;
  private AgentSocket socket;
  private byte[] buffer;
  private boolean buffered;
  private int capacity;
  /**
   * Shared with other users; flush resets it, dropping anything else written into it.
   */
  private AgentChannel packetStream;
  private int flushCount;

  public BufferedPacketWriter(AgentSocket socket, int capacity, boolean buffered, AgentChannel packetStream)
  {
    this.socket = socket;
    this.buffered = buffered;
    this.capacity = capacity;
    this.packetStream = packetStream;
    this.buffer = new byte[this.capacity];
    this.byteBuffer = ByteBuffer.wrap(this.buffer);
    this.count = 0;
    this.flushCount = 0;
  }

  public void flush()
    throws ServerException
  {
    if (logger.isDebugEnabled()) {
      logger.debug(strings[1]);
    }
    // The limit is narrowed to count only for sending: with capacity 1024 and count 300, the
    // socket sees 300 bytes, then the limit goes back to 1024.
    int limit = this.byteBuffer.limit();
    this.byteBuffer.limit(this.count);
    this.byteBuffer.rewind();

    if (this.buffered) {
      if (logger.isDebugEnabled()) {
        logger.debug(strings[0]);
      }
      // Resetting first makes the signed message hold only this chunk, not bytes left over from
      // earlier messages.
      this.packetStream.reset();
      this.packetStream.writeRange(this.buffer, 0, this.count);
      this.packetStream.flush();

      if (AgentSocket.verifyMode) {
        this.socket.writeBuffer(this.byteBuffer);
      }

    }
    else
    {
      this.socket.writeBuffer(this.byteBuffer);
    }

    // Rewinding and zeroing count make the next put start at index 0.
    this.byteBuffer.rewind();
    this.count = 0;
    this.byteBuffer.limit(limit);

    // Advances only for peers at version 65540 or later, cycling 0 to 19 and wrapping to 0 on
    // reaching 20.
    if (this.socket.isVersionAtLeast(65540L)) {
      this.flushCount += 1;
      if (this.flushCount == 20)
        this.flushCount = 0;
    }
  }

  /**
   * Fills the array, flushing each time it is full. With offset 0, capacity 8, count 5 and len 10:
   * 3 bytes are put, count reaches 8 and is flushed, then the remaining 7 bytes are stored,
   * leaving count 7.
   */
  public void write(byte[] data, int offset, int len)
    throws ServerException
  {
    int off = offset;
    int l = len;
    while (this.count + l - off > this.capacity) {
      this.byteBuffer.put(data, off, this.capacity - this.count);
      off += this.capacity - this.count;
      this.count += this.capacity - this.count;
      flush();
      if (AgentSocket.verifyMode) {
        break;
      }
    }

    this.byteBuffer.put(data, off, l - off);
    this.count += l - off;
    off += l - off;

    // An exact fill is flushed at once, so the next write starts on an empty array.
    if (this.count == this.capacity)
      flush();
  }

  public void write(byte[] data)
    throws ServerException
  {
    write(data, 0, data.length);
  }

  public void writeShort(int value)
    throws ServerException
  {
    byte[] bytes = new byte[2];
    try {
      ByteUtil.writeShort(bytes, 0, value);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }
    write(bytes);
  }

  public void writeInt(long value) throws ServerException {
    byte[] bytes = new byte[4];
    try {
      ByteUtil.putUnsignedInt(bytes, 0, value);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }
    write(bytes);
  }

  public void writeLong(long value) throws ServerException {
    byte[] bytes = new byte[8];
    try {
      ByteUtil.putLong(bytes, 0, value);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    }
    write(bytes);
  }

  /**
   * Debug messages logged by flush.
   */
  private static final String[] strings;

  static
  {
    String[] encoded = { "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  // Stored strings are XOR-masked with a repeating five-value key.
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 72;
        break;
      case 1:
        key = 68;
        break;
      case 2:
        key = 115;
        break;
      case 3:
        key = 53;
        break;
      default:
        key = 46;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
