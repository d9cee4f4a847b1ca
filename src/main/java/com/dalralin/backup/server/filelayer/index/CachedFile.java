/*
 * Keeps a block index file: a header of marker values, format version, header size, dirty flag,
 * checksum and the block and entry counts, then a ranked bit table marking which block positions
 * are allocated, an end marker, and one 6-byte entry for each allocated position, stored in rank
 * order. A read maps a position to its rank and serves the entry from a window of entries loaded
 * into cacheBytes. Writes are queued as CacheEntry objects and written back in runs of consecutive
 * positions, and that staging reuses the same byte array as the read window. create or open must
 * run before any record access. save writes queued entries, the table and the counts before
 * clearing the dirty state, and close saves and then resets all in-memory state.
 */
package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.BitArray;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class CachedFile extends FileLayer {
	private static Logger log = Logger.getLogger(CachedFile.class);

	/* file markers */
	public static final String signature;
	public static final int MAX_BLOCK_SIZE = 524288;
	private static final long MAGIC_START = 3874287088L;
	private static final long FORMAT_VERSION = 131328L;
	private static final long MAGIC_CHECK = 3874287080L;
	private static final long MAGIC_END = 3991270388L;
	/* layer descriptor */
	private PartitionKey descriptor;
	/**
	 * Position handed in by the caller; it is only stored and returned by getPosition.
	 */
	private long position;
	private long formatVersion;

	private long blockCount;
	private long entryCount;
	/**
	 * Running total of bytes read by loadCache, reported by getBytesTransferred.
	 */
	private long bytesTransferred;

	/**
	 * Bit per block position; rank(p) counts the set bits before p, which is the slot of p's entry
	 * in the entry area.
	 */
	private RankedBitArray blockTable;

	/**
	 * cacheBytes holds either the read window (cacheStart/cacheLength) or a run being written,
	 * never both; flushCache leaves cacheLength at zero so the next read reloads.
	 */
	private ByteBuffer cacheBuffer;
	private byte[] cacheBytes;
	private int cacheSize;
	/**
	 * Pending writes in call order; only the first cacheCount slots are live, and the objects are
	 * reused after each flush.
	 */
	private CacheEntry[] cache;
	private int cacheCount;
	private int cacheStart;
	private int cacheLength;

	private boolean opened;
	public AtomicInteger counter = new AtomicInteger(0);

	private static final String[] STRINGS;

	static {
		// Filled once at class initialisation; the message and property-name strings used below
		// are taken from STRINGS by index.
		signature = decode("");
		String[] strings = new String[42];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
		strings[21] = decode("");
		strings[22] = decode("");
		strings[23] = decode("");
		strings[24] = decode("");
		strings[25] = decode("");
		strings[26] = decode("");
		strings[27] = decode("");
		strings[28] = decode("");
		strings[29] = decode("");
		strings[30] = decode("");
		strings[31] = decode("");
		strings[32] = decode("");
		strings[33] = decode("");
		strings[34] = decode("");
		strings[35] = decode("");
		strings[36] = decode("");
		strings[37] = decode("");
		strings[38] = decode("");
		strings[39] = decode("");
		strings[40] = decode("");
		strings[41] = decode("");
		STRINGS = strings;
	}

	/* strings are stored XOR-encoded with a repeating five-value key */
	private static String decode(String encoded) {
		// Each character is XORed with the key picked by its index modulo 5, so running decode on
		// its own output returns the input; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 104;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected CachedFile(PartitionKey descriptor, long position) throws FileLayerException {
		this.descriptor = descriptor;
		this.position = position;
		this.opened = false;
		// Gives the object empty counts and fresh buffers before any file is attached.
		initCache();
	}

	/**
	 * Header layout for the current version: 0 start marker, 4 check marker, 8 header length, 10
	 * format version, 14 dirty flag, 16 checksum, 20 block count (8 bytes), 28 entry count (8
	 * bytes), so baseOffset is 10 + 26 = 36.
	 */
	protected static final long OFFSET_VERSION = 0;
	protected static final long OFFSET_CHECKSUM = 4;
	protected static final long OFFSET_SIZE = 8;
	protected static final long OFFSET_FLAGS = 10;
	private static final long OFFSET_RECORD_COUNT = 14;
	private static final long OFFSET_DATA = 16;
	private static final long OFFSET_INDEX = 20;
	protected static final long OFFSET_SLOT = 4;

	public synchronized boolean isAllocated(int position) throws FileLayerException {
		ensureOpen();
		return blockTable.get(position);
	}

	public synchronized RankedBitArray getBlockTable() throws FileLayerException {
		ensureOpen();
		return blockTable;
	}

	public synchronized boolean readRecord(long position, BlockRecord record) throws FileLayerException {
		ensureOpen();
		if (log.isTraceEnabled()) {
			log.trace(STRINGS[31] + position + STRINGS[0]);
		}
		// Negative positions are rejected explicitly; a position with no set bit just reports
		// false without touching the entry area.
		if (position < 0L) {
			throw new FileLayerException(STRINGS[32] + position + STRINGS[0]);
		}
		if (!blockTable.get(position)) {
			return false;
		}
		readEntry(blockTable.rank(position), record);
		return true;
	}

	public synchronized void writeRecord(long position, BlockRecord record) throws FileLayerException {
		ensureOpen();
		// Only positions that already have an entry can be written, so the entry count and the bit
		// table never change here.
		if (position >= blockCount) {
			throw new FileLayerException(STRINGS[39] + position +
					STRINGS[41] + blockCount +
					STRINGS[0]);
		}
		if (!blockTable.get(position)) {
			throw new FileLayerException(STRINGS[40] + position +
					STRINGS[38]);
		}
		setDirty(true);
		// A full queue is written out first, so slot cacheCount is always free when the record is
		// filled.
		flushIfFull();
		record.fill(cache[cacheCount]);
		cache[cacheCount].setIndex(position);
		cacheCount++;
	}

	public Cursor newCursor() {
		return new Cursor();
	}

	public synchronized boolean readNext(Cursor cursor, BlockRecord record) throws FileLayerException {
		ensureOpen();
		// The cursor moves before the lookup, so it still advances when the call returns false for
		// an unallocated position.
		cursor.index++;
		if (!blockTable.get(cursor.index)) {
			return false;
		}
		readEntry(blockTable.rank(cursor.index), record);
		return true;
	}

	protected synchronized void create(File descriptor, long checksum, long blockCount, byte[] allocationTable, int blocks, QuotaTracker quotaTracker) throws UtilException, FileLayerException {
		checkNotOpen();
		if (!opened) {
			openFile(descriptor, false);
		}
		try {
			// The file is truncated so the header and entries are laid out from offset zero.
			backupFile.setLength(0);
			if (backupFile.length() != 0L || backupFile.position() != 0L) {
				throw new FileLayerException(STRINGS[12]);
			}
		} catch (IOException e1) {
			throw new FileLayerException(STRINGS[11], e1);
		}
		try {
			if (backupFile.length() != 0L || backupFile.position() != 0L) {
				throw new FileLayerException(STRINGS[12]);
			}
		} catch (IOException e1) {
			throw new FileLayerException(STRINGS[11], e1);
		}
		setDirty(true);

		setChecksum(checksum);
		this.blockCount = blockCount;
		blockTable = new RankedBitArray((int) this.blockCount);
		// setBytes returns the number of set bits, which becomes the entry count because each
		// allocated block gets exactly one entry.
		blocks = blockTable.setBytes(allocationTable, blocks);
		entryCount = blocks;
		if (log.isDebugEnabled()) {
			String br = "\n";
			log.debug(STRINGS[16]);
			BitArray inverseTable = (BitArray) blockTable.clone();
			inverseTable.clearRange(0, inverseTable.size() - 1);
			log.debug(STRINGS[13] + blocks);
			log.debug(STRINGS[15] + inverseTable.format(br));
			log.debug(STRINGS[14] + blockTable.format(br));
			log.debug(STRINGS[16]);
		}
		if (quotaTracker != null) {
			// The quota first gets the projected size, meaning the end of the last entry, and then
			// the real length once the header has extended the file.
			quotaTracker.setActualSize(entryOffset(blocks));
		}
		writeHeader(blocks);
		if (quotaTracker != null) {
			try {
				quotaTracker.setActualSize(backupFile.length());
			} catch (IOException e) {
				throw new FileLayerException(STRINGS[17], e);
			}
		}
		setOpen(true);
	}

	protected synchronized void open(File descriptor) throws FileLayerException, DirtyException {
		checkNotOpen();
		if (!opened) {
			openFile(descriptor, true);
		}
		readHeaderFields();
		// When the system property named by STRINGS[10] is true, the whole bit table is copied
		// into memory; otherwise RankedBitArray is built from the file at the same offset.
		if (Boolean.getBoolean(STRINGS[10])) {
			byte[] buffer = new byte[RankedBitArray.computeSizeForBits((int)blockCount)];
			Arrays.fill(buffer, (byte) 0);
			ByteBuffer dup = ByteBuffer.wrap(buffer);
			try {
				backupFile.readFullyAt(dup, baseOffset());
			} catch (IOException e) {
				throw new FileLayerException(STRINGS[9]);
			}
			blockTable = new RankedBitArray(buffer, 0);
		} else {
			blockTable = new RankedBitArray(backupFile, baseOffset());
		}
		// Checks the end marker after the table and preloads the first window of entries.
		readFooter();
		setOpen(true);
	}

	protected synchronized void close() throws FileLayerException {
		try {
			save();
		} finally {
			if (backupFile != null) {
				if (!opened) {
					backupFile.close();
				}
			}
			initCache();
		}
	}

	@Override
	public synchronized void save() throws FileLayerException {
		if (!isDirty()) {
			return;
		}
		// Queued entries go out first because flushCache needs the bit table's ranks to place
		// them; the dirty state is cleared only after the table and counts are written.
		flushCache();
		blockTable.save(backupFile, baseOffset());
		writeBlockCount();
		writeEntryCount();
		if (syncOnSave) {
			try {
				backupFile.sync();
			} catch (IOException e) {
				throw new FileLayerException(STRINGS[18], e);
			}
		}
		setDirty(false);
	}

	public long getBlockCount() {
		return blockCount;
	}

	public long getEntryCount() {
		return entryCount;
	}

	public synchronized long getBytesTransferred() {
		return bytesTransferred;
	}

	@Override
	public synchronized String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append(STRINGS[29]).append(blockCount).append("\n");
		buf.append(STRINGS[28]).append(entryCount).append("\n");
		return buf.toString();
	}

	/* cache handling */

	private void initCache() throws FileLayerException {
		// Window size in entries comes from a system property, defaulting to 682, which gives a
		// 682 * 6 = 4092-byte buffer.
		cacheSize = Integer.getInteger(STRINGS[8], 682).intValue();
		// Resets everything tied to a file, so a later create or open starts from scratch.
		checksum = -1L;
		blockCount = 0L;
		bytesTransferred = 0L;
		entryCount = 0L;
		blockTable = null;
		cacheBytes = new byte[cacheSize * 6];
		Arrays.fill(cacheBytes, (byte) 0);
		cacheBuffer = ByteBuffer.wrap(cacheBytes);
		cacheStart = 0;
		cacheLength = 0;
		cache = new CacheEntry[cacheSize];
		for (int i=0; i<cacheSize; i++) {
			cache[i] = new CacheEntry();
		}
		cacheCount = 0;
	}

	private void writeHeader(long blocks) throws FileLayerException {
		byte[] valueBytes = new byte[8];
		ByteBuffer valueBuffer = ByteBuffer.wrap(valueBytes);
		// Headers are always written in the current format, so the 8-byte block and entry count
		// fields are used.
		formatVersion = FORMAT_VERSION;
		try {
			// write magic numbers
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[37] + backupFile.position() + STRINGS[0]);
			}
			writeMagic(MAGIC_START, OFFSET_VERSION);
			writeMagic(MAGIC_CHECK, OFFSET_CHECKSUM);
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// write header length
			ByteUtil.writeShort(headerBytes, 0, headerLength());
			writeAt(headerBuffer, OFFSET_SIZE);
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// write file format version
			ByteUtil.putUnsignedInt(wordBytes, 0, FORMAT_VERSION);
			writeAt(wordBuffer, OFFSET_FLAGS);
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// write dirty flag
			ByteUtil.writeShort(headerBytes, 0, headerSize());
			writeAt(headerBuffer, OFFSET_RECORD_COUNT);
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// write checksum value
			ByteUtil.putUnsignedInt(wordBytes, 0, checksum);
			writeAt(wordBuffer, OFFSET_DATA);
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// write block count
			if (formatVersion >= FORMAT_VERSION) {
				ByteUtil.putLong(valueBytes, 0, blockCount);
				writeAt(valueBuffer, OFFSET_INDEX);
			} else {
				ByteUtil.putUnsignedInt(wordBytes, 0, blockCount);
				writeAt(wordBuffer, OFFSET_INDEX);
			}
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// write entry count
			if (formatVersion >= FORMAT_VERSION) {
				ByteUtil.putLong(valueBytes, 0, entryCount);
				writeAt(valueBuffer, recordsOffset());
			} else {
				ByteUtil.putUnsignedInt(wordBytes, 0, entryCount);
				writeAt(wordBuffer, recordsOffset());
			}
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[36] + backupFile.position() + STRINGS[0]);
			}
			// adjust file to size
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[35] + backupFile.position() + STRINGS[0]);
			}
			// The end marker sits right after the bit table, and entries start OFFSET_SLOT bytes
			// past it.
			writeMagic(MAGIC_END, baseOffset() + blockTable.getSerializedSize());
			// Writing one byte at the last byte of the entry area sizes the file to hold every
			// entry; for example, with 3 entries that byte is at dataStart() + 17.
			backupFile.write(ByteBuffer.wrap(new byte[1]), entryOffset(blocks) - 1);
		} catch (IOException e1) {
			throw new FileLayerException(STRINGS[33], e1);
		} catch (UtilException e2) {
			throw new FileLayerException(STRINGS[34], e2);
		}
	}

	private void readHeaderFields() throws FileLayerException, DirtyException {
		byte[] valueBytes = new byte[8];
		ByteBuffer valueBuffer = ByteBuffer.wrap(valueBytes);
		try {
			// read and check magic numbers
			checkMagic(MAGIC_START, readLong(OFFSET_VERSION));
			checkMagic(MAGIC_CHECK, readLong(OFFSET_CHECKSUM));
			// read header size
			readAt(headerBuffer, OFFSET_SIZE);
			int headerSize = ByteUtil.getUnsignedShort(headerBytes, 0);
			// read and check format version
			readAt(wordBuffer, OFFSET_FLAGS);
			formatVersion = ByteUtil.getUnsignedInt(wordBytes, 0);
			checkMagic(FORMAT_VERSION, formatVersion);
			log.debug(STRINGS[27] + formatVersion + "");
			// The stored header length must match the one the version implies: 26 for the current
			// format, 18 otherwise.
			checkMagic(headerLength(), headerSize);
			// read and check dirty flag
			readAt(headerBuffer, OFFSET_RECORD_COUNT);
			setDirtyFlag(ByteUtil.getUnsignedShort(headerBytes, 0));
			// A set dirty flag means an earlier session did not finish save, so the file is
			// refused instead of being read.
			if (isDirty()) {
				throw new DirtyException(STRINGS[26]);
			}
			// read checksum field
			readAt(wordBuffer, OFFSET_DATA);
			setChecksum(ByteUtil.getUnsignedInt(wordBytes, 0));
			// block count
			if (formatVersion >= FORMAT_VERSION) {
				readAt(valueBuffer, OFFSET_INDEX);
				blockCount  = ByteUtil.getLong(valueBytes, 0);
			} else {
				readAt(wordBuffer, OFFSET_INDEX);
				blockCount  = ByteUtil.getUnsignedInt(wordBytes, 0);
			}
			// entry count
			if (formatVersion >= FORMAT_VERSION) {
				readAt(valueBuffer, recordsOffset());
				entryCount = ByteUtil.getLong(valueBytes, 0);
			} else {
				readAt(wordBuffer, recordsOffset());
				entryCount = ByteUtil.getUnsignedInt(wordBytes, 0);
			}
		} catch (IOException e1) {
			throw new FileLayerException(STRINGS[24]);
		} catch (UtilException e2) {
			throw new FileLayerException(STRINGS[25]);
		}
	}

	private void loadCache(int index) throws FileLayerException {
		int limit;
		// Entries are counted by rank, so valid indexes are 0 to entryCount - 1.
		if (index >= entryCount) {
			throw new FileLayerException(STRINGS[21] + (entryCount - 1) + STRINGS[23] + index + STRINGS[0]);
		}
		// The window is clipped at the last entry; with entryCount 1000, cacheSize 682 and index
		// 500, limit is 500.
		if (index + cacheSize > entryCount) {
			limit = (int) (entryCount - index);
		} else {
			limit = cacheSize;
		}
		cacheBuffer.clear();
		cacheBuffer.limit(limit * 6);
		try {
			// Same value as dataStart(): entry i lives at this base + 6 * i.
			long baseOffset = baseOffset() + blockTable.getSerializedSize() + OFFSET_SLOT;
			bytesTransferred += backupFile.read(cacheBuffer, baseOffset + index * 6L);
		} catch (IOException e) {
			throw new FileLayerException(STRINGS[22]);
		}
		cacheStart = index;
		cacheLength = limit;
		cacheBuffer.rewind();
	}

	private void flushIfFull() throws FileLayerException {
		if (cacheCount < cacheSize) {
			return;
		}
		flushCache();
	}

	private void writeCache() throws FileLayerException {
		int writtenBytes;
		// Writes the cacheLength entries staged at the front of cacheBytes to their slots,
		// starting at rank cacheStart.
		cacheBuffer.rewind();
		cacheBuffer.limit(cacheLength * 6);
		try {
			long baseOffset = baseOffset() + blockTable.getSerializedSize() + OFFSET_SLOT;
			writtenBytes = backupFile.write(cacheBuffer, baseOffset + cacheStart * 6L);
		} catch (IOException e) {
			throw new FileLayerException(STRINGS[7], e);
		}
		if (log.isDebugEnabled()) {
			log.debug(STRINGS[6] + writtenBytes + STRINGS[5]);
		}
		// Clearing cacheLength also invalidates the read window, because the buffer now holds
		// written data rather than a loaded range.
		cacheLength = 0;
		cacheBuffer.clear();
	}

	private void flushCache() throws FileLayerException {
		if (cacheCount == 0) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug(STRINGS[3] + cacheCount + STRINGS[4]);
		}
		cacheLength = 0;
		// Starting one below the first index makes the first entry count as consecutive, although
		// it opens a run anyway because cacheLength is zero.
		long lastIndex = cache[0].getIndex() - 1;
		for (int cacheOffset=0; cacheOffset<cacheCount; cacheOffset++) {
			// a gap in block indexes ends the current contiguous run
			if (cacheLength > 0 && cache[cacheOffset].getIndex() != lastIndex + 1) {
				writeCache();
			}
			if (cacheLength == 0) {
				// Within a run the positions are consecutive and all allocated, so their ranks are
				// consecutive too and only the first rank is needed; for example, queued positions
				// 5, 6, 9 with ranks 2, 3, 5 give one two-entry write at slot 2 and a one-entry
				// write at slot 5.
				cacheStart = blockTable.rank(cache[cacheOffset].getIndex());
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[1] + cacheStart + STRINGS[2] + cache[cacheOffset].getIndex() + STRINGS[0]);
				}
			}
			// A repeated position breaks the run, so it is written again after the earlier one and
			// the last queued value wins.
			cache[cacheOffset].writeTo(cacheBytes, cacheLength * 6);
			cacheLength++;
			lastIndex = cache[cacheOffset].getIndex();
		}
		if (cacheLength > 0) {
			writeCache();
		}
		cacheCount = 0;
	}

	private void readEntry(int index, BlockRecord record) throws FileLayerException {
		// Flushing first makes queued writes visible to this read and frees cacheBytes for the
		// window.
		flushCache();
		if (index >= entryCount) {
			throw new FileLayerException(STRINGS[21] + (entryCount - 1) + STRINGS[23] + index + STRINGS[0]);
		}
		// Reloads only on a miss, so sequential reads hit disk once per window of cacheSize
		// entries.
		if (index < cacheStart || index >= cacheStart + cacheLength) {
			loadCache(index);
		}
		int cacheIndex = index - cacheStart;
		record.load(cacheBytes, cacheIndex * 6);
	}

	private void readFooter() throws FileLayerException {
		checkLong(MAGIC_END, baseOffset() + blockTable.getSerializedSize());
		if (entryCount > 0) {
			loadCache(0);
		}
	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {
		// Offset 14 holds the dirty flag that FileLayer reads and updates through these two
		// overrides.
		return readField(OFFSET_RECORD_COUNT);
	}

	@Override
	protected synchronized void updateDirtyField() throws FileLayerException {
		writeField(OFFSET_RECORD_COUNT);
	}

	private void writeBlockCount() throws FileLayerException {
		byte[] bytes = new byte[8];
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		try {
			// Always writes the 8-byte form at offset 20, matching the header written by create.
			ByteUtil.putLong(bytes, 0, blockCount);
			writeAt(buffer, OFFSET_INDEX);
		} catch (IOException e1) {
			throw new FileLayerException(STRINGS[20]);
		} catch (UtilException e2) {
			throw new FileLayerException(STRINGS[19]);
		}
	}

	private void writeEntryCount() throws FileLayerException {
		byte[] bytes = new byte[8];
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		try {
			ByteUtil.putLong(bytes, 0, entryCount);
			// Written at 28 in the current format, right after the 8-byte block count.
			writeAt(buffer, recordsOffset());
		} catch (IOException e1) {
			throw new FileLayerException(STRINGS[20]);
		} catch (UtilException e2) {
			throw new FileLayerException(STRINGS[19]);
		}
	}

	private void openFile(File file, boolean dirtyRead) throws FileLayerException {
		backupFile = new BackupFile(file, STRINGS[30], dirtyRead);
	}

	private long dataStart() {
		return baseOffset() + blockTable.getSerializedSize() + OFFSET_SLOT;
	}

	/**
	 * Byte offset of the entry with the given rank; entryOffset(entryCount) is the end of the
	 * entry area.
	 */
	private long entryOffset(long index) {
		return dataStart() + index * 6L;
	}

	private long recordsOffset() {
		// The entry count field follows the block count, which is 8 bytes wide in the current
		// format and 4 otherwise, giving 28 or 24.
		if (formatVersion >= FORMAT_VERSION) {
			return OFFSET_INDEX + 8;
		} else {
			return OFFSET_INDEX + 4;
		}
	}

	private int headerLength() {
		if (formatVersion >= FORMAT_VERSION) {
			return 26;
		} else {
			return 18;
		}
	}

	private long baseOffset() {
		// Ten bytes of markers and header length precede the part covered by headerLength, so the
		// bit table starts at 36 in the current format and at 28 otherwise.
		return 10 + headerLength();
	}

	public synchronized long getEndOffset() {
		// First byte past the last entry, which is the expected file length after create.
		return entryOffset(entryCount);
	}

	public long getPosition() {
		return position;
	}

	public PartitionKey getDescriptor() {
		return descriptor;
	}
}
