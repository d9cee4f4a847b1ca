/*
 * Opens a block-group volume and maps inodes to readable objects. init reads the header from the
 * 1024-byte block 1 with a little-endian codec, validates it, switches the reader to the volume
 * block size and creates the bitmap view. getHandle then locates an inode through its group
 * descriptor's inode table, and getItem turns the inode into a content stream, directory reader,
 * link object or special node according to its mode type. File content is addressed either by an
 * extent tree or by direct blocks plus single, double and triple indirect lists, chosen by an
 * inode flag. init must run first, because the other methods use the storage, header and codec it
 * sets.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.fs.BlockStore;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsRecord;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides access to the filesystem internals.
 * 
 * 
 */
public class BlockFileSystem extends AbstractFileSystem
{
  private BlockSource storage;
  private VolumeHeader rootInode;
  private ByteCodec bitmap;
  private BlockIterator fileStream;

  public static final long FLAG_SPARSE = 0x1;

  public static final long FLAG_EXTENT = 0x2;

  /**
   * Opens the filesystem on the given block reader.
   */
  @Override
  public FsRecord init(BlockSource p_blockStore)
      throws FsException, IOException
  {
    BlockDescriptor l_firstDesc = new BlockDescriptor();
    this.storage = p_blockStore;
    // The header sits at byte 1024 whatever the final block size is, so it is read as 1024-byte
    // block 1 before the real size is known.
    storage.setBlockSize(0x400);
    this.bitmap = new ByteCodec();
    bitmap.setBigEndian(false);
    rootInode = new VolumeHeader();
    rootInode.setCodec(bitmap);
    rootInode.parse(storage.readBlock(1), 0);
    checkHeader(rootInode);
    // Records where the header lies in volume-sized blocks. A 4096-byte block gives block 0 at
    // offset 1024, and a 1024-byte block gives block 1 at offset 0.
    l_firstDesc.setBlock((int) (0x400 / rootInode
        .getBlockSize()));
    l_firstDesc.setOffset((int) (0x400 % rootInode
        .getBlockSize()));
    l_firstDesc.setLength(rootInode.getFormat());
    l_firstDesc.setBlockSize((int) rootInode.getBlockSize());
    rootInode.setDescriptor(l_firstDesc);
    // From here on, every block number passed to storage is in volume block units.
    storage.setBlockSize((int) rootInode.getBlockSize());
    fileStream = new BitmapStream(this, rootInode, storage);

    return rootInode;
  }

