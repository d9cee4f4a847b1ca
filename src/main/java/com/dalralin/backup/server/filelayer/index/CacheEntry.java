package com.dalralin.backup.server.filelayer.index;

/**
 * A block index entry waiting in the cache to be written: the block's
 * position and its stored record.
 */
public class CacheEntry {

	private long index;
	private final byte[] bytes = new byte[BlockRecord.SIZE];

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	/** The stored record's bytes. */
	byte[] getBytes() {
		return bytes;
	}

	/** Writes the stored record to bytes at the offset. */
	public void writeTo(byte[] to, int offset) {
		System.arraycopy(bytes, 0, to, offset, bytes.length);
	}
}
