package com.dalralin.backup.server.filelayer;

import java.nio.ByteBuffer;

/**
 * A block of data on its way through the block buffers: a window
 * (offset, length) on a byte array, with the block's number, its checksum and
 * whether it holds compressed (partial) data.
 */
public class Block {

	/** The array holding the block's bytes. */
	public byte[] data;
	/** Where the block starts in {@link #data}. */
	public int offset;
	/** How many bytes the block holds. */
	public int length;
	/** A buffer wrapping {@link #data}. */
	public ByteBuffer byteBuffer;
	/** True when the bytes are compressed. */
	public boolean partial;
	/** The block's number in its file. */
	public long number;
	/** The digest of the block's bytes. */
	public byte[] checksum;
	/** The block's type code, as the agent's block stream carries it. */
	public int type;

	/**
	 * Copies this block's fields into the given block; the two then share
	 * the same bytes.
	 * 
	 * @param block the block to fill
	 */
	public void copyFrom(Block block) {
		block.data = this.data;
		block.offset = this.offset;
		block.length = this.length;
		block.byteBuffer = this.byteBuffer;
		block.partial = this.partial;
		block.number = this.number;
		block.checksum = this.checksum;
		block.type = this.type;
	}
}
