package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.Block;

import java.util.Arrays;

/**
 * The header of a block kept in a slot of an index page
 * ({@link FreeListFile}): the block's number, the incremental it belongs
 * to, the length of its stored bytes, the digest of its data and the slot's
 * state. A free slot is chained to the next free one. Stored in {@link #SIZE}
 * bytes: flags in one, then two that hold the stored length of a block, or
 * the next slot of a free slot, the incremental in four, the block's number
 * in four and the block's sixteen-byte digest, big-endian.
 */
public class BlockInfo {

	/** The bytes of a stored header. */
	public static final int SIZE = 27;

	/** The bytes of the digest kept: a whole MD5 digest, as the agent compares it. */
	public static final int DIGEST_SIZE = 16;

	private static final int FLAG_CHAINED = 1;
	private static final int FLAG_DELETED = 2;
	private static final int FLAG_EMPTY = 4;
	private static final int KNOWN_FLAGS = FLAG_CHAINED | FLAG_DELETED | FLAG_EMPTY;

	private int flags;
	private int next;
	private long incrementalId;
	private final byte[] digest = new byte[DIGEST_SIZE];
	/** True when the header read has flags no header is written with. */
	private boolean badChecksum;
	/** The length of the block's stored bytes; kept where a free slot keeps its next slot. */
	private int payload;
	/** The block's number in its partition. */
	private long blockId;

	public BlockInfo() {
		reset();
	}

	public void reset() {
		flags = 0;
		next = 0xffff;
		incrementalId = -1L;
		Arrays.fill(digest, (byte) 0);
		badChecksum = false;
		payload = 0;
		blockId = -1L;
	}

	/** Reads a stored header and checks its flags. */
	public void readFrom(byte[] bytes) {
		flags = bytes[0] & 0xFF;
		next = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
		payload = next;
		incrementalId = readUnsignedInt(bytes, 3);
		blockId = readUnsignedInt(bytes, 7);
		System.arraycopy(bytes, 11, digest, 0, DIGEST_SIZE);
		badChecksum = (flags & ~KNOWN_FLAGS) != 0;
	}

	/** Writes the header. */
	public void writeTo(byte[] bytes) {
		int link = isUsed() ? next : payload;
		bytes[0] = (byte) flags;
		bytes[1] = (byte) (link >> 8);
		bytes[2] = (byte) link;
		writeUnsignedInt(bytes, 3, incrementalId);
		writeUnsignedInt(bytes, 7, blockId);
		System.arraycopy(digest, 0, bytes, 11, DIGEST_SIZE);
	}

	private static long readUnsignedInt(byte[] bytes, int at) {
		long value = 0L;
		for (int i = at; i < at + 4; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	private static void writeUnsignedInt(byte[] bytes, int at, long value) {
		for (int i = at + 3; i >= at; i--) {
			bytes[i] = (byte) value;
			value >>= 8;
		}
	}

	/** True when the header read has flags no header is written with: a torn or overwritten slot. */
	public boolean hasBadChecksum() {
		return badChecksum;
	}

	/** True when the slot is on the chain of free slots. */
	public boolean isUsed() {
		return (flags & FLAG_CHAINED) != 0;
	}

	public void setUsed(boolean chained) {
		flags = chained ? flags | FLAG_CHAINED : flags & ~FLAG_CHAINED;
	}

	/** True when the block was deleted. */
	public boolean isDeleted() {
		return (flags & FLAG_DELETED) != 0;
	}

	/** True when the header is neither chained nor deleted: fit to be stored for a block. */
	public boolean isClear() {
		return (flags & (FLAG_CHAINED | FLAG_DELETED)) == 0;
	}

	/** Marks the header as one of a block the backup holds no data for. */
	public void markEmpty() {
		flags |= FLAG_EMPTY;
	}

	/** The digest of the block's data. */
	public byte[] getChecksum() {
		return digest;
	}

	/** Keeps the digest of the block's data. */
	public void setChecksum(byte[] checksum) {
		System.arraycopy(checksum, 0, digest, 0, DIGEST_SIZE);
	}

	/** The next free slot on the chain. */
	public int nextIndex() {
		return next;
	}

	public void setNext(int next) {
		this.next = next;
	}

	/** The incremental the block belongs to. */
	public long getIncrementalId() {
		return incrementalId;
	}

	public void setIncrementalId(long incrementalId) {
		this.incrementalId = incrementalId;
	}

	public void copyTo(BlockInfo info) {
		info.flags = flags;
		info.next = next;
		info.incrementalId = incrementalId;
		System.arraycopy(digest, 0, info.digest, 0, DIGEST_SIZE);
		info.badChecksum = badChecksum;
		info.payload = payload;
		info.blockId = blockId;
	}

	/** The length of the block's stored bytes. */
	public int getPayload() {
		return payload;
	}

	public void setPayload(int payload) {
		this.payload = payload;
	}

	/** The block's number in its partition. */
	public long getBlockId() {
		return blockId;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	/** Gives the block its stored length and the digest of its data. */
	public void copyInto(Block block) {
		block.length = payload;
		block.checksum = digest.clone();
	}

	@Override
	public String toString() {
		return incrementalId + " " + flags + " " + next;
	}
}
