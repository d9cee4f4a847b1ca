package com.dalralin.backup.server.filelayer.page;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FormatLayer;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

/**
 * Makes the pages a {@link com.dalralin.backup.server.filelayer.cache.BlockCache}
 * holds: this one opens the data pages ({@link RecordFileLayer}) of a
 * {@link PageStore}.
 */
public class ChunkFactory {

	private static final ChunkFactory instance = new ChunkFactory();

	protected ChunkFactory() {
	}

	public static ChunkFactory getInstance() {
		return instance;
	}

	/** Opens the given page of the file. */
	public AbstractFileLayer open(PartitionKey key, FormatLayer file, long number) throws FileLayerException, DirtyException {
		PageStore store = (PageStore) file;
		RecordFileLayer page = new RecordFileLayer();
		page.configure(store.getBlockSize(), store.getEntriesPerPage());
		page.open(store, store.getBlock(key, number));
		return page;
	}

	/**
	 * Adds a data page for records of one size to the end of the data file.
	 * 
	 * @param store the data file
	 * @param recordSize the size of the page's records: one of the file's
	 *            levels or its block size
	 * @param quota charged with the page's length, may be null
	 * @return the new page, open for its records
	 */
	public RecordFileLayer allocate(PageStore store, int recordSize, QuotaTracker quota) throws FileLayerException {
		RecordFileLayer page = new RecordFileLayer();
		page.configure(store.getBlockSize(), store.getEntriesPerPage());
		return store.allocatePage(page, recordSize, quota);
	}
}
