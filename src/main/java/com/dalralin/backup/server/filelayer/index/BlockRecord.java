package com.dalralin.backup.server.filelayer.index;

/**
 * Where a block's entry lies in the block index: the index page (block id)
 * and the slot on it. Stored in {@link #SIZE} bytes: the block id in four,
 * the slot in two, big-endian.
 */
public class BlockRecord {

	/** The bytes of a stored record. */
	public static final int SIZE = 6;

	/** Opaque flag read by the layer cache; false unless set. */
	public static boolean stopEarly;

	/** The index page holding the entry. */
	public long blockId;
	/** The slot of the entry on its page. */
	public int index;

	public BlockRecord() {
		reset();
	}

	public BlockRecord(long blockId, int index) {
		this.blockId = blockId;
		this.index = index;
	}

	/** Makes this record point nowhere. */
	public void reset() {
		blockId = -1L;
		index = -1;
	}

	/** Reads the record from bytes at the offset. */
	public void load(byte[] bytes, int offset) {
		blockId = ((long) (bytes[offset] & 0xFF) << 24)
				| ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
		index = ((bytes[offset + 4] & 0xFF) << 8) | (bytes[offset + 5] & 0xFF);
	}

	/** Writes the record to bytes at the offset. */
	public void writeTo(byte[] bytes, int offset) {
		bytes[offset] = (byte) (blockId >> 24);
		bytes[offset + 1] = (byte) (blockId >> 16);
		bytes[offset + 2] = (byte) (blockId >> 8);
		bytes[offset + 3] = (byte) blockId;
		bytes[offset + 4] = (byte) (index >> 8);
		bytes[offset + 5] = (byte) index;
	}

	/** Puts this record into a cache entry. */
	public void fill(CacheEntry entry) {
		writeTo(entry.getBytes(), 0);
	}

	/** Copies this record into the given one. */
	public void copyTo(BlockRecord record) {
		record.blockId = blockId;
		record.index = index;
	}

	/** True when both point at the same entry. */
	public boolean matches(BlockRecord record) {
		return record.blockId == blockId && record.index == index;
	}

	@Override
	public String toString() {
		return blockId + ":" + index;
	}
}
