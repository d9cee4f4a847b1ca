package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A revision of a block store, read block by block.
 */
public interface BlockStoreReader {

	/** The number of blocks of the revision. */
	long getBlockCount();

	/**
	 * The bytes of a block as of the revision, or null when no revision up to
	 * it holds the block.
	 */
	byte[] readBlock(long blockNumber) throws BlockStoreException;

	/** Lets go of the revision. */
	void close();
}
