package com.dalralin.backup.server.fs.btree;

/**
 * A child pointer of an internal node (8 bytes): block number and used size.
 */
public class ChildRef {
	protected long block;
	protected int size;

	public ChildRef(long block, int size) {
		this.block = block;
		this.size = size;
	}

	public long getBlock() {
		return this.block;
	}

	public int getSize() {
		return this.size;
	}
}
