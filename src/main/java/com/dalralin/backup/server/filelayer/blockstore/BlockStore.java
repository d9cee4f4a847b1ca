package com.dalralin.backup.server.filelayer.blockstore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A store of volume blocks by revision: each revision holds the blocks
 * written in it; a block not written in a revision is read from the last
 * revision before it that holds it.
 */
public abstract class BlockStore {

	protected final StoreContext storeContext;

	/** A lock per revision: readers hold its read lock. */
	private final Map<Long, ReadWriteLock> locks = new HashMap<Long, ReadWriteLock>();

	protected BlockStore(StoreContext storeContext) {
		this.storeContext = storeContext;
	}

	/** The lock of the given revision. */
	protected synchronized ReadWriteLock getLock(long id) {
		Long key = Long.valueOf(id);
		ReadWriteLock lock = locks.get(key);
		if (lock == null) {
			lock = new ReentrantReadWriteLock();
			locks.put(key, lock);
		}
		return lock;
	}

	/** The size of the store's blocks. */
	public int getBlockSize() {
		return storeContext.getBlockSize();
	}

	/** The kind of store, for messages. */
	public abstract String getStoreType();

	/** The block at the offset as of the given revision, or null. */
	public abstract BlockRecord findBlock(long recordId, long blockOffset)
			throws BlockStoreException;

	/** The bytes of the block at the offset as of the given revision, or null. */
	public abstract byte[] readBlockBytes(long recordId, long blockOffset)
			throws BlockStoreException;

	/** Writes a block of the given revision. */
	public abstract void writeBlock(long recordId, BlockData b)
			throws BlockStoreException;

	/** Starts a new revision of the given number of blocks. */
	public abstract BlockHandle createBlock(long actualClusterCount,
			CompressionType compressType) throws BlockStoreException;

	/** Opens a revision for reading. */
	public abstract BlockStoreReader loadBlock(long id)
			throws BlockStoreException;

	public abstract void beginWrite() throws BlockStoreException;

	public abstract void commit() throws BlockStoreException;

	public abstract void rollback() throws BlockStoreException;

	public abstract void close() throws BlockStoreException;
}
