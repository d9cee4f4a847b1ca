package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.page.PageStore;
import com.dalralin.backup.server.filelayer.page.RecordFileLayer;

/**
 * Gives back to a partition's data files the space of blocks whose index
 * entries a cleanup freed.
 */
public class BlockMapWriter {

	private PartitionFileLayer layer;

	/**
	 * @param layer the open partition layer whose data files are written
	 */
	public BlockMapWriter(PartitionFileLayer layer) {
		this.layer = layer;
	}

	/**
	 * Frees the stored record at the address.
	 * 
	 * @param address where the block's data lies
	 * @param length the bytes of the record
	 */
	public void write(BlockAddress address, int length) throws FileLayerException, DirtyException {
		PageStore store = (PageStore) this.layer.getEntries().get(address.fileNumber);
		BlockCache cache = this.layer.getPrimaryCache();
		RecordFileLayer page = (RecordFileLayer) cache.acquire(store, address.pageNumber);
		try {
			page.freeRecord(address, null, length);
		} finally {
			cache.release(page);
		}
	}

	/** Saves the data pages changed; the layer itself stays open for its owner. */
	public void close() throws FileLayerException {
		if (this.layer != null) {
			this.layer.getPrimaryCache().release();
		}
		this.layer = null;
	}
}
