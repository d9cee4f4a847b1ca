package com.dalralin.backup.server.filelayer.blockstore;

/**
 * What a block store is opened with: the size of its blocks.
 */
public class StoreContext {

	private int blockSize;

	public StoreContext(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}

	/** Sets the block size a store kept when it was formatted. */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
}
