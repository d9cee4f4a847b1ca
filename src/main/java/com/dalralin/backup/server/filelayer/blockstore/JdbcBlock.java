package com.dalralin.backup.server.filelayer.blockstore;

import java.util.Date;

/**
 * A revision of a {@link JdbcBlockStore}: written through it as a
 * {@link BlockHandle}, or read through it as a {@link BlockStoreReader}, in
 * which case it holds the revision's read lock until closed.
 */
public class JdbcBlock implements BlockHandle, BlockStoreReader {

	private final JdbcBlockStore store;
	private final long id;
	private final long blockCount;
	private final CompressionType compressType;
	private final Date creationDate;

	public JdbcBlock(JdbcBlockStore store, long id, long blockCount,
			CompressionType compressType, Date creationDate) {
		this.store = store;
		this.id = id;
		this.blockCount = blockCount;
		this.compressType = compressType;
		this.creationDate = creationDate;
	}

	@Override
	public long getBlockCount() {
		return blockCount;
	}

	@Override
	public byte[] readBlock(long blockNumber) throws BlockStoreException {
		return store.readBlockBytes(id, blockNumber);
	}

	@Override
	public void writeBlock(BlockData block) throws BlockStoreException {
		store.writeBlock(id, block);
	}

	@Override
	public void close(boolean commit) throws BlockStoreException {
		if (commit) {
			store.commit();
		} else {
			store.rollback();
		}
	}

	@Override
	public void close() {
		store.getLock(id).readLock().unlock();
	}
}
