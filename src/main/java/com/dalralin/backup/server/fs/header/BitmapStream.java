/*
 * Answers whether a block index is allocated by reading the allocation bitmap block of the group
 * that holds it. Indices below the header's data start count as allocated. The others are mapped
 * to a group through the header's blocks-per-group value; that group's descriptor, read with
 * BlockFileSystem.readInodeAt, names the bitmap block, and the bit is then picked out of a 32-bit
 * word. nextIndex and length bound iteration by the header's getAt4 count.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.AllocationMap;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.EOFException;
import java.io.IOException;

/**
 * Provides read access to the block allocation bitmap.
 * 
 * 
 */
public class BitmapStream extends AllocationMap
{

  private BlockFileSystem fileSystem;
  private VolumeHeader inode;
  private BlockSource blockReader;
  private int dataStart;

  /**
   * The number of bits mapped by a block.
   */
  protected int bitsPerBlock;

  /**
   * Constructs a new instance.
   * 
   * @param fs The filesystem.
   * @param inode The volume header.
   * @param reader The block reader.
   */
  public BitmapStream(BlockFileSystem fs, VolumeHeader inode,
      BlockSource reader)
  {
    this.fileSystem = fs;
    this.inode = inode;
    this.blockReader = reader;
    // One bitmap block holds eight bits per byte; a 1024-byte block maps 8192 indices. checkHeader
    // limits the block size so this shift fits in an int.
    bitsPerBlock = (int) (inode.getBlockSize() << 3);
    dataStart = (int) inode.getAt20();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAllocated(long idx) throws FsException, IOException
  {
    // Indices before the data start have no bitmap bit and are reported as allocated without any
    // read.
    if (idx < dataStart)
    {
      return true;
    }
    long blockId = blockOf(idx);
    if (blockId == -1)
    {
      // blockOf returns -1 when no bitmap block can be found, and that is reported as end of file.
      throw new EOFException(eofMessage);
    }
    byte[] buffer = blockReader.readBlock(blockId);
    // The index is taken relative to the data start, modulo the bits in one block. For example,
    // with data start 1 and 8192 bits per block, index 8200 gives 8199 % 8192 = 7, which is word
    // 0, bit 7.
    int bitStart = (int) ((idx - dataStart) % bitsPerBlock);
    int intIndex = bitStart / 32;
    int bitIndex = bitStart % 32;
    long word = ByteCodec
        .readUInt32(buffer, intIndex * 4);
    // bitIndex is 0 to 31, so the int shift never wraps.
    return (word & (1 << bitIndex)) != 0x0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long nextIndex(long idx) throws FsException, IOException
  {
    // Returns -1 once the next index reaches the header count. For example, with a length of 100,
    // index 99 yields -1 and index 98 yields 99.
    long res = idx + 1;
    if (res == inode.getAt4())
    {
      return -1;
    }
    return res;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long length() throws FsException, IOException
  {
    return inode.getAt4();
  }

  private long blockOf(long idx) throws FsException, IOException
  {
    int blocksPerGroup = (int) inode.getAt32();
    // For example, with data start 1 and 8192 blocks per group, index 8200 falls in group (8199 /
    // 8192) = 1.
    long block = (idx - dataStart) / blocksPerGroup;
    GroupDescriptor des = fileSystem
        .readInodeAt(block);
    return (int) des.getBlockBitmap();
  }

  /**
   * Decoded once, when the class initialises.
   */
  private static final String eofMessage = decode("");

  // Restores a string kept in encoded form.
  private static String decode(String encoded)
  {
    // Same scheme as the other decode helpers, with its own five keys: each char is XORed by
    // position modulo 5, empty input returns empty, and the result is interned.
    char[] source = encoded.toCharArray();
    if (source.length == 0) return "";
    int index = 0;
    do
    {
      char element = source[index];
      switch (index % 5)
      {
      case 0:
        element ^= 59;
        break;
      case 1:
        element ^= 1;
        break;
      case 2:
        element ^= 20;
        break;
      case 3:
        element ^= 106;
        break;
      default:
        element ^= 126;
        break;
      }
      source[index] = element;
      index++;
    }
    while (index < source.length);
    return new String(source).intern();
  }

}
