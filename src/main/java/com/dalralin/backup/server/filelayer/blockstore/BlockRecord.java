package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A block as found in a block store.
 */
public class BlockRecord {

	private final int flags;
	private final long offset;
	private final int uncompressedSize;
	private final byte[] hash;
	private final byte[] data;

	public BlockRecord(int flags, long offset, int uncompressedSize,
			byte[] hash, byte[] data) {
		this.flags = flags;
		this.offset = offset;
		this.uncompressedSize = uncompressedSize;
		this.hash = hash;
		this.data = data;
	}

	public int getFlags() {
		return flags;
	}

	public long getOffset() {
		return offset;
	}

	public int getUncompressedSize() {
		return uncompressedSize;
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getData() {
		return data;
	}
}
