package com.dalralin.backup.server.filelayer;

/**
 * A run of units starting at an offset: a run of free blocks, or a page and
 * the records it holds. Keys order by offset alone, so a key of an offset
 * finds, in a sorted set, the entry starting there. Stored in {@link #SIZE}
 * bytes: the offset in four, the count in two, big-endian.
 */
public class ExtentKey implements Comparable<ExtentKey> {

	/** The bytes of a stored key. */
	public static final int SIZE = 6;

	/** Where the run starts. */
	public long offset;
	/** How many units the run holds. */
	private int count;

	/** An empty key, to be read into. */
	public ExtentKey() {
		reset();
	}

	/** The key of an offset. */
	public ExtentKey(long offset) {
		this(offset, -1);
	}

	public ExtentKey(long offset, int count) {
		this.offset = offset;
		this.count = count;
	}

	public long getOffset() {
		return offset;
	}

	public int getCount() {
		return count;
	}

	/** Makes the key empty. */
	public void reset() {
		offset = -1L;
		count = 0;
	}

	/** Reads the key from bytes at the position. */
	public void readFrom(byte[] bytes, int at) {
		offset = ((long) (bytes[at] & 0xFF) << 24)
				| ((bytes[at + 1] & 0xFF) << 16) | ((bytes[at + 2] & 0xFF) << 8)
				| (bytes[at + 3] & 0xFF);
		count = ((bytes[at + 4] & 0xFF) << 8) | (bytes[at + 5] & 0xFF);
	}

	/** Writes the key to bytes at the position. */
	public void writeTo(byte[] bytes, int at) {
		bytes[at] = (byte) (offset >> 24);
		bytes[at + 1] = (byte) (offset >> 16);
		bytes[at + 2] = (byte) (offset >> 8);
		bytes[at + 3] = (byte) offset;
		bytes[at + 4] = (byte) (count >> 8);
		bytes[at + 5] = (byte) count;
	}

	@Override
	public int compareTo(ExtentKey other) {
		return Long.compare(offset, other.offset);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExtentKey && ((ExtentKey) obj).offset == offset;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(offset);
	}

	@Override
	public String toString() {
		return offset + ":" + count;
	}
}
