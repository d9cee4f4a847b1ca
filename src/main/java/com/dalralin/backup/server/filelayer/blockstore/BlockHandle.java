package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A revision being written to a block store.
 */
public interface BlockHandle {

	/** Writes a block of the revision. */
	void writeBlock(BlockData block) throws BlockStoreException;

	/** Ends the revision: commits it, or rolls it back. */
	void close(boolean commit) throws BlockStoreException;
}
