package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;

/**
 * Provides a directory entry record.
 * 
 */
public class DirEntry implements FsObject
{

  /** The unknown file type. */
  public static final int TYPE_UNKNOWN = 0x00;
  /** The regular file type. */
  public static final int TYPE_REGULAR = 0x01;
  /** The directory file type. */
  public static final int TYPE_DIRECTORY = 0x02;
  /** The character device type. */
  public static final int TYPE_CHAR_DEVICE = 0x03;
  /** The block device type. */
  public static final int TYPE_BLOCK_DEVICE = 0x04;
  /** The FIFO. */
  public static final int TYPE_FIFO = 0x05;
  /** The socket type. */
  public static final int TYPE_SOCKET = 0x06;
  /** The symbolic link type. */
  public static final int TYPE_SYMLINK = 0x07;

  /**
   * Retrieves the serialization length of this entry.
   * 
   * @return The serialization length.
   */
  @Override
  public int getLength()
  {
    return getRecordLength();
  }

  /** The inode number. */
  protected long inodeNumber;
  /** The length of this entry. */
  protected int recordLength;
  /** The length of the name. */
  protected int nameLength;
  /** The type of the file. */
  protected int fileType;
  /** The name. */
  protected String name;

  /**
   * Gets the inode number.
   * 
   * @return The inode number.
   */
  public long getInodeNumber()
  {
    return inodeNumber;
  }

  /**
   * Sets the inode number.
   * 
   * @param value The inode number.
   */
  public void setInodeNumber(long value)
  {
    this.inodeNumber = value;
  }

  /**
   * Gets the length of this record.
   * 
   * @return The record length.
   */
  public int getRecordLength()
  {
    return recordLength;
  }

  /**
   * Sets the length of this record.
   * 
   * @param value The record length.
   */
  public void setRecordLength(int value)
  {
    this.recordLength = value;
  }

  /**
   * Gets the length of the name.
   * 
   * @return The name length.
   */
  public int getNameLength()
  {
    return nameLength;
  }

  /**
   * Sets the length of the name.
   * 
   * @param value The name length.
   */
  public void setNameLength(int value)
  {
    this.nameLength = value;
  }

  /**
   * Gets the name.
   * 
   * @return The name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the name.
   * 
   * @param value The name.
   */
  public void setName(String value)
  {
    this.name = value;
  }

  /**
   * Gets the type of the file.
   * 
   * @return The file type.
   */
  public int getFileType()
  {
    return fileType;
  }

  /**
   * Sets the type of the file.
   * 
   * @param value The file type.
   */
  public void setFileType(int value)
  {
    this.fileType = value;
  }

  /**
   * Parses the raw bytes of this entry.
   * 
   * @param data The raw bytes.
   * @param offset The offset of the entry in the data.
   * @throws FsException Error parsing format.
   */
  @Override
  public void parse(byte[] data, int offset) throws FsException
  {
    setInodeNumber(ByteCodec.readUInt32(data,
        offset + 0x00));
    setRecordLength(ByteCodec.readUInt16(data,
        offset + 0x04));
    setNameLength(ByteCodec.readUInt8(data,
        offset + 0x06));
    setFileType(ByteCodec.readUInt8(data,
        offset + 0x07));
    if (offset + 0x08 + getNameLength() > data.length)
    {
      throw new FsException(strings[2]);
    }
    try
    {
      this.name = new String(data, offset + 0x08,
          getNameLength(), strings[0]);
      // Cut the name at the first NUL character
      int pos = name.indexOf(0);
      if (pos > 0)
      {
        this.name = this.name.substring(0, pos);
      }
    }
    catch (Exception e)
    {
      FsException ex = new FsException(strings[1]);
      ex.initCause(e);
      throw ex;
    }
  }

  private static final String[] strings = {
      decode(""), decode(""), decode("")
  };

  // Restores a string kept in encoded form.
  private static String decode(String encoded)
  {
    char[] source = encoded.toCharArray();
    if (source.length == 0) return "";
    int index = 0;
    do
    {
      char element = source[index];
      switch (index % 5)
      {
      case 0:
        element ^= 8;
        break;
      case 1:
        element ^= 120;
        break;
      case 2:
        element ^= 35;
        break;
      case 3:
        element ^= 36;
        break;
      default:
        element ^= 27;
        break;
      }
      source[index] = element;
      index++;
    }
    while (index < source.length);
    return new String(source).intern();
  }

}
