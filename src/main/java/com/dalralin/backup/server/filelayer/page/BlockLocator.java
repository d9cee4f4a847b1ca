package com.dalralin.backup.server.filelayer.page;

import com.dalralin.backup.server.filelayer.index.BlockRecord;

/**
 * The link kept for a record slot of a data page ({@link RecordFileLayer}):
 * while the slot holds a record, the index record that points at it and the
 * in-use mark; while it is free, the next free slot. Stored in {@link #SIZE}
 * bytes: the index record in six, the link in two, big-endian.
 */
public class BlockLocator {

	/** The bytes of a stored link. */
	public static final int SIZE = 8;

	/** The link of a slot that holds a record. */
	public static final int PLACED = 0xfffe;

	/** The index record of the block held in the slot. */
	public BlockRecord record = new BlockRecord();

	/** The next free slot, or {@link #PLACED}. */
	public int next;

	public BlockLocator() {
		reset();
	}

	public void reset() {
		record.reset();
		next = 0xffff;
	}

	/** True when the slot is marked as holding a record. */
	public boolean isPlaced() {
		return next == PLACED;
	}

	/** Marks the slot as holding a record. */
	public void clearPlaced() {
		next = PLACED;
	}

	public void readFrom(byte[] bytes, int at) {
		record.load(bytes, at);
		next = ((bytes[at + BlockRecord.SIZE] & 0xFF) << 8) | (bytes[at + BlockRecord.SIZE + 1] & 0xFF);
	}

	public void writeTo(byte[] bytes, int at) {
		record.writeTo(bytes, at);
		bytes[at + BlockRecord.SIZE] = (byte) (next >> 8);
		bytes[at + BlockRecord.SIZE + 1] = (byte) next;
	}

	@Override
	public String toString() {
		return record + " " + next;
	}
}
