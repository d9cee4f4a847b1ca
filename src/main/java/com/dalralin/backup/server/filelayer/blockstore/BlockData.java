package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A block to be written to a block store.
 */
public class BlockData {

	private final long offset;
	private final int flags;
	private final byte[] hash;
	private final byte[] data;

	/**
	 * @param offset the block's number in the volume
	 * @param hash the digest of the block's data
	 * @param compressed true when the bytes are compressed; the store keeps
	 *            them as given either way, its handle knows the compression
	 * @param data the block's bytes
	 * @param flags the block's type code, as the agent's block stream carries it
	 */
	public BlockData(long offset, byte[] hash, boolean compressed, byte[] data, int flags) {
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
