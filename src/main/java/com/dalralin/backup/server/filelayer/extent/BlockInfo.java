package com.dalralin.backup.server.filelayer.extent;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * The header of a block kept in a slot of an index page
 * ({@link FreeListFile}): the incremental the block belongs to, the digest
 * of its data and the slot's state. A free slot is chained to the next free
 * one. Stored in {@link #SIZE} bytes: flags in one, the next slot in two, the
 * incremental in eight, the digest in twelve and a CRC-32 of all these in
 * four, big-endian.
 */
public class BlockInfo {

	/** The bytes of a stored header. */
	public static final int SIZE = 27;

	/** The bytes of the digest kept. */
	public static final int DIGEST_SIZE = 12;

	private static final int FLAG_CHAINED = 1;
	private static final int FLAG_DELETED = 2;
	private static final int CRC_OFFSET = 23;

	private int flags;
	private int next;
	private long incrementalId;
	private final byte[] digest = new byte[DIGEST_SIZE];
	/** True when the CRC read did not match the bytes read. */
	private boolean badChecksum;

	public BlockInfo() {
		reset();
	}

	public void reset() {
		flags = 0;
		next = 0xffff;
		incrementalId = -1L;
		Arrays.fill(digest, (byte) 0);
		badChecksum = false;
	}

	/** Reads a stored header and checks its CRC. */
	public void readFrom(byte[] bytes) {
		flags = bytes[0] & 0xFF;
		next = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
		long id = 0L;
		for (int i = 3; i < 11; i++) {
			id = (id << 8) | (bytes[i] & 0xFF);
		}
		incrementalId = id;
		System.arraycopy(bytes, 11, digest, 0, DIGEST_SIZE);
		long stored = ((long) (bytes[CRC_OFFSET] & 0xFF) << 24) | ((bytes[CRC_OFFSET + 1] & 0xFF) << 16)
				| ((bytes[CRC_OFFSET + 2] & 0xFF) << 8) | (bytes[CRC_OFFSET + 3] & 0xFF);
		badChecksum = stored != crc(bytes);
	}

	/** Writes the header with its CRC. */
	public void writeTo(byte[] bytes) {
		bytes[0] = (byte) flags;
		bytes[1] = (byte) (next >> 8);
		bytes[2] = (byte) next;
		for (int i = 10; i >= 3; i--) {
			bytes[i] = (byte) (incrementalId >> (8 * (10 - i)));
		}
		System.arraycopy(digest, 0, bytes, 11, DIGEST_SIZE);
		long crc = crc(bytes);
		bytes[CRC_OFFSET] = (byte) (crc >> 24);
		bytes[CRC_OFFSET + 1] = (byte) (crc >> 16);
		bytes[CRC_OFFSET + 2] = (byte) (crc >> 8);
		bytes[CRC_OFFSET + 3] = (byte) crc;
	}

	private static long crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, CRC_OFFSET);
		return crc.getValue();
	}

	/** True when the stored CRC did not match the header read. */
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
		return flags == 0;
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
	}

	@Override
	public String toString() {
		return incrementalId + " " + flags + " " + next;
	}
}
