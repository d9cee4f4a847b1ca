/*
 * Serializes typed values into an in-memory output buffer and parses typed values from a decrypted
 * input buffer, exchanging both with an AgentSocket. Writers append fixed-width fields of 8, 4, 2
 * or 1 bytes encoded by ByteUtil, or a length-prefixed string. flush passes the accumulated bytes
 * to sendSigned without clearing them, so reset must run before the next message is built. Readers
 * need receiveBuffer first, because it supplies the input stream from the next decrypted message
 * after the socket checks the command code.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class AgentChannel
{
  protected AgentSocket socket;
  /**
   * Grows with every write until reset; flush sends its whole contents.
   */
  protected ByteArrayOutputStream output;
  /**
   * Null until receiveBuffer runs; replaced by each later call.
   */
  protected ByteArrayInputStream input;

  public AgentChannel(AgentSocket socket)
  {
    this.socket = socket;
    this.output = new ByteArrayOutputStream();
  }

  public void writeLong(long operationType) throws ServerException {
    byte[] bytes = new byte[8];
    try {
      ByteUtil.putLong(bytes, 0, operationType);
      this.output.write(bytes);
    } catch (Exception ex) {
      throw new ServerException(ex);
    }
  }

  /**
   * Takes a long so unsigned 32-bit values fit, and writes it as 4 bytes; any exception from
   * ByteUtil is rewrapped as ServerException.
   */
  public void writeInt(long operationType) throws ServerException {
    byte[] bytes = new byte[4];
    try {
      ByteUtil.putUnsignedInt(bytes, 0, operationType);
      this.output.write(bytes);
    } catch (Exception ex) {
      throw new ServerException(ex);
    }
  }

  public void writeShort(int value) throws ServerException {
    byte[] bytes = new byte[2];
    try {
      ByteUtil.writeShort(bytes, 0, value);
      this.output.write(bytes);
    } catch (Exception ex) {
      throw new ServerException(ex);
    }
  }

  public void writeBoolean(boolean value) throws ServerException {
    byte[] bytes = new byte[1];
    try {
      ByteUtil.putBoolean(bytes, 0, value);
      this.output.write(bytes);
    } catch (Exception ex) {
      throw new ServerException(ex);
    }
  }

  /**
   * The prefix is the byte count of the encoded form, not the char count: a string encoding to 5
   * bytes becomes a 4-byte length of 5 followed by those 5 bytes. Both getBytes calls use the same
   * charset, so the prefix matches the bytes written.
   */
  public void writeString(String stringValue) throws ServerException {
    try {
      byte[] bytes = stringValue.getBytes(strings[6]);
      int bytesLength = bytes.length;

      writeInt(bytesLength);
      writeBytes(stringValue.getBytes(strings[6]));
    } catch (UnsupportedEncodingException ex) {
      throw new ServerException(strings[1], ex);
    }
  }

  /**
   * The code is passed to socket.handleControlMessage before it is returned, so the socket sees
   * every code read here.
   */
  public long readIntAndSend()
    throws ServerException
  {
    long operationType = readInt();
    this.socket.handleControlMessage(operationType);
    return operationType;
  }

  public long readIntExpecting(long expecting) throws ServerException {
    long received = readInt();
    if (expecting != received) {
      throw new ServerException(strings[4] + expecting + strings[5] + received + strings[3]);
    }
    return received;
  }

  /**
   * Three outcomes: the expected code returns, the designated failure code throws with the
   * caller's details, and any other value throws the generic mismatch message.
   */
  public long readIntExpectingOrFail(long expecting, long exception, String details) throws ServerException {
    long actual = readInt();
    if (expecting == actual) {
      return actual;
    }
    if (exception == actual) {
      throw new ServerException(details);
    }
    throw new ServerException(strings[4] + expecting + strings[5] + actual + strings[3]);
  }

  public long readLong()
    throws ServerException
  {
    try
    {
      byte[] longBytes = new byte[8];
      this.input.read(longBytes);

      return ByteUtil.getLong(longBytes, 0);
    }
    catch (UtilException ex) {
      throw new ServerException(ex);
    } catch (IOException ex) {
     // The IOException is replaced by a fixed message without its cause, while UtilException is
     // kept as the cause.
     throw new ServerException(strings[0]);
    }
  }

  public long readInt()
    throws ServerException
  {
    try
    {
      byte[] intBytes = new byte[4];
      this.input.read(intBytes);

      // Decoded as unsigned and returned as a long, so values up to 4294967295 stay non-negative.
      return ByteUtil.getUnsignedInt(intBytes, 0);
    }
    catch (UtilException ex) {
      throw new ServerException(ex);
    } catch (IOException ex) {
     throw new ServerException(strings[0]);
    }
  }

  /**
   * Reads the 4-byte count of blocks that follows a block-stream message code.
   */
  public int readBlockCount() throws ServerException {
    // Counts above Integer.MAX_VALUE wrap negative in this cast: 2147483648 becomes -2147483648.
    return (int)readInt();
  }

  public int readShort() throws ServerException {
    try {
      byte[] shortBytes = new byte[2];
      this.input.read(shortBytes);

      return ByteUtil.getUnsignedShort(shortBytes, 0);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    } catch (IOException ex) {
     throw new ServerException(strings[0]);
    }
  }

  public boolean readBoolean() throws ServerException {
    try {
      byte[] booleanBytes = new byte[1];
      this.input.read(booleanBytes);

      return ByteUtil.getBoolean(booleanBytes, 0);
    } catch (UtilException ex) {
      throw new ServerException(ex);
    } catch (IOException ex) {
     throw new ServerException(strings[0]);
    }
  }

  public String readString() throws ServerException {
    long declaredSize = readInt();
    // Checked against the bytes left before allocating, so a declared length of 10 with 6 bytes
    // remaining throws instead of allocating or reading past the payload.
    if (declaredSize < 0L || declaredSize > remaining()) {
      throw new ServerException("Invalid string length: " + declaredSize);
    }
    int stringSize = (int)declaredSize;
    byte[] stringBytes = new byte[stringSize];
    readFully(stringBytes);
    try {
      return new String(stringBytes, strings[2]);
    } catch (UnsupportedEncodingException ex) {
      throw new ServerException(strings[1], ex);
    }
  }

  public void readFully(byte[] data) throws ServerException {
    try {
      this.input.read(data);
    } catch (IOException ex) {
     throw new ServerException(strings[0]);
    }
  }

  /**
   * Unlike the typed writers, this throws no checked exception, because
   * ByteArrayOutputStream.write(byte[], int, int) declares none.
   */
  public void writeRange(byte[] buffer, int offset, int length)
  {
    this.output.write(buffer, offset, length);
  }

  public void writeBytes(byte[] buffer) {
    writeRange(buffer, 0, buffer.length);
  }

  public void flush() throws ServerException {
    byte[] data = this.output.toByteArray();
    this.socket.sendSigned(data, 0, data.length);
  }

  public void receiveBuffer() throws ServerException, CryptoException
  {
    // Only the window from position to limit becomes readable, so bytes before the buffer's
    // position are skipped.
    this.socket.expectCommand(3790071285L);
    ByteBuffer buf = this.socket.receiveDecrypted();
    this.input = new ByteArrayInputStream(buf.array(), buf.position(), buf.remaining());
  }

  public void reset() {
    this.output.reset();
  }

  public int remaining()
  {
    return this.input.available();
  }

  /**
   * Bytes appended since construction or the last reset.
   */
  public int size() {
    return this.output.size();
  }

  /**
   * Message texts and charset names: index 0 for read failures, 1 for encoding failures, 2 and 6
   * as charset names, 3 to 5 as pieces of the mismatch message.
   */
  private static final String[] strings;

  static
  {
    String[] encoded = { "", "", "", "", "", "", "" };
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
        key = 42;
        break;
      case 1:
        key = 113;
        break;
      case 2:
        key = 87;
        break;
      case 3:
        key = 109;
        break;
      default:
        key = 90;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    // Interning returns the pooled instance, so equal decoded texts share one object.
    return new String(chars).intern();
  }
}
