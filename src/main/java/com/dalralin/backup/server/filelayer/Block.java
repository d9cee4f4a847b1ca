package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.extent.BlockInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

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
	/** True for a block standing in for one the agent did not send: it has no bytes. */
	public boolean placeholder;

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
		block.placeholder = this.placeholder;
	}

	/** Empties the block: no bytes, no number, no checksum. */
	public void reset() {
		data = null;
		offset = 0;
		length = 0;
		byteBuffer = null;
		partial = false;
		number = 0L;
		checksum = null;
		type = 0;
		placeholder = false;
	}

	/** Sets the array that holds (or will hold) the block's stored bytes. */
	public void setKeyData(byte[] data) {
		this.data = data;
	}

	/** Sets the buffer wrapping the block's array. */
	public void setBuffer(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}

	/** Sets where the block starts in its array. */
	public void setSequence(int offset) {
		this.offset = offset;
	}

	/** True when the block cannot be stored: no digest, or no bytes for its length. */
	public boolean isInvalid() {
		return checksum == null || length < 0 || (length > 0 && (data == null || offset + length > data.length));
	}

	/** Gives the header its block number, stored length and the digest of its data. */
	public void toBlockInfo(BlockInfo info) {
		info.setBlockId(number);
		info.setPayload(length);
		info.setChecksum(checksum);
	}

	/** A copy of the block's bytes. */
	public byte[] getData() {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
