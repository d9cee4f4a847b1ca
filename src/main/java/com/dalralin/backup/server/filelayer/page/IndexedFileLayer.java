/*
 * Keeps an index file beside a page data file that records, for each page, whether it is full,
 * partly used or empty, so free space can be found without scanning pages. Pages are filed in
 * sorted sets keyed by size: key 0 holds full pages, each level from BlockSizes holds partly used
 * pages of that size, and a bitmap marks empty page ids. load reads the header and entry blocks
 * back into these structures, or rebuilds them by visiting every page through the owner's primary
 * cache; save writes a fixed header followed by one block per non-empty set. Callers then take and
 * refile pages with pollFirst, peekFirst, insertEntry and deleteEntry, and changes in file length
 * are reported to the set's quota.
 */
package com.dalralin.backup.server.filelayer.page;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.ExtentKey;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BitArray;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class IndexedFileLayer extends com.dalralin.backup.server.filelayer.FileLayer
{
  private static Logger log = Logger.getLogger(IndexedFileLayer.class.getName());
  /**
   * Appended to the data file's absolute path to name the index file; set once in the static
   * initializer.
   */
  public static final String fileSuffix;
  private PageStore setup;
  /**
   * Partial-page size keys from BlockSizes for the store's block and page sizes; each has its own
   * set in trees beside key 0.
   */
  private int[] levels;
  /**
   * One bit per page id: a set bit marks a page with no records, a clear bit a page filed in one
   * of the sets.
   */
  private BitArray bitmap;
  /**
   * File length last charged to the quota; updateQuota charges only the difference from it.
   */
  private long fileLength = 0L;

  /**
   * Throttle state for checkInterrupt: whether a task signal has been seen, and when.
   */
  private boolean interruptPending = false; private long lastCheckTime = 0L;
  private static final long CHECK_INTERVAL_MS = 30000L;
  /**
   * Header total, reset to 65792 and checked against that value on read.
   */
  private long storedTotal;
  private int storedLevel;
  /**
   * Maps an Integer size key to a TreeSet of ExtentKey. reset creates a set for key 0 and for
   * every level, so lookups by those keys find a set.
   */
  private HashMap trees;
  /**
   * Four-byte marks written at offsets 0 and 4 and before each entry block; readers check them to
   * reject a file of another format.
   */
  private static final long magicOne = 3840338150L;
  private static final long magicTwo = 3840338152L;
  private static final long magicBlock = 3840338163L;
  protected static final int defaultFlag = 0;
  private static final int headerSize = 15;
  private static final long baseSpace = 65792L;
  private static final long offsetStart = 0L;
  private static final long offsetSize = 4L;
  private static final long offsetChecksum = 8L;
  private static final long offsetDirty = 10L;
  private static final long offsetCounter = 14L;
  private static final long offsetIndexHead = 16L;
  private static final long offsetState = 17L;
  private static final long offsetEntries = 21L;
  private static final long offsetBody = 25L;
  /**
   * Memory estimate for one instance, computed once from the bitmap size.
   */
  public static final int estimatedOverhead;
  /**
   * Log and exception texts, decoded once in the static initializer and picked by index.
   */
  private static final String[] messages;

  /**
   * Starts closed; the set id is kept to be written into and checked against the header, and the
   * levels and empty structures are ready before load.
   */
  protected IndexedFileLayer(PageStore setup)
    throws InvalidArgumentException, FileLayerException
  {
    setOpen(false);
    this.setup = setup;
    this.setId = setup.getOwner().getSet().getSetID();
    loadLevels();
  }

  /**
   * Throws InvalidArgumentException if BlockSizes rejects the block and page sizes.
   */
  private void loadLevels() throws InvalidArgumentException {
    this.levels = BlockSizes.getLevels(this.setup.getBlockSize(), this.setup.getPageSize());
    reset();
  }

  /**
   * Empties every set and the bitmap and restores the header defaults, reusing existing set
   * objects. The bitmap is allocated on first use, and a new one is returned without clearing.
   */
  protected synchronized void reset()
  {
    boolean singleStep = PageStore.singleStep;
    this.storedTotal = 65792L;
    this.storedLevel = 0;

    if (this.trees == null) {
      this.trees = new HashMap();
    }
    for (int i = 0; i < this.levels.length; i++) {
      TreeSet set = (TreeSet)this.trees.get(Integer.valueOf(this.levels[i]));
      if (set == null) {
        set = new TreeSet();
        this.trees.put(Integer.valueOf(this.levels[i]), set);
        if (singleStep) {
          set.clear();
        }
      }
      else {
        set.clear();
      }
      if (singleStep)
      {
        break;
      }
    }
    TreeSet set = (TreeSet)this.trees.get(Integer.valueOf(0));
    if (set == null) {
      set = new TreeSet();
      this.trees.put(Integer.valueOf(0), set);
      if (singleStep) {
        set.clear();
      }
    }
    else {
      set.clear();
    }
    if (this.bitmap == null) {
      this.bitmap = new BitArray(1000000);
      if (!singleStep)
        return;
    }
    this.bitmap.clear();
  }

  /**
   * Opens the index file only when none is open. createNewFile leaves an existing file as it is,
   * and the length seen now becomes the baseline updateQuota charges from.
   */
  private void openFile() throws FileLayerException {
    if ((this.backupFile == null) || (!this.backupFile.isOpen())) {
      File file = new File(this.setup.getDataFile().getFile().getAbsolutePath() + fileSuffix);
      try
      {
        file.createNewFile();
      } catch (IOException e) {
        throw new FileLayerException(messages[4], e);
      }
      this.fileLength = file.length();
      this.backupFile = new BackupFile(file, messages[5], false);
    }
  }

  /**
   * Does nothing when already open. An absent or empty index is rebuilt from the pages; otherwise
   * the header must match this format and set and carry a clear dirty flag, or an exception is
   * thrown. The layer is marked dirty once loaded, and save clears the mark.
   */
  public synchronized void load()
    throws FileLayerException, DirtyException
  {
    if (!isOpen()) {
      openFile();
      reset();
      if ((!this.backupFile.getFile().exists()) || (this.backupFile.getFile().length() <= 0L)) {
        rebuild();
      } else {
        readHeader();
        readEntries();
        if (log.isDebugEnabled()) {
          log.debug(messages[3] + toString());
          if (PageStore.singleStep) {
            rebuild();
          }
        }
      }
      setDirty(true);
      setOpen(true);
    }
  }

  /**
   * Cuts the file to zero, charges the negative change, then writes a fresh header with a block
   * count of zero and empties the sets. Example: a 4,000-byte index charges -4,000, then +25 for
   * the new header, which ends at offset 25.
   */
  public synchronized void truncate()
    throws FileLayerException
  {
    openFile();
    try {
      this.backupFile.setLength(0L);
    } catch (IOException e) {
      throw new FileLayerException(messages[33], e);
    }
    updateQuota();
    writeHeader();
    reset();
    setDirty(true);
    setOpen(true);
  }

  /**
   * Pages with at least one record are filed in a set; a page with none only gets its bitmap bit
   * set.
   */
  public synchronized void add(RecordFileLayer rl)
    throws FileLayerException, DirtyException
  {
    if (rl.getUsedCount() > 0) {
      indexEntry(rl);
      if (!PageStore.singleStep) {
        return;
      }
    }
    this.bitmap.set((int)rl.getBlockId().getId());
  }

  /**
   * Starts from an empty index and asks the primary cache for each page id from 0 to
   * getPageCount() - 1. The release in finally returns each page to the cache even when add fails,
   * and the global task signal is checked before each page.
   */
  public synchronized void rebuild()
    throws FileLayerException, DirtyException
  {
    boolean singleStep = PageStore.singleStep;
    if (log.isDebugEnabled()) {
      log.debug(messages[32] + toString());
    }
    truncate();
    RecordFileLayer r = null;
    BlockCache cache = this.setup.getOwner().getPrimaryCache();
    for (int i = 0; i < this.setup.getPageCount(); i++)
    {
      TaskSignal.checkGlobalInterrupt();
      r = (RecordFileLayer)cache.acquire(this.setup, i);
      try {
        add(r);
      } finally {
        cache.release(r);
      }
      if (singleStep)
      {
        break;
      }
    }
  }

  /**
   * Writes storedLevel as one byte at offset 16.
   */
  private void writeStoredLevel() throws FileLayerException {
    try {
      ByteUtil.putByte(this.dirtyBytes, 0, this.storedLevel);
      writeAt(this.dirtyBuffer, 16L);
    } catch (IOException e) {
      throw new FileLayerException(messages[31], e);
    } catch (UtilException e) {
      throw new FileLayerException(messages[30], e);
    }
  }

  /**
   * Writes the number of entry blocks as an unsigned 32-bit value at offset 21; readEntries uses
   * it to know how many blocks follow offset 25.
   */
  private void writeRecordCount(int count) throws FileLayerException {
    try {
      ByteUtil.putUnsignedInt(this.wordBytes, 0, (long) count);
      writeAt(this.wordBuffer, 21L);
    } catch (IOException e) {
      throw new FileLayerException(messages[40], e);
    } catch (UtilException e) {
      throw new FileLayerException(messages[30], e);
    }
  }

  /**
   * Layout: magic values at 0 and 4, the short 15 at 8, 65792 at 10, the dirty field at 14, the
   * level byte at 16, the set id at 17, the block count at 21, and entry blocks from 25. The count
   * is written as zero here; writeEntries sets the real count.
   */
  private void writeHeader() throws FileLayerException {
    setDirty(true);
    try {
      writeMagic(3840338150L, 0L);
      writeMagic(3840338152L, 4L);
      ByteUtil.writeShort(this.headerBytes, 0, 15);
      writeAt(this.headerBuffer, 8L);

      ByteUtil.putUnsignedInt(this.wordBytes, 0, 65792L);
      writeAt(this.wordBuffer, 10L);

      updateDirtyField();
      writeStoredLevel();

      ByteUtil.putUnsignedInt(this.wordBytes, 0, this.setId);
      writeAt(this.wordBuffer, 17L);

      writeRecordCount(0);

      updateQuota();
    } catch (IOException e) {
      throw new FileLayerException(messages[7], e);
    } catch (UtilException e) {
      throw new FileLayerException(messages[8], e);
    }
  }

  /**
   * Checks each field against what writeHeader stores, so a file of another format or another set
   * fails, then loads the dirty flag and stored level. The dirty check comes last, after the set
   * id has matched.
   */
  private void readHeader() throws FileLayerException, DirtyException {
    try {
      checkLong(3840338150L, 0L);
      checkLong(3840338152L, 4L);
      readAt(this.headerBuffer, 8L);
      checkMagic(15, ByteUtil.getUnsignedShort(this.headerBytes, 0));
      readAt(this.wordBuffer, 10L);
      this.storedTotal = ByteUtil.getUnsignedInt(this.wordBytes, 0);
      checkMagic(65792L, this.storedTotal);

      setDirtyFlag(readDirtyField());
      readAt(this.dirtyBuffer, 16L);
      this.storedLevel = ByteUtil.readByte(this.dirtyBytes, 0);
      readAt(this.wordBuffer, 17L);
      checkMagic(this.setId, ByteUtil.getUnsignedInt(this.wordBytes, 0));
      if (isDirty())
        throw new DirtyException(messages[15], this.setup.getOwner().getKey());
    }
    catch (IOException e)
    {
      throw new FileLayerException(messages[7], e);
    } catch (UtilException e) {
      throw new FileLayerException(messages[8], e);
    }
  }

  /**
   * Marks every page empty first, then clears the bit of each page found in a block, so pages
   * absent from the index end up empty. Each block holds its magic value, level, entry count and
   * then 6-byte entries.
   */
  private void readEntries() throws FileLayerException {
    boolean singleStep = PageStore.singleStep;
    if (log.isDebugEnabled()) {
      log.debug(messages[35]);
    }
    ExtentKey rp = null;
    int level = 0;
    int entryCount = 0;

    long curOffset = 0L;

    // 1020 bytes hold exactly 170 entries.
    byte[] buffer = new byte[1020];
    ByteBuffer buf = ByteBuffer.wrap(buffer);
    int curPos = 0;
    this.bitmap.setRange(0, this.setup.getPageCount() - 1);
    try {
      readAt(this.wordBuffer, 21L);
      int recCount = (int)ByteUtil.getUnsignedInt(this.wordBytes, 0);

      curOffset = 25L;
      rp = new ExtentKey();
      for (int i = 0; i < recCount; i++)
      {
        checkLong(3840338163L, curOffset);
        curOffset += 4L;
        readAt(this.wordBuffer, curOffset);
        level = (int)ByteUtil.getUnsignedInt(this.wordBytes, 0);
        curOffset += 4L;
        readAt(this.wordBuffer, curOffset);
        entryCount = (int)ByteUtil.getUnsignedInt(this.wordBytes, 0);
        curOffset += 4L;

        // Forces a fresh read at the start of each block, since the buffer may hold bytes read
        // past the previous block's end.
        curPos = buffer.length;
        for (int j = 0; j < entryCount; j++)
        {
          if (j % 100 == 0) {
            TaskSignal.checkGlobalInterrupt();
          }
          // Refill the buffer once the next 6-byte entry no longer fits in it.
          if (curPos > buffer.length - 6)
          {
            // A result of -1 is taken as the file ending before entryCount entries. Reads go by
            // file offset, so a chunk may run past this block's end without harm.
            if (readAt(buf, curOffset) == -1)
            {
              throw new FileLayerException(messages[34] + entryCount + messages[39]);
            }

            curPos = 0;
          }
          // One ExtentKey is reused for parsing; addToTree stores a new ExtentKey built from its
          // offset and count.
          rp.reset();
          rp.readFrom(buffer, curPos);
          if (log.isDebugEnabled()) {
            log.debug(messages[38] + rp);
          }
          // Level 0 entries go to the full-page set, others to the set of their level.
          addToTree(rp.getOffset(), level, rp.getCount(), level == 0);
          this.bitmap.clear((int)rp.getOffset());
          curPos += 6;
          curOffset += 6L;
          if (singleStep) {
            break;
          }
        }

        if (singleStep)
          return;
      }
    } catch (UtilException e) {
      throw new FileLayerException(messages[37], e);
    } catch (IOException e) {
      throw new FileLayerException(messages[36], e);
    }
  }

  /**
   * Writes the full-page set first and then each level in order, skipping empty sets, so the block
   * count equals the number of non-empty sets. setLength then drops bytes left from a longer
   * previous index before the quota is updated.
   */
  private void writeEntries()
    throws FileLayerException
  {
    boolean singleStep = PageStore.singleStep;
    if (log.isDebugEnabled()) {
      log.debug(messages[14]);
    }
    int numSets = 0;
    setDirty(true);
    writeStoredLevel();
    long curOffset = 25L;
    try {
      TreeSet set = (TreeSet)this.trees.get(Integer.valueOf(0));
      if (!set.isEmpty()) {
        curOffset = writeSet(set, 0, curOffset);
        numSets++;
      }
      for (int i = 0; i < this.levels.length; i++) {
        set = (TreeSet)this.trees.get(Integer.valueOf(this.levels[i]));
        if (!set.isEmpty()) {
          curOffset = writeSet(set, this.levels[i], curOffset);
          numSets++;
        }
        if (singleStep)
        {
          break;
        }
      }
      writeRecordCount(numSets);
      this.backupFile.setLength(curOffset);
      updateQuota();
    } catch (IOException e) {
      throw new FileLayerException(messages[1], e);
    }
  }

  /**
   * Writes one block and returns the offset just past it, advancing by what writeAt returns.
   * Entries are staged and flushed once 169 are held: after entry 169 curPos is 1014, above 1020 -
   * 6 - 1 = 1013. The remainder is written after the loop.
   */
  private long writeSet(TreeSet set, int level, long curOffset) throws FileLayerException {
    boolean singleStep = PageStore.singleStep;
    byte[] buffer = new byte[1020];
    ByteBuffer buf = ByteBuffer.wrap(buffer);
    int curPos = 0;
    try {
      writeMagic(3840338163L, curOffset);
      curOffset += 4L;
      ByteUtil.putUnsignedInt(this.wordBytes, 0, (long) level);
      writeAt(this.wordBuffer, curOffset);
      curOffset += 4L;
      ByteUtil.putUnsignedInt(this.wordBytes, 0, (long) set.size());
      writeAt(this.wordBuffer, curOffset);
      curOffset += 4L;
      // The set's iteration order is the order entries are written and later read back.
      for (ExtentKey r : (TreeSet<ExtentKey>) set)
      {
        checkInterrupt();
        r.writeTo(buffer, curPos);
        if (log.isDebugEnabled()) {
          log.debug(messages[2] + r);
        }
        curPos += 6;

        if (curPos > buffer.length - 6 - 1) {
          buf.limit(curPos);
          curOffset += writeAt(buf, curOffset);
          curPos = 0;
        }
        if (singleStep) {
          break;
        }
      }
      if (curPos > 0) {
        buf.limit(curPos);
        curOffset += writeAt(buf, curOffset);
      }
    } catch (IOException e) {
      throw new FileLayerException(messages[1], e);
    } catch (UtilException e) {
      throw new FileLayerException(messages[0], e);
    }
    return curOffset;
  }

  /**
   * The dirty field sits at header offset 14.
   */
  @Override
  protected synchronized void updateDirtyField() throws FileLayerException
  {
    writeField(14L);
  }

  @Override
  protected synchronized int readDirtyField() throws FileLayerException
  {
    return readField(14L);
  }

  /**
   * Does nothing unless dirty. Rewrites the header, which resets the block count to zero, then the
   * blocks, which set it, and syncs when syncOnSave is on, so the dirty flag is cleared only after
   * the entries are written.
   */
  @Override
  public synchronized void save()
    throws FileLayerException
  {
    if (isDirty()) {
      setDirty(true);
      writeHeader();
      if (log.isDebugEnabled()) {
        log.debug(messages[21] + toString());
      }
      writeEntries();
      if (syncOnSave) {
        try {
          this.backupFile.sync();
        } catch (IOException e) {
          throw new FileLayerException(messages[22], e);
        }
      }
      setDirty(false);
      updateQuota();
    }
  }

  /**
   * The file is closed and the index emptied even when save throws, leaving the layer closed
   * either way.
   */
  public synchronized void saveAndClose()
    throws FileLayerException
  {
    try
    {
      save();
    } finally {
      if (this.backupFile != null) {
        this.backupFile.close();
      }
      reset();
      setOpen(false);
    }
  }

  /** The cache of the pages of the data file. */
  public BlockCache getCache() {
    return this.setup.getOwner().getPrimaryCache();
  }

  /**
   * Closes the map's file unsaved, to be deleted with its data file.
   * @return the data file, which its caller deletes with the map's file
   */
  public synchronized File release() throws FileLayerException {
    File file = this.setup.getDataFile().getFile();
    if (this.backupFile != null) {
      this.backupFile.close();
    }
    // Empties the sets and bitmap so a reopened layer starts without stale entries.
    reset();
    setOpen(false);
    return file;
  }

  /**
   * Prints the bitmap of empty pages; the sets are not listed.
   */
  @Override
  public synchronized String toString() {
    String newline = "\n";
    StringBuffer sb = new StringBuffer();
    sb.append(messages[17]);
    sb.append(messages[16]);
    sb.append(this.bitmap.format(newline));
    return sb.toString();
  }

  /**
   * A page is filed by its id, page size, used count and whether it is full.
   */
  private void indexEntry(RecordFileLayer rl) {
    addToTree(rl.getBlockId().getId(), rl.getPageSize(), rl.getUsedCount(), rl.isFull());
  }

  /**
   * Full pages go to key 0 whatever their size, others to the set for pageSize; that key needs a
   * set, which reset provides for 0 and each level.
   */
  private void addToTree(long offset, int pageSize, int usedCount, boolean isFull)
  {
    TreeSet set = null;
    if (isFull)
      set = (TreeSet)this.trees.get(Integer.valueOf(0));
    else
      set = (TreeSet)this.trees.get(Integer.valueOf(pageSize));
    set.add(new ExtentKey(offset, usedCount));
  }

  /**
   * Only the full-page set is searched, so a partly used page at that offset stays indexed.
   */
  protected synchronized void removeAt(long offset) { ((TreeSet)this.trees.get(new Integer(0))).remove(new ExtentKey(offset, -1)); }

  /**
   * Refiles a page after its contents change: an empty page gets its bit set and is not indexed; a
   * page with records has the bit cleared and is filed by size or as full.
   */
  protected synchronized void insertEntry(RecordFileLayer rl)
  {
    update: {
      if (rl.isEmpty()) {
        this.bitmap.set((int)rl.getBlockId().getId());
        if (!log.isDebugEnabled()) {
          break update;
        }
        log.debug(messages[13] + rl.getBlockId().getId() + messages[10] + rl.getUsedCount() + messages[9]);
        if (!PageStore.singleStep) {
          break update;
        }
      }
      this.bitmap.clear((int)rl.getBlockId().getId());
      if (log.isDebugEnabled()) {
        log.debug(messages[11] + rl.getBlockId().getId() + messages[10] + rl.getUsedCount() + messages[9]);
      }
    }

    if (!rl.isEmpty()) {
      indexEntry(rl);
      if (log.isDebugEnabled())
        log.debug(messages[12] + rl.getBlockId().getId() + messages[10] + rl.getUsedCount() + messages[9]);
    }
  }

  /**
   * Drops the page's bit and its entry in the set keyed by getPageSize(), then marks it empty or
   * indexes it again from its current state.
   */
  protected synchronized void deleteEntry(RecordFileLayer rl)
  {
    this.bitmap.clear((long)(int)rl.getBlockId().getId());
    TreeSet set = (TreeSet)this.trees.get(new Integer(rl.getPageSize()));
    set.remove(new ExtentKey(rl.getBlockId().getId()));
    if (rl.isEmpty()) {
      this.bitmap.set((int)rl.getBlockId().getId());
      if (!PageStore.singleStep)
        return;
    }
    this.bitmap.clear((int)rl.getBlockId().getId());
    indexEntry(rl);
  }

  /**
   * Takes and removes an entry from the set for storageSize; returns -1 when that set is empty.
   */
  protected synchronized long pollFirst(int storageSize) throws FileLayerException
  {
    return firstOffset(storageSize, true);
  }

  // Returns the lowest offset stored for the size, or -1; with poll set the entry is also removed.
  private long firstOffset(int storageSize, boolean poll) throws FileLayerException {
    // storageSize must be 0 or a level for a set to be found.
    TreeSet set = (TreeSet)this.trees.get(new Integer(storageSize));
    if (log.isDebugEnabled()) {
      log.debug(messages[24] + set);
    }
    long offset = -1L;
    if (!set.isEmpty()) {
      ExtentKey k = (ExtentKey)set.first();
      offset = k.offset;
      if (log.isDebugEnabled()) {
        log.debug(messages[23] + k);
      }
      // An entry returned by first that cannot be removed is reported as an error.
      if ((poll) && (!set.remove(k)))
        throw new FileLayerException(messages[25]);
    }
    return offset;
  }

  /**
   * Same lookup, leaving the entry in place.
   */
  protected synchronized long peekFirst(int storageSize) throws FileLayerException {
    return firstOffset(storageSize, false);
  }

  /**
   * Returns a new bitmap with a bit for each full page, separate from the index's own bitmap.
   */
  protected synchronized BitArray copyOffsets() {
    boolean singleStep = PageStore.singleStep;
    BitArray na = new BitArray(1000000);
    TreeSet set = (TreeSet)this.trees.get(new Integer(0));
    for (Iterator i = set.iterator(); i.hasNext(); ) {
      ExtentKey e = (ExtentKey)i.next();
      na.set((int)e.offset);
      if (singleStep) {
        return na;
      }
    }
    return na;
  }

  /**
   * Takes a full page, from key 0.
   */
  protected synchronized long pollDefault() throws FileLayerException {
    return pollFirst(0);
  }

  /**
   * Sixteen bytes plus eight per word of a 1,000,000-bit BitArray.
   */
  private static int estimateOverhead() {
    return 16 + 8 * BitArray.wordCount(1000000);
  }

  /**
   * Sums the counts of a set, giving 0 when it is empty. A zero count is an error, since add and
   * insertEntry index only pages with records.
   */
  private long totalSize(TreeSet set) throws FileLayerException {
    boolean singleStep = PageStore.singleStep;
    long result = 0L;
    if (set.isEmpty()) {
      if (log.isDebugEnabled())
        log.debug(messages[19]);
      return result;
    }
    for (Iterator i = set.iterator(); i.hasNext(); ) {
      ExtentKey k = (ExtentKey)i.next();
      if (k.getCount() == 0)
        throw new FileLayerException(messages[18] + k.offset + messages[20]);

      result += k.getCount();
      if (singleStep) {
        return result;
      }
    }
    return result;
  }

  /**
   * Sum of the counts in the full-page set and each level set.
   */
  protected synchronized long totalBytes() throws FileLayerException {
    boolean singleStep = PageStore.singleStep;
    long result = 0L;
    if (log.isDebugEnabled()) {
      log.debug(messages[29]);
    }
    result += totalSize((TreeSet)this.trees.get(new Integer(0)));
    for (int i = 0; i < this.levels.length; i++) {
      TreeSet set = (TreeSet)this.trees.get(new Integer(this.levels[i]));
      if (log.isDebugEnabled()) {
        log.debug(messages[28] + this.levels[i] + messages[9]);
      }
      result += totalSize(set);
      if (singleStep) {
        break;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(messages[27] + result + messages[26]);
    }

    return result;
  }

  /**
   * Full pages count at the full record size each, partly used pages at count times level.
   * Example: 10 full pages at 4,000 give 40,000, and level 512 with counts 3 and 5 adds 8 × 512 =
   * 4,096.
   */
  protected synchronized long estimateSize() throws FileLayerException {
    boolean singleStep = PageStore.singleStep;
    long result = 0L;
    TreeSet filled = (TreeSet)this.trees.get(new Integer(0));
    try {
      result += (long)BlockSizes.getFullRecordSize(this.setup.getBlockSize(), this.setup.getPageSize()) * filled.size();
    }
    catch (InvalidArgumentException e) {
      throw new FileLayerException(e);
    }

    for (int i = 0; i < this.levels.length; i++) {
      result += totalSize((TreeSet)this.trees.get(new Integer(this.levels[i]))) * this.levels[i];
      if (singleStep)
      {
        return result;
      }
    }
    return result;
  }

  /**
   * Only the full-page set is searched.
   */
  protected synchronized boolean containsOffset(long offset)
  {
    return ((TreeSet)this.trees.get(new Integer(0))).contains(new ExtentKey(offset));
  }

  /**
   * Charges the change in file length since the last charge. Example: growth from 1,000 to 1,600
   * bytes charges +600. fileLength moves only after writeUsed returns, so a failed charge is
   * counted again next time; the tracker is closed either way.
   */
  private void updateQuota() throws FileLayerException {
    QuotaTracker tracker = null;
    long newLength = 0L;
    try {
      newLength = this.backupFile.length();
    } catch (IOException e) {
      throw new FileLayerException(messages[6], e);
    }
    long incrementAmount = newLength - this.fileLength;
    try {
      tracker = new QuotaTracker(null, this.setup.getOwner().getSet(), true);
      tracker.writeUsed(incrementAmount);
      this.fileLength = newLength;
    } finally {
      if (tracker != null)
        tracker.close();
    }
  }

  /**
   * Once the signal is seen set, calls within 30 seconds return at once and later calls go to
   * checkGlobalInterrupt. lastCheckTime is set only when the signal is first seen, so after 30
   * seconds every call reaches checkGlobalInterrupt.
   */
  private void checkInterrupt()
  {
    if (this.interruptPending) {
      if (System.currentTimeMillis() <= this.lastCheckTime + 30000L) {
        return;
      }
      TaskSignal.checkGlobalInterrupt();
      if (!PageStore.singleStep) {
        return;
      }
    }
    this.interruptPending = TaskSignal.getGlobalTaskSignal().isSignalSet();
    if (this.interruptPending)
      this.lastCheckTime = System.currentTimeMillis();
  }

  // Unmasks a stored string by XOR with a repeating five-value key.
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 22;
          break;
        case 1:
          mask = 119;
          break;
        case 2:
          mask = 91;
          break;
        case 3:
          mask = 56;
          break;
        default:
          mask = 16;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Runs once at class load: sets the index suffix, fills messages and computes estimatedOverhead.
   */
  static
  {
    fileSuffix = decode("");

    String[] table = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
    };
    // Each entry is decoded in place before the table is published as messages.
    for (int i = 0; i < table.length; i++) {
      table[i] = decode(table[i]);
    }
    messages = table;

    estimatedOverhead = estimateOverhead();
  }
}