  private static void checkHeader(VolumeHeader p_header) throws FsException
  {
    long l_blockSize = p_header.getBlockSize();
    long l_inodeSize = p_header.getAt88();
    long l_inodesPerGroup = p_header.getAt40();
    long l_blocksPerGroup = p_header.getAt32();
    // These bounds keep later arithmetic sound. The block size must let BitmapStream's shift fit
    // an int and must hold at least one group descriptor. An inode must fit in a block, so there
    // is at least one per block. Positive group counts rule out division by zero in getHandle and
    // blockOf.
    if (l_blockSize <= 0 || l_blockSize > (Integer.MAX_VALUE >> 3)
        || l_blockSize < new GroupDescriptor().getLength()
        || l_inodeSize <= 0 || l_inodeSize > l_blockSize
        || l_inodesPerGroup <= 0
        || l_blocksPerGroup <= 0 || l_blocksPerGroup > Integer.MAX_VALUE)
    {
      throw new FsException("Invalid volume header");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() throws IOException
  {
    // The no-argument init releases the block reader.
    storage.close();
  }

  @Override
  public BlockSource getStorage()
  {
    return storage;
  }

  public ByteCodec getBitmap()
  {
    return bitmap;
  }

  @Override
  public InodePointer getRoot()
  {
    // Inode number 2 is used as the root.
    return new InodeIndex(2L);
  }

  @Override
  public BlockIterator getBlockIterator()
  {
    return fileStream;
  }

  @Override
  public Inode getHandle(InodePointer p_id)
      throws FsException, IOException
  {
    // Inode numbers start at 1, so a number below 1 yields null. For example, take inode 2 with
    // 2048 inodes per group, 256-byte inodes and 4096-byte blocks. That gives index 1, group 0, 16
    // inodes per block, the first table block, and byte offset 256.
    long l_inodeIndex = ((InodeIndex) p_id)
        .getInodeNumber() - 1;
    if (l_inodeIndex < 0)
    {
      return null;
    }
    long l_inodesPerGroup = rootInode.getAt40();
    long l_block = l_inodeIndex / l_inodesPerGroup;
    long l_groupInode = l_inodeIndex % l_inodesPerGroup;
    GroupDescriptor l_descIt = readInodeAt((int) l_block);
    long l_offset = l_descIt.getInodeTable();
    long l_inodeSize = rootInode.getAt88();
    long l_inodesPerBlock = (rootInode.getBlockSize() / l_inodeSize);
    long l_blockId = l_offset + l_groupInode / l_inodesPerBlock;
    long l_blockOffset = l_groupInode % l_inodesPerBlock;
    long l_inodeGroupOffset = l_blockOffset * rootInode.getAt88();
    byte[] l_buffer = storage.readBlock(l_blockId);
    InodeRecord l_result = new InodeRecord(
        rootInode.getAt88());
    l_result
        .parse(l_buffer, (int) (l_inodeGroupOffset));

    return l_result;
  }

  /**
   * Reads a volume descriptor table entry.
   * 
   * @param p_descIdx The descriptor index.
   * @return The corresponding table entry.
   * @throws IOException on read error.
   */
  public GroupDescriptor readInodeAt(long p_descIdx)
      throws FsException, IOException
  {
    // With 1024-byte blocks, block 1 holds the header, so the descriptor table starts at block 2;
    // otherwise the header lives in block 0 and the table starts at block 1.
    int l_fslastblock = 2;
    if (rootInode.getBlockSize() != 1024)
    {
      l_fslastblock = 1;
    }
    GroupDescriptor l_result = new GroupDescriptor();
    int l_descLen = l_result.getLength();
    int l_perSector = (int) rootInode
        .getBlockSize()
        / l_descLen;
    // For example, with 4096-byte blocks and 32-byte descriptors there are 128 per block, so index
    // 130 reads block 1 + 1 = 2 at byte 2 * 32 = 64.
    int l_firstSector = (int) (p_descIdx / l_perSector)
        + l_fslastblock;
    int l_firstOffset = (int) (p_descIdx % l_perSector);
    byte[] l_buffer = storage.readBlock(l_firstSector);
    l_result.parse(l_buffer, l_firstOffset * l_descLen);
    return l_result;
  }

  /**
   * Opens a data stream to a file.
   * 
   * @param p_inode The inode descriptor.
   * @return The data stream.
   * @throws IOException on read error.
   */
  public DataNode openContent(InodeRecord p_inode)
      throws IOException, FsException
  {
    DataNode l_result = null;
    long l_size = p_inode.getSize();
    // An inode with the extent flag reads its block array as an extent tree root; any other inode
    // is treated as direct plus indirect block pointers.
    if ((p_inode.getFlags() & InodeRecord.EXTENTS_FLAG) != 0)
    {
      ExtentDataNode l_extents = new ExtentDataNode(rootInode,
          l_size, storage);
      l_extents.setRoot(p_inode
          .getBlockArray());
      l_result = l_extents;
    }
    else
    {
      IndirectDataNode l_blocks = new IndirectDataNode(rootInode,
          l_size, storage);
      // Stops as soon as the size is covered, so unused pointer slots are never added.
      for (int l_i = 0; l_i < InodeRecord.DIRECT_BLOCKS
          && l_blocks.getRemaining() > 0; ++l_i)
      {
        l_blocks.addBlock(p_inode
            .getBlock(l_i));
      }
      long l_ind = p_inode.getIndirectBlock();
      // Each indirect level (1, 2, then 3) is attached only while data remains unmapped.
      if (l_blocks.getRemaining() > 0)
      {
        l_blocks.addIndirectBlock(l_ind, 1);
      }
      l_ind = p_inode.getDoubleIndirectBlock();
      if (l_blocks.getRemaining() > 0)
      {
        l_blocks.addIndirectBlock(l_ind, 2);
      }
      l_ind = p_inode.getTripleIndirectBlock();
      if (l_blocks.getRemaining() > 0)
      {
        l_blocks.addIndirectBlock(l_ind, 3);
      }
      l_result = l_blocks;
    }
    return l_result;
  }

  public FsDirectory newFileReader(InodeRecord p_inode)
      throws FsException, IOException
  {
    DataNode l_res = openContent(p_inode);
    return new BlockDirectory(l_res);
  }

  public BlockStore newLinkReader(InodeRecord p_inode)
  {
    return new DeviceNode(p_inode);
  }

  public FileEntry createNode(InodeRecord p_inode)
      throws FsException, IOException
  {
    long l_savedBlocks = 0;
    // An extended attribute block counts toward the inode's sector total, so its 512-byte sectors
    // (block size >> 9) are subtracted first.
    if (p_inode.extendedAttributeBlock != 0)
    {
      l_savedBlocks = rootInode.getBlockSize() >> 9;
    }
    long l_size1 = p_inode.getSectorCount();

    // No data sectors left means the target is stored inside the inode itself. For example, with
    // 4096-byte blocks and an attribute block, a sector count of 8 gives 8 - 8 = 0, which selects
    // FastSymlink.
    if (l_size1 - l_savedBlocks == 0)
    {
      FastSymlink l_link = new FastSymlink(p_inode);
      return l_link;
    }
    // Otherwise the target is read from the link's data blocks.
    SlowSymlink l_link = new SlowSymlink(openContent(p_inode));
    return l_link;
  }

  /**
   * Parses an inode identifier.
   * 
   * @param p_id The identifier.
   * @return The inode pointer.
   * @throws FsException Invalid identifier.
   */
  @Override
  public InodePointer parseId(String p_id)
      throws FsException, IOException
  {
    try
    {
      // Any failure, such as a non-numeric or null id, is rethrown as an FsException that keeps
      // the cause.
      long l_temp = Long.parseLong(p_id);
      return new InodeIndex(l_temp);
    }
    catch (Exception e)
    {
      FsException ex = new FsException(strings[0]
          + p_id + "");
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator entryIterator()
  {
    return new InodeIterator(rootInode);
  }

  @Override
  public List listChildren(Inode p_inode)
      throws FsException, IOException
  {
    // The list holds at most one element: the inode's own item, and only when that item is an
    // FsEntry.
    List res = new ArrayList<>();
    FileObject l_o = getItem(p_inode);
    if (l_o instanceof FsEntry)
    {
      res.add((FsEntry) l_o);
    }
    return res;
  }

  @Override
  public FileObject getItem(Inode p_inode)
      throws FsException, IOException
  {
    int l_mode = p_inode.getMode();
    // Uses the same type mask as FileModes.extractType; a type matching none of the cases throws
    // an FsException.
    int l_type = l_mode & 0xF000;
    switch (l_type)
    {
    case 0x8000: // regular file
      return openContent((InodeRecord) p_inode);
    case 0x4000: // directory
      return newFileReader((InodeRecord) p_inode);
    case 0xA000: // symbolic link
      return createNode((InodeRecord) p_inode);
    case 0xC000: // socket
      return new SocketNode();
    case 0x1000: // FIFO
      return new FifoNode();
    case 0x6000: // block device
    case 0x2000: // character device
      // Block and character devices share one node type built from the inode.
      return newLinkReader((InodeRecord) p_inode);
    default:
      throw new FsException(strings[1] + l_type + "");
    }
  }

  @Override
  public InodePointer newId(long p_inodeid)
  {
    return new InodeIndex(p_inodeid);
  }

  @Override
  public String getName()
  {
    return "";
  }

  /**
   * Decoded once, when the class initialises.
   */
  private static final String[] strings = {
      decode(""), decode("")
  };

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
        element ^= 104;
        break;
      case 1:
        element ^= 20;
        break;
      case 2:
        element ^= 90;
        break;
      case 3:
        element ^= 31;
        break;
      default:
        element ^= 58;
        break;
      }
      source[index] = element;
      index++;
    }
    while (index < source.length);
    return new String(source).intern();
  }

}
