/*
 * Manages one fixed-capacity table of records kept at a page of the data file that an IndexFile
 * owns. The page is a 16-byte header followed by 33-byte slots, each a 27-byte BlockInfo and then
 * a 6-byte BlockAddress. allocate first hands out indexes in order from freeHead, then pops the
 * chain that starts at usedHead; free pushes indexes back onto that chain, and allocatedCount
 * counts how many indexes remain available. create and the record methods rely on setCapacity
 * having set blockCount and sized the buffers, and the header counters reach disk only through
 * writeHeader or save.
 */
package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.Block2;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.io.RandomAccessBuffer;
import com.dalralin.backup.server.web.screens.BackupStats;
import com.dalralin.util.BitArray;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FreeListFile
  extends AbstractFileLayer {
  private static Logger log;
  public static final int MAX_FILE_LENGTH = 67108864;
  public static final int INITIAL_CAPACITY = 1024;
  public static final int HEADER_LENGTH_HINT = 12;
  public static final int HEADER_OFFSET = 16;
  private static final long MAGIC_NUMBER = 3924097264L;
  private static final int END_OF_CHAIN = 65535;
  private static final int NO_INDEX = 65535;
  /**
   * These offsets name the header positions that readHeader, writeHeader, save and the dirty-field
   * methods write out as literal numbers, so a layout change must touch both.
   */
  private static final int DIRTY_FIELD_OFFSET = 4;
  private static final int FLAGS_FIELD_OFFSET = 5;
  private static final int VERSION_FIELD_OFFSET = 6;
  private static final int ALLOCATED_FIELD_OFFSET = 10;
  private static final int FREE_HEAD_FIELD_OFFSET = 12;
  private static final int USED_HEAD_FIELD_OFFSET = 14;
  private static final int BUFFER_SIZE = 4096;
  
  static {
    // Message table, XOR-decoded with a five-value key
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""
    };
    // Each table entry is rebuilt by XOR-ing every character with a key picked by its position
    // modulo 5, then interned; exception and log messages index into the resulting strings array.
    String[] decoded = new String[encoded.length];
    for (int entry = 0; entry < encoded.length; entry++) {
      char[] chars = encoded[entry].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 90;
            break;
          case 1:
            key = 112;
            break;
          case 2:
            key = 40;
            break;
          case 3:
            key = 87;
            break;
          default:
            key = 58;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      decoded[entry] = new String(chars).intern();
    }
    strings = decoded;
    log = Logger.getLogger(FreeListFile.class.getName());
  }
  /**
   * Owning index file; it supplies the data file and page offset and receives dirty notifications.
   */
  private IndexFile store;
  /**
   * Capacity set by setCapacity; valid record indexes run from 0 to blockCount - 1.
   */
  private int blockCount;
  /**
   * Byte offset just past the last slot, recomputed only when the capacity changes.
   */
  private int endOffset;
  private int headerSize;
  private long storedMagic;
  private long storedVersion;
  /**
   * recordBytes and valueBytes are wrapped by recordBuffer and valueBuffer, so reading through a
   * buffer fills the array that BlockInfo or BlockAddress then parse.
   */
  private byte[] recordBytes;
  private ByteBuffer recordBuffer;
  private byte[] valueBytes;
  private ByteBuffer valueBuffer;
  /**
   * Reused for chain walks and frees, so those calls overwrite each other's contents; the
   * synchronized methods keep them from running at the same time.
   */
  private BlockInfo scratchRecord;
  /**
   * Filled by countUsed with one bit per index still in use; findRecords visits only the set bits.
   */
  private BitArray usedBits;
  private RandomAccessBuffer file;
  /**
   * Starts at blockCount in create, drops by one on each allocation and rises on each free, so
   * zero means nothing is left to hand out.
   */
  private int allocatedCount;
  /**
   * Next index never handed out yet; becomes 65535 once the last sequential index is taken.
   */
  private int freeHead;
  /**
   * Head of the chain of returned indexes, linked through each record's next field and ended by
   * 65535.
   */
  private int usedHead;
  private static final String[] strings;
  
  public FreeListFile() throws FileLayerException {
  }
  
  @Override
  public synchronized void open(FileLayer fl, Block2 block)
    throws FileLayerException,
    DirtyException {
    // The cast throws ClassCastException when a different FileLayer is passed, before any state
    // changes.
    this.store = ((IndexFile)fl);
    if (isOpen()) {
      // Reopening the same block is a no-op; switching blocks saves pending header counters first
      // so they are not lost.
      if (this.block.equals(block)) {
        return;
      }
      if (isDirty())
        save();
    }
    this.block = block;
    
    this.backupFile = this.store.getDataFile();
    
    // Every later offset in this class is relative to this page start.
    this.baseOffset = this.store.getPageOffset(
      block.getId());
    this.file = new RandomAccessBuffer(this.backupFile, 4096);
    
    readHeader(this.block);
    
    setOpen(true);
  }
  
  
  public synchronized void create(Block2 block, IndexFile fl, long baseOffset)
    throws FileLayerException,
    DirtyException {
    if (isDirty()) {
      save();
    }
    this.store = fl;
    this.block = block;
    
    this.backupFile = this.store.getDataFile();
    
    this.baseOffset = baseOffset;
    this.file = new RandomAccessBuffer(this.backupFile, 4096);
    
    setDirty(true);
    
    this.allocatedCount = this.blockCount;
    this.freeHead = 0;
    this.usedHead = 65535;
    
    writeHeader();
    
    setOpen(true);
  }
  
  
  public synchronized boolean readBlock(BlockRecord index, BlockInfo header, BlockAddress blockAddress)
    throws FileLayerException, CorruptBlockException {
    // Slot start is 16 + index * 33, so index 2 gives byte 82 and its address starts at 82 + 27 =
    // 109.
    long recordOffset = offsetOf(index.index);
    try {
      // Rejects a record belonging to another block, so one table's slot is never read on behalf
      // of another.
      if (index.blockId != this.block.getId()) {
        String indexId = new Long(index.blockId).toString();
        String blockId = new Long(this.block.getId()).toString();
        throw new FileLayerException(strings[21] + blockId + strings[20] + indexId + strings[0]);
      }
      
      readAt(this.recordBuffer, this.baseOffset + recordOffset);
 
      header.reset();
      header.readFrom(this.recordBytes);
     
      // A bad checksum is ignored when skipChecks is set, which allows corrupt tables to be read.
      if ((!skipChecks) && (header.hasBadChecksum())) {
        throw new CorruptBlockException(strings[19]);
      }
      
      readAt(this.valueBuffer, this.baseOffset + recordOffset + 27L);
      
      blockAddress.reset();
      blockAddress.readFrom(this.valueBytes);
    } catch (IOException ex) {
      throw new FileLayerException(strings[10], ex);
    }
    // The result is the used flag parsed from the header, not a success indicator.
    return header.isUsed();
  }
  
  
  public synchronized int scanUsed(BitArray bitmap)
    throws FileLayerException {
    int mode = BlockAddress.mode;
    try {
      int allocated = -1;
      
      if (log.isDebugEnabled()) {
        log.debug(strings[30]);
      }
      
      // All indexes are set first, then the never-handed-out tail and each index on the returned
      // chain are cleared, leaving set bits only for records currently handed out.
      bitmap.clear();
      if (log.isDebugEnabled()) {
        log.debug(strings[29] + (this.blockCount - 1) + strings[0]);
      }
      bitmap.setRange(0, this.blockCount - 1);
      if (this.freeHead != 65535) {
        bitmap.clearRange(this.freeHead, this.blockCount - 1);
        // With mode 0, blockCount 1024, freeHead 10 and three indexes on the chain, this gives
        // 1014 here; the chain walk then subtracts three, returning 1011.
        allocated = this.blockCount - this.freeHead;
        if (mode != 0) {
          allocated = this.blockCount;
        }
      } else {
        allocated = this.blockCount;
      }
      // The chain walk reads each record to find its successor, so a chain that loops back on
      // itself never ends.
      int blockIndex = this.usedHead;
      if (log.isDebugEnabled())
        log.debug(strings[31]);
      while (blockIndex != 65535) {
        bitmap.clear(blockIndex);
        
        allocated--;
        
        long offset = offsetOf(blockIndex);
        
        readAt(this.recordBuffer, this.baseOffset + 
          offset);
        
        this.scratchRecord.reset();
        this.scratchRecord.readFrom(this.recordBytes);
        blockIndex = this.scratchRecord.nextIndex();
        if (mode != 0) {
          break;
        }
      }
      
      return allocated;
    } catch (IOException ex) {
      throw new FileLayerException(strings[10], ex);
    }
  }
  
  
  public synchronized List listRecords()
    throws FileLayerException {
    int mode = BlockAddress.mode;
    List recordList = new Vector();
    
    // Walks the returned chain from usedHead, returning a fresh BlockInfo for every slot on it in
    // chain order.
    int blockIndex = this.usedHead;
    while (blockIndex != 65535) {
      BlockInfo blockInfo = new BlockInfo();
      
      blockInfo.reset();
      try {
        readAt(this.recordBuffer, this.baseOffset + 
          offsetOf(blockIndex));
      } catch (IOException ex) {
        throw new FileLayerException(strings[10], ex);
      }
      
      blockInfo.readFrom(this.recordBytes);
      
      blockIndex = blockInfo.nextIndex();
      
      recordList.add(blockInfo);
      if (mode != 0) {
        break;
      }
    }
    
    return recordList;
  }
  
  public synchronized void allocate(BlockRecord index, BlockInfo header) throws FileLayerException
  {
    try {    	
      ensureOpen();
      
      if (!this.backupFile.isOpen()) {
        throw new FileLayerException(strings[41] + toString());
      }
      
      // allocatedCount counts indexes still available, so zero means the table is exhausted.
      if (this.allocatedCount == 0) {
        throw new FileLayerException(strings[40] + this.block.getId() + strings[0]);
      }
      
      if (!header.isClear()) {
        throw new FileLayerException(strings[42]);
      }
      
      // Dirty is set before the slot is claimed, so the header is flagged even if the writes below
      // fail.
      setDirty(true);
      
      index.index = allocateRecord();
      index.blockId = this.block.getId();
      
      // The caller's header goes into the slot unchanged, and the address is filled with
      // BlockAddress.maxValue() as a placeholder until writeValue stores the real one.
      header.writeTo(this.recordBytes);
      
      writeAt(this.recordBuffer, this.baseOffset + offsetOf(index.index));
      
      BlockAddress blockAddress = BlockAddress.maxValue();
      
      writeValue(index, blockAddress);
    } catch (IOException ex) {
      throw new FileLayerException(strings[43], ex);
    }
  }
  
  public synchronized void writeValue(BlockRecord index, BlockAddress value) throws FileLayerException
  {
    try {
      ensureOpen();
      if (index.blockId != this.block.getId()) {
        throw new FileLayerException(strings[2] + 
          new Long(this.block.getId()).toString() + strings[1] + 
          new Long(index.blockId).toString() + strings[0]);
      }

      setDirty(true);
      value.writeTo(this.valueBytes);
      
      // Only the 6 address bytes after the 27-byte header are rewritten; the header stays as it
      // was.
      writeAt(this.valueBuffer, this.baseOffset + 
        offsetOf(index.index) + 27L);
    }
    catch (IOException ex) {
      throw new FileLayerException(strings[3], ex);
    }
  }
  
  public synchronized void free(BlockRecord index) throws FileLayerException
  {
    try {
      ensureOpen();
      if (index.blockId != this.block.getId()) {
        throw new FileLayerException(strings[14] + 
          new Long(this.block.getId()).toString() + strings[15] + 
          new Long(index.blockId).toString() + strings[0]);
      }
      
      setDirty(true);
      
      // The slot's header is replaced by a fresh record whose next field points to the old chain
      // head, so the previous header contents are lost once the index is pushed.
      this.scratchRecord.reset();
      this.scratchRecord.setUsed(true);
      this.scratchRecord.setNext(this.usedHead);
      
      this.usedHead = index.index;
      
      this.scratchRecord.writeTo(this.recordBytes);
      
      writeAt(this.recordBuffer, this.baseOffset + offsetOf(this.usedHead));
      
      // One more index is available again; allocateRecord takes this chain head back on a later
      // allocation, once sequential indexes are gone.
      this.allocatedCount++;
    }
    catch (IOException ex) {
      throw new FileLayerException(strings[13], ex);
    }
  }
  
  // Frees every used record owned by the given id, collecting its header and address
  public synchronized int findRecords(long blockId, Map blockHeaders)
	throws FileLayerException
  {
    int mode = BlockAddress.mode;
	int recordCount = 0;
	BlockInfo blockHeader = new BlockInfo();
	BlockRecord blockRecord = new BlockRecord();
    BlockAddress blockAddress = null;
    if (log.isDebugEnabled())
      log.debug(strings[18]);
    // countUsed refreshes usedBits through scanUsed; the returned count is only used to skip the
    // scan when it is zero or less.
    int current = countUsed();
    
    if (log.isDebugEnabled()) {
      log.debug(strings[17] + current + strings[0]);
    }
    
    if (current > 0)
    {
      // The map is cleared only when a scan happens, so with nothing counted the caller's map
      // keeps its old entries.
      blockHeaders.clear();
      for (int i = 0; i < this.blockCount; i++) {
        if (this.usedBits.get(i))
        {
          long blockOffset = offsetOf(i);
          try {
            readAt(this.recordBuffer, this.baseOffset + blockOffset);
          } catch (IOException ex) {
            throw new FileLayerException(strings[10], ex);
          }
          
          blockHeader.reset();
          blockHeader.readFrom(this.recordBytes);
          if (blockHeader.getIncrementalId() == blockId)
          {
            BlockInfo record = new BlockInfo();
            blockHeader.copyTo(record);
            blockAddress = new BlockAddress();
            // The address is read only for headers with a good checksum; if parsing it throws
            // FileLayerException, the pair is left out of the map but the record is still freed.
            if (!blockHeader.hasBadChecksum())
            {
              try {
                readAt(this.valueBuffer, this.baseOffset + blockOffset + 27L);
              } catch (IOException ex) {
                throw new FileLayerException(strings[16], ex);
              }
              try
              {
                blockAddress.readFrom(this.valueBytes);
                blockHeaders.put(record, blockAddress);
              } catch (FileLayerException ex) {}
            }
            
            blockRecord.reset();
            blockRecord.blockId = this.block.getId();
            blockRecord.index = i;
            
            // free rewrites the slot's header, which is why the header was copied into record
            // first.
            free(blockRecord);
            
            recordCount++;
          }
        }
        if (mode != 0) {
          break;
        }
      }
    }
    return recordCount;
  }
  
  public synchronized int getAllocatedCount() {
    return this.allocatedCount;
  }
  
  public synchronized int getBlockCount() {
    return this.blockCount;
  }
  
  @Override
  public synchronized String toString() {
    int mode = BlockAddress.mode;
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append(strings[5])
      .append(this.endOffset).append("\n");
    sb.append(strings[9])
      .append(this.blockCount).append("\n");
    sb.append(strings[6])
      .append(this.headerSize).append("\n");
    sb.append(strings[8])
      .append(this.allocatedCount).append("\n");
    sb.append(strings[4])
      .append(this.freeHead).append("\n");
    sb.append(strings[7])
      .append(this.usedHead).append("\n");
    
    String result = sb.toString();
    if (BackupStats.debugLevel != 0) {
      mode++;
      BlockAddress.mode = mode;
    }
    return result;
  }
  
  public synchronized int getEndOffset() {
    return this.endOffset;
  }
  
  @Override
  public synchronized void save()
    throws FileLayerException {
    if (isDirty()) {
      try {
        if (log.isDebugEnabled()) {
          log.debug(strings[22]);
        }
        // Only the three header counters at bytes 10, 12 and 14 are rewritten; magic, dirty byte,
        // flags and block id keep what writeHeader stored.
        ByteUtil.writeShort(this.headerBytes, 0, this.allocatedCount);
        writeAt(this.headerBuffer, this.baseOffset + 10L);
        
        ByteUtil.writeShort(this.headerBytes, 0, this.freeHead);
        writeAt(this.headerBuffer, this.baseOffset + 12L);
        
        ByteUtil.writeShort(this.headerBytes, 0, this.usedHead);
        writeAt(this.headerBuffer, this.baseOffset + 14L);
        
        // A forced sync happens only when syncOnSave is set; otherwise the writes may stay
        // buffered in the file object.
        if (this.syncOnSave) {
          this.backupFile.sync();
        }
        // Dirty is cleared only after every write has succeeded, so a failed save stays dirty.
        setDirty(false);
      } catch (UtilException ex) {
        throw new FileLayerException(strings[23], ex);
      } catch (IOException ex) {
        throw new FileLayerException(strings[23], ex);
      }
    }
  }
  
  public static int computeEndOffset(int capacity) {
    // For a capacity of 1024 this is 16 + 1024 * 33 = 33808.
    return FreeListFile.HEADER_OFFSET + capacity * 33;
  }
  
  @Override
  protected void updateDirtyField()
    throws FileLayerException {
    try {
      // The dirty byte at offset 4 receives the value of headerSize().
      ByteUtil.putByte(this.dirtyBytes, 0, headerSize());
      writeAt(this.dirtyBuffer, this.baseOffset + 4L);
    } catch (IOException ex) {
      throw new FileLayerException(strings[12]);
    } catch (UtilException ex) {
      throw new FileLayerException(strings[11]);
    }
  }
  
  @Override
  protected int readDirtyField() throws FileLayerException {
	  int dummy = -1;
    try {
      readAt(this.dirtyBuffer, this.baseOffset + 4L);
      
      // Returns the raw byte at offset 4 of the page.
      return ByteUtil.readByte(this.dirtyBytes, 0);
    } catch (IOException ex) {
      throw new FileLayerException(strings[12]);
    } catch (UtilException ex) {
      throw new FileLayerException(strings[11]);
    }
  }
  
  // Hands out the next record index: sequential ones first, then ones from the linked chain
  private int allocateRecord()
    throws FileLayerException {
    int mode = BlockAddress.mode;
    int index = -1;
    
    // Sequential indexes are used before the returned chain; when index blockCount - 1 is taken,
    // freeHead becomes 65535. With blockCount 4 and freeHead 3, index 3 is returned and freeHead
    // becomes 65535.
    if (this.freeHead != 65535)
    {
      index = this.freeHead;
      if (this.freeHead + 1 == this.blockCount) {
        this.freeHead = 65535;
        if (mode != 0) {
          this.freeHead += 1;
        }
      } else {
        this.freeHead += 1;
      }
      if (log.isDebugEnabled()) {
        log.debug(strings[25] + this.freeHead + strings[0]);
      }
      if (log.isDebugEnabled()) {
        log.debug(strings[27] + index + strings[28]);
      }
      if (mode == 0 || !log.isDebugEnabled()) {
        this.allocatedCount -= 1;
        return index;
      }
    }
    
    // With no sequential index left and an empty chain, there is nothing to hand out.
    if (this.usedHead == 65535) {
      throw new FileLayerException(strings[24]);
    }
    
    index = this.usedHead;
    
    long offset = offsetOf(index);
    
    try {
      readAt(this.recordBuffer, this.baseOffset + offset);
    } catch (IOException ex) {
      throw new FileLayerException(strings[10], ex);
    }
    
    this.scratchRecord.reset();
    this.scratchRecord.readFrom(this.recordBytes);
    // Pops the chain head by reading the slot and moving usedHead to its next field.
    this.usedHead = this.scratchRecord.nextIndex();
    
    if (log.isDebugEnabled()) {
      log.debug(strings[27] + index + strings[26]);
    }
    this.allocatedCount -= 1;
    
    return index;
  }
  
  public void setCapacity(int capacity) {
    // endOffset is recomputed only when the capacity changes, but buffers and usedBits are reset
    // on every call.
    if (this.blockCount != capacity) {
      this.endOffset = computeEndOffset(capacity);
    }
    this.blockCount = capacity;
    this.headerSize = 16;
    if (this.scratchRecord == null) {
      this.scratchRecord = new BlockInfo();
    }
    this.scratchRecord.reset();
    // Buffers are reallocated only when their size differs and zeroed every time, then rewrapped
    // so each buffer views the current array.
    if (this.recordBytes == null || this.recordBytes.length != 27) {
      this.recordBytes = new byte[27];
    }
    Arrays.fill(this.recordBytes, (byte) 0);
    this.recordBuffer = ByteBuffer.wrap(this.recordBytes);
    if (this.valueBytes == null || this.valueBytes.length != 6) {
      this.valueBytes = new byte[6];
    }
    Arrays.fill(this.valueBytes, (byte) 0);
    this.valueBuffer = ByteBuffer.wrap(this.valueBytes);
    if (this.usedBits == null || this.usedBits.size() != this.blockCount) {
      this.usedBits = new BitArray(this.blockCount);
    }
    this.usedBits.clear();
  }
  
  // Each record takes 33 bytes after the header
  private int offsetOf(int index) {
    // headerSize is 16 after setCapacity, matching HEADER_OFFSET.
    return this.headerSize + index * 33;
  }
  
  private synchronized void readHeader(Block2 block)
    throws FileLayerException, DirtyException {
    try {
      // Header fields are read in page order: magic at 0, dirty byte at 4, flags at 5, block id at
      // 6, then three unsigned shorts at 10, 12 and 14.
      this.storedMagic = readLong(this.baseOffset);
      if (!skipChecks) {
        checkMagic(MAGIC_NUMBER, this.storedMagic);
      }
      
      readAt(this.dirtyBuffer, this.baseOffset + 4L);
      setDirtyFlag(ByteUtil.readByte(this.dirtyBytes, 0));
      // A page left dirty is refused unless skipChecks is set; with verbose platform output the
      // message also names the block.
      if (!skipChecks && isDirty()) {
        if (PlatformUtil.isVerbose()) {
          throw new DirtyException(block + strings[38], this.block);
        }
        throw new DirtyException(strings[35], this.block);
      }
      
      readAt(this.dirtyBuffer, this.baseOffset + 5L);
      // The flags byte is read and its value discarded.
      ByteUtil.readByte(this.dirtyBytes, 0);
      
      readAt(this.wordBuffer, this.baseOffset + 6L);
      this.storedVersion = ByteUtil.getUnsignedInt(this.wordBytes, 0);
      
      this.block = block;
      // The stored id must equal the block id, so a page written for another block is rejected
      // unless checks are skipped.
      if (!skipChecks && this.storedVersion != this.block.getId()) {
        throw new FileLayerException(strings[37] + 
          new Long(this.storedVersion).toString() + strings[36] + 
          new Long(this.block.getId()).toString() + strings[0]);
      }
      
      readAt(this.headerBuffer, this.baseOffset + 10L);
      this.allocatedCount = ByteUtil.getUnsignedShort(this.headerBytes, 0);
      
      readAt(this.headerBuffer, this.baseOffset + 12L);
      this.freeHead = ByteUtil.getUnsignedShort(this.headerBytes, 0);
      
      readAt(this.headerBuffer, this.baseOffset + 14L);
      this.usedHead = ByteUtil.getUnsignedShort(this.headerBytes, 0);
    } catch (UtilException ex) {
      throw new FileLayerException(strings[39], ex);
    } catch (IOException ex) {
      throw new FileLayerException(strings[39], ex);
    }
  }
  
  private synchronized void writeHeader()
    throws FileLayerException {
    int flags = 0;
    if (log.isDebugEnabled()) {
      log.debug(strings[34]);
    }
    
    try {
      // Writes the whole header from current fields, with flags always 0 and the dirty byte set
      // from headerSize().
      writeMagic(MAGIC_NUMBER, this.baseOffset);
      
      ByteUtil.putByte(this.dirtyBytes, 0, headerSize());
      writeAt(this.dirtyBuffer, this.baseOffset + 4L);
      
      ByteUtil.putByte(this.dirtyBytes, 0, flags);
      writeAt(this.dirtyBuffer, this.baseOffset + 5L);
      
      ByteUtil.putUnsignedInt(this.wordBytes, 0, this.block.getId());
      writeAt(this.wordBuffer, this.baseOffset + 6L);
      
      ByteUtil.writeShort(this.headerBytes, 0, this.allocatedCount);
      
      writeAt(this.headerBuffer, this.baseOffset + 10L);
      
      ByteUtil.writeShort(this.headerBytes, 0, this.freeHead);
      
      writeAt(this.headerBuffer, this.baseOffset + 12L);
      
      ByteUtil.writeShort(this.headerBytes, 0, this.usedHead);
      
      writeAt(this.headerBuffer, this.baseOffset + 14L);
    } catch (IOException ex) {
      throw new FileLayerException(strings[33], ex);
    } catch (UtilException ex) {
      throw new FileLayerException(strings[32], ex);
    }
  }
  private int countUsed() throws FileLayerException {
    // Refreshes usedBits as a side effect and returns scanUsed's count.
    return scanUsed(this.usedBits);
  }
  
  public synchronized boolean isEmpty() {
    // True when allocatedCount is zero, which means no index is left to hand out.
    return this.allocatedCount == 0;
  }
  
  public synchronized boolean isFull() {
    // True when every index is available, meaning none is currently handed out.
    return this.allocatedCount == this.blockCount;
  }
  
  @Override
  public boolean hasValidMagic() {
    return this.storedMagic == MAGIC_NUMBER;
  }
  
  @Override
  public boolean versionMatches() {
    return this.storedVersion == this.block.getId();
  }
  
  public void clear() {
    // Only the in-memory counters are reset; nothing reaches disk until save or writeHeader runs.
    this.allocatedCount = 0;
    this.freeHead = 65535;
    this.usedHead = 65535;
  }

  @Override
  public void setDirty(boolean dirty)
    throws FileLayerException {
    // Only a change to dirty is passed to the owning index file; clearing dirty here leaves the
    // store's state alone.
    if (dirty) {
      this.store.setDirty(dirty);
    }
    super.setDirty(dirty);
  }
  
  @Override
  protected void setDirtyFlag(int stateChange) throws FileLayerException {
    // Only state 1 is forwarded to the store, matching setDirty forwarding only true.
    if (stateChange == 1) {
      this.store.setDirtyFlag(stateChange);
    }
    super.setDirtyFlag(stateChange);
  }
  
  @Override
  protected int writeAt(ByteBuffer buffer, long offset) throws FileLayerException, IOException
  {
    this.file.seek(offset);
    // The buffer is rewound and its whole backing array up to the limit is written, regardless of
    // its current position.
    buffer.rewind();
    this.file.write(buffer.array(), 0, buffer.limit());
    return buffer.limit();
  }
  
  @Override
  protected int readAt(ByteBuffer buffer, long offset)
    throws IOException, FileLayerException
  {
    // Delegates to RandomAccessBuffer, which fills the buffer from the given absolute file offset.
    return this.file.read(buffer, offset);
  }
}
