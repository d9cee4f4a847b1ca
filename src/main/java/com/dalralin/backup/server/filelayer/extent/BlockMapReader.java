package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;

import java.util.Map;

/**
 * Walks the pages of a partition's block index for a cleanup: on each page it
 * frees the entries an incremental owns and collects their headers with the
 * addresses of their data.
 */
public class BlockMapReader {

	private PartitionFileLayer layer;

	/**
	 * @param layer the open partition layer whose index is read
	 */
	public BlockMapReader(PartitionFileLayer layer) throws FileLayerException, DirtyException {
		this.layer = layer;
		layer.getIndex().openPageFile();
	}

	/** The index walked; one record per index page. */
	public IndexFile getTable() {
		return this.layer.getIndex();
	}

	/** How many entries one index page holds. */
	public int getCapacityHint() {
		return this.layer.getIndex().getPageSize();
	}

	/**
	 * Frees the entries of the given index page that the incremental owns.
	 * 
	 * @param recordNum the index page
	 * @param incrementalId the incremental whose entries go
	 * @param blockMap filled with each freed header and its data's address
	 * @return how many entries were freed
	 */
	public int collectBlocks(long recordNum, long incrementalId, Map blockMap) throws FileLayerException, DirtyException {
		IndexFile index = this.layer.getIndex();
		BlockCache cache = this.layer.getSecondaryCache();
		FreeListFile page = (FreeListFile) cache.acquire(index, recordNum);
		try {
			int freed = page.findRecords(incrementalId, blockMap);
			if (freed > 0) {
				index.getPageFile().removePage(page);
			}
			return freed;
		} finally {
			cache.release(page);
		}
	}

	/** Saves the index pages changed and the index's page list. */
	public void close() throws FileLayerException {
		if (this.layer != null) {
			this.layer.getSecondaryCache().release();
			if (this.layer.getIndex().getPageFile() != null) {
				this.layer.getIndex().getPageFile().save();
			}
		}
		this.layer = null;
	}
}
