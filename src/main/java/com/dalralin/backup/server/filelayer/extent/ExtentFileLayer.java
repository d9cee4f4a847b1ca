/*
 * Keeps a per-page record of a block store's allocated counts in a side file next to the store's
 * data file. The file holds a fixed header (two signatures, a size word, a counter, a dirty field,
 * a flags byte, the set id, an entry count and a format id), followed by six-byte extent entries
 * starting at offset 29. In memory, pages with a nonzero count are kept as extents in a sorted
 * set, and pages with a zero count are kept as set bits in a bit map. load reads the file, or
 * rebuilds it from the page cache, and save rewrites the header and entries and then syncs. Every
 * change in file length is charged to the owning set's quota.
 */
package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.ExtentKey;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Util;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BitArray;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class ExtentFileLayer extends FileLayer {
	private static Logger log;
	public static final String layerFileSuffix;
	private static final long signatureA = 3925403878L;
	private static final long signatureB = 3925403880L;
	private static final long formatId = 3924354547L;
	/**
	 * Written as a short at offset 8 and checked again on read, so a file with another header size
	 * is rejected.
	 */
	private static final int headerSize = 15;
	private static final long initialChecksum = 65792L;
	/**
	 * Header layout by byte offset: signatures at 0 and 4, size short at 8, counter at 10, dirty
	 * field at 14, flags byte at 16, set id at 17, entry count at 21, format id at 25 and entries
	 * from 29.
	 */
	private static final long offsetSignatureA = 0L;
	private static final long offsetSignatureB = 4L;
	private static final long offsetSize = 8L;
	private static final long offsetCounter = 10L;
	private static final long offsetDirtyField = 14L;
	private static final long offsetUsed = 16L;
	private static final long offsetChecksum = 17L;
	private static final long offsetEntryCount = 21L;
	private static final long offsetDataStart = 25L;
	private static final long offsetDataEnd = 25L;
	private static final long offsetEntries = 29L;
	/**
	 * Flag bit that writeEntries clears before writing and readEntries asserts is clear before
	 * reading.
	 */
	private static final int bitDirty = 1;
	private static final long magicNumberA = 12884901882L;
	private static final long headerBuffer = 268435464L;
	private static final long magicNumberB = 44739244L;
	/**
	 * Interrupt throttling state for checkInterrupt: whether a global signal was seen and when it
	 * was first seen.
	 */
	private boolean signalSetCached = false;
	private long lastSignalCheck = 0L;
	private static final long signalCheckIntervalMs = 30000L;
	private BlockStore context;
	/**
	 * Extents for pages with a nonzero allocated count, ordered by ExtentKey; takeFirst always
	 * hands out the first element of this set.
	 */
	private TreeSet freeExtents;
	/**
	 * One bit per page, set when the page's allocated count is zero.
	 */
	private BitArray freeMap;
	/**
	 * File length last charged to quota; updateQuota charges only the difference from this value.
	 */
	private long lastFileLength = 0L;
	private long checksum;
	private int flags;
	
	static final boolean assertionsDisabled;
	private static final String[] strings;

	static {
		// Each pass XORs the current string and routes the result by decodedCase: the first result
		// becomes layerFileSuffix, then cases -1 through 40 fill indices 0 through 41, and case 40
		// ends the loop.
		String[] decodedStrings = new String[42];
		String suffix = null;
		int decodedIndex = 0;
		String decodedStr = "";
		int decodedCase = 41;
		decodeLoop:
		while (true) {
			char[] decodedChars = decodedStr.toCharArray();
			int decodedLength = decodedChars.length;
			int position = 0;
			// every character is XORed with a five-value rolling key
			while (position < decodedLength) {
				int key;
				switch (position % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 28;
					break;
				default:
					key = 90;
					break;
				}
				decodedChars[position] = (char) (decodedChars[position] ^ key);
				position++;
			}
			String str = (new String(decodedChars)).intern();
			switch (decodedCase) {
			case 41:
				suffix = str;
				decodedStr = "";
				decodedCase = -1;
				continue decodeLoop;
			case 40:
				decodedStrings[decodedIndex] = str;
				break decodeLoop;
			default:
				decodedStrings[decodedIndex] = str;
				decodedIndex++;
				decodedStr = "";
				decodedCase++;
				continue decodeLoop;
			}
		}
		layerFileSuffix = suffix;
		strings = decodedStrings;
		assertionsDisabled = !ExtentFileLayer.class.desiredAssertionStatus();
		log = Logger.getLogger(ExtentFileLayer.class.getName());
	}
	
	/**
	 * Takes the set id from the store's owning set before init, because writeHeader later writes
	 * that id into the file.
	 */
	protected ExtentFileLayer(BlockStore context) throws FileLayerException {
		this.context = context;
		this.setId = this.context.getOwner().getSet().getSetID();
		init();
	}

	private void init() {
		reset();
	}

	private void openFile() throws FileLayerException {
		if (this.backupFile == null || (!this.backupFile.isOpen())) {
			// The side file's path is the data file's absolute path plus the suffix; createNewFile
			// leaves an existing file untouched.
			File file = new File(this.context.getDataFile().getFile().getAbsolutePath() + layerFileSuffix);
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new FileLayerException(strings[39], e);
			} 
			// Records the starting length as the quota baseline, so only later growth or shrinkage
			// is charged.
			this.lastFileLength = file.length();
			this.backupFile = new BackupFile(file, strings[38], false);
		} 
	}

	public synchronized void load() throws FileLayerException, DirtyException {
		if (!isOpen()) {
			openFile();
			// Clears in-memory state before reading, so entries from an earlier load are not
			// merged in.
			reset();
			if ((this.backupFile.getFile().exists()) && (this.backupFile.getFile().length() > 0L)) {
				readHeader();
				readEntries();
				if (log.isDebugEnabled()) {
					log.debug(strings[11] + toString());
				} 
			} else {
				rebuild();
			} 
			// Marks the layer dirty after a successful load, so the next save rewrites the file
			// even if nothing else has changed.
			setDirty(true);
			setOpen(true);
		} 
	}

	public synchronized void truncate() throws FileLayerException {
		// Empties the file, charges the shrink to quota, writes a fresh header with zero entries
		// and clears the in-memory sets; the caller must re-add pages.
		openFile();
		try {
			this.backupFile.setLength(0L);
		} catch (IOException e) {
			throw new FileLayerException(strings[34], e);
		} 
		updateQuota();
		writeHeader();
		reset();
		setDirty(true);
		setOpen(true);
	}

	public synchronized void rebuild() throws FileLayerException, DirtyException {
		if (log.isDebugEnabled())
			log.debug(strings[10] + toString());
		truncate();
		BlockCache cache = this.context.getOwner().getSecondaryCache();
		// Re-derives every page's count from the secondary cache. The release in finally keeps a
		// failed addEntry from leaving a page held, and the interrupt check on each page lets a
		// long rebuild be stopped.
		for (int i = 0; i < this.context.getPageCount(); ++i) {
			TaskSignal.checkGlobalInterrupt();
			FreeListFile block = (FreeListFile)cache.acquire(this.context, i);
			try {
				addEntry(i, block.getAllocatedCount());
			} finally {
				cache.release(block);
			} 
		} 
	}

	private void writeFlags() throws FileLayerException {
		try {
			// Flags occupy a single byte at offset 16.
			ByteUtil.putByte(dirtyBytes, 0, this.flags);
			writeAt(dirtyBuffer, offsetUsed);
		} catch (IOException e) {
			throw new FileLayerException(strings[8], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[9], e);
		} 
	}

	private void writeCount(int count) throws FileLayerException {
		try {
			ByteUtil.putUnsignedInt(wordBytes, 0, (long) count);
			writeAt(wordBuffer, offsetEntryCount);
		} catch (IOException e) {
			throw new FileLayerException(strings[37], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[9], e);
		} 
	}

	private void writeHeader() throws FileLayerException {
		setDirty(true);
		try {
			writeMagic(signatureA, offsetSignatureA);
			writeMagic(signatureB, offsetSignatureB);
			ByteUtil.writeShort(headerBytes, 0, headerSize);
			// The super.headerBuffer is the buffer that headerBytes was just filled into.
			writeAt(super.headerBuffer, offsetSize);
			ByteUtil.putUnsignedInt(wordBytes, 0, initialChecksum);
			writeAt(wordBuffer, offsetCounter);
			updateDirtyField();
			writeFlags();
			// The set id is stored in the slot that readHeader later reads back and passes to
			// setChecksum.
			ByteUtil.putUnsignedInt(wordBytes, 0, this.setId);
			writeAt(wordBuffer, offsetChecksum);
			writeCount(0);
			writeMagic(formatId, offsetDataStart);
			updateQuota();
		} catch (IOException e) {
			throw new FileLayerException(strings[36], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[35], e);
		} 
	}

	private void readHeader() throws FileLayerException, DirtyException {
		try {
			checkLong(signatureA, offsetSignatureA);
			checkLong(signatureB, offsetSignatureB);
			readAt(super.headerBuffer, offsetSize);
			checkMagic(headerSize, ByteUtil.getUnsignedShort(headerBytes, 0));
			readAt(wordBuffer, offsetCounter);
			this.checksum = ByteUtil.getUnsignedInt(wordBytes, 0);
			checkMagic(initialChecksum, this.checksum);
			// Restores the on-disk dirty state first; if that state is set, the DirtyException
			// below aborts the load before any entries are read.
			setDirtyFlag(readDirtyField());
			readAt(dirtyBuffer, offsetUsed);
			this.flags = ByteUtil.readByte(dirtyBytes, 0);
			readAt(wordBuffer, offsetChecksum);
			long calcChecksum = ByteUtil.getUnsignedInt(wordBytes, 0);
			setChecksum(calcChecksum);
			if (isDirty())
				throw new DirtyException(strings[30], this.context.getOwner().getKey());
		} catch (IOException e) {
			throw new FileLayerException(strings[31], e);
		} catch (UtilException e) {
			throw new FileLayerException(strings[32], e);
		} 
	}

	private void readEntries() throws FileLayerException {
		if (log.isDebugEnabled())
			log.debug(strings[23]);
		byte[] entryBuffer = new byte[1020];
		ByteBuffer buffer = ByteBuffer.wrap(entryBuffer);
		// Starts by marking every page as zero-count; each addEntry with a nonzero count then
		// clears its page's bit.
		this.freeMap.setRange(0, this.context.getPageCount() - 1);
		try {
			if ((!assertionsDisabled) && (Util.getBits(this.flags, bitDirty)))
				throw new AssertionError(strings[21]);
			checkLong(formatId, offsetDataStart);
			readAt(wordBuffer, offsetEntryCount);
			int count = (int)ByteUtil.getUnsignedInt(wordBytes, 0);
			// Entries begin right after the header, at offset 29.
			long seekPos = 29L;
			// Setting bufferLen to the full buffer length forces a read before the first entry.
			// The 1020-byte buffer holds 170 entries: after 169 entries bufferLen is 1014, which
			// is not above 1014, so entry 170 is still read from the buffer; at 1020 the buffer is
			// refilled from seekPos.
			int bufferLen = entryBuffer.length;
			ExtentKey extent = new ExtentKey();
			for (int i = 0; i < count; ++i) {
				if (i % 100 == 0)
					TaskSignal.checkGlobalInterrupt();
				// entries are 6 bytes each; refill the buffer once it is used up
				if (bufferLen > (entryBuffer.length - 6)) {
					if (readAt(buffer, seekPos) == -1)
						throw new FileLayerException(strings[19] + count + strings[18]);
					bufferLen = 0;
				} 
				extent.reset();
				extent.readFrom(entryBuffer, bufferLen);
				if (log.isDebugEnabled())
					log.debug(strings[20] + extent);
				addEntry(extent.getOffset(), extent.getCount());
				bufferLen += 6;
				seekPos += 6;
			} 
		} catch (UtilException e) {
			throw new FileLayerException(strings[17], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[22], e);
		} 
	}

	private void writeEntries() throws FileLayerException {
		if (log.isDebugEnabled())
			log.debug(strings[26]);
		// Clears the flag bit before writing, which matches the assertion in readEntries.
		setDirty(true);
		this.flags = Util.setBits(this.flags, false, bitDirty);
		writeFlags();
		writeCount(this.freeExtents.size());
		byte[] entryBuffer = new byte[1020];
		ByteBuffer buffer = ByteBuffer.wrap(entryBuffer);
		int bufferOffset = 0;
		long seekPos = 29L;
		try {
			Iterator i = this.freeExtents.iterator();
			while (i.hasNext()) {
				checkInterrupt();
				ExtentKey extent = (ExtentKey)i.next();
				extent.writeTo(entryBuffer, bufferOffset);
				if (log.isDebugEnabled())
					log.debug(strings[25] + extent);
				bufferOffset += 6;
				// Flushes once bufferOffset reaches 1014, after 169 entries. writeAt's return
				// value advances seekPos, so the next chunk follows the previous one.
				if (bufferOffset > (entryBuffer.length - 6 - 1)) {
					buffer.limit(bufferOffset);
					seekPos += writeAt(buffer, seekPos);
					bufferOffset = 0;
				} 
			} 
			if (bufferOffset > 0) {
				buffer.limit(bufferOffset);
				seekPos += writeAt(buffer, seekPos);
			} 
			// Cuts off any leftover tail from a longer earlier entry list, so the file ends
			// exactly after the last entry.
			this.backupFile.setLength(seekPos);
			updateQuota();
		} catch (IOException e) {
			throw new FileLayerException(strings[24], e);
		} 
	}

	@Override
	protected synchronized void updateDirtyField() throws FileLayerException {
		writeField(offsetDirtyField);
	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {
		return readField(offsetDirtyField);
	}

	@Override
	public synchronized void save() throws FileLayerException {
		// A clean layer is not written at all. The header is written before the entries, because
		// writeHeader resets the count to 0 and writeEntries then stores the real count.
		if (isDirty()) {
			setDirty(true);
			writeHeader();
			if (log.isDebugEnabled())
				log.debug(strings[41] + toString());
			writeEntries();
			if (this.dirty)
				try {
					this.backupFile.sync();
				} catch (IOException e) {
					throw new FileLayerException(strings[40], e);
				} 
			// Clears dirty only after the sync succeeds; a failure leaves the layer dirty.
			setDirty(false);
			updateQuota();
		} 
	}

	public synchronized void close() throws FileLayerException {
		try {
			save();
		} finally {
			// The file is closed and the state is reset even if save throws, and the save
			// exception still propagates.
			if (this.backupFile != null)
				this.backupFile.close();
			init();
		} 
	}

	/** The cache of the pages of the index. */
	public BlockCache getCache() {
		return this.context.getOwner().getSecondaryCache();
	}

	public synchronized void addEntry(long extentStart, int extentLength) throws FileLayerException {
		// A zero count only sets the page's bit and never adds an extent, so freeExtents holds
		// only nonzero counts.
		if (extentLength == 0) {
			this.freeMap.set((int)extentStart);
			if (!log.isDebugEnabled())
				return;
			log.debug(strings[7] + extentStart + strings[5] + extentLength + strings[4]);
			return;
		} 
		this.freeMap.clear((int)extentStart);
		if (log.isDebugEnabled())
			log.debug(strings[3] + extentStart + strings[5] + extentLength + strings[4]);
		this.freeExtents.add(new ExtentKey(extentStart, extentLength));
		if (log.isDebugEnabled())
			log.debug(strings[6] + extentStart + strings[5] + extentLength + strings[4]);
	}

	protected synchronized void addPage(FreeListFile block) throws FileLayerException {
		addEntry(block.getBlockId().getId(), block.getAllocatedCount());
	}

	/**
	 * Removes the extent keyed by the block id, then re-adds the page with its current count. A
	 * page whose count has dropped to zero therefore leaves freeExtents and gets its bit set.
	 */
	protected synchronized void removePage(FreeListFile block) throws FileLayerException {
		this.freeExtents.remove(new ExtentKey(block.getBlockId().getId()));
		addPage(block);
	}

	/**
	 * Sums the counts of all extents; for example, extents with counts 3 and 5 give 8. A zero
	 * count can only appear if addEntry's rule was bypassed, so it raises an exception.
	 */
	protected synchronized long getFreeSize() throws FileLayerException {
		ensureOpen();
		long totalSize = 0L;
		if (this.freeExtents.isEmpty()) {
			if (log.isDebugEnabled())
				log.debug(strings[2]);
			return totalSize;
		} 
		Iterator i = this.freeExtents.iterator();
		while (i.hasNext()) {
			ExtentKey extent = (ExtentKey)i.next();
			if (extent.getCount() == 0)
				throw new FileLayerException(strings[0] + extent.offset + strings[1]);
			totalSize += extent.getCount();
		} 
		return totalSize;
	}

	protected synchronized long removeFirst() throws FileLayerException {
		return takeFirst(true);

	}

	private synchronized long takeFirst(boolean remove) throws FileLayerException {
		// -1 is returned when there are no extents.
		long index = -1L;
		ExtentKey extent = null;
		if (log.isDebugEnabled())
			log.debug(strings[28] + this.freeExtents);
		if (!this.freeExtents.isEmpty()) {
			extent = (ExtentKey)this.freeExtents.first();
			index = extent.offset;
			if (log.isDebugEnabled())
				log.debug(strings[27] + extent);
			// With remove false, this only peeks, so removeFirst and peekFirst return the same
			// offset when nothing changes in between.
			if ((remove) && (!this.freeExtents.remove(extent)))
				throw new FileLayerException(strings[29]);
		} 
		return index;
	}

	protected synchronized long peekFirst() throws FileLayerException {
		return takeFirst(false);
	}

	protected synchronized void reset() {
		// Resets the checksum to the same value as initialChecksum, and reuses the existing
		// collections rather than replacing them.
		this.checksum = 65792L;
		this.flags = 0;
		if (this.freeExtents == null) {
			this.freeExtents = new TreeSet();
		} else {
			this.freeExtents.clear();
		} 
		if (this.freeMap == null) {
			this.freeMap = new BitArray();
			return;
		} 
		this.freeMap.clear();
	}

	@Override
	public synchronized String toString() {
		String lineSeparator = System.getProperty(strings[15]);
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[14]).append(lineSeparator);
		buffer.append(strings[13]).append(this.context.getPageCount()).append(lineSeparator);
		buffer.append(strings[16]).append(this.freeExtents.size()).append(lineSeparator);
		buffer.append(strings[12]).append(lineSeparator);
		buffer.append(this.freeMap.format(lineSeparator)).append(lineSeparator);
		return buffer.toString();
	}

	private void updateQuota() throws FileLayerException {
		long newSize = 0L;
		try {
			newSize = this.backupFile.length();
		} catch (IOException e) {
			throw new FileLayerException(strings[33], e);
		} 
		// Can be negative after truncate. For example, a file going from 629 to 29 bytes charges
		// -600.
		long delta = newSize - this.lastFileLength;
		QuotaTracker tracker = null;
		try {
			tracker = new QuotaTracker(null, this.context.getOwner().getSet(), Boolean.TRUE.booleanValue());
			tracker.writeUsed(delta);
			// The baseline moves only after writeUsed returns, so a failed charge is retried as
			// part of the next delta.
			this.lastFileLength = newSize;
		} finally {
			if (tracker != null)
				tracker.close();
		} 
	}

	private void checkInterrupt() {
		// Once a signal has been seen, calls within 30000 ms of that moment return at once, and
		// later calls go to checkGlobalInterrupt. Until a signal is seen, each call only polls
		// isSignalSet.
		if (this.signalSetCached) {
			if ((System.currentTimeMillis() <= this.lastSignalCheck + 30000L))
				return;
			TaskSignal.checkGlobalInterrupt();
			return;
		}
		this.signalSetCached = TaskSignal.getGlobalTaskSignal().isSignalSet();
		if (this.signalSetCached)
			this.lastSignalCheck = System.currentTimeMillis();
	}
}
