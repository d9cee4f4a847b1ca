package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A block to be written to a block store.
 */
public class BlockData {

	private final long offset;
	private final int flags;
	private final byte[] hash;
	private final byte[] data;

	public BlockData(long offset, int flags, byte[] hash, byte[] data) {
		this.offset = offset;
		this.flags = flags;
		this.hash = hash;
		this.data = data;
	}

	/** The block's number in the volume. */
	public long getOffset() {
		return offset;
	}

	public int getFlags() {
		return flags;
	}

	public byte[] getHash() {
		return hash;
	}

	public byte[] getData() {
		return data;
	}
}
