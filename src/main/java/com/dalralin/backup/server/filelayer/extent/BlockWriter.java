package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.ReadCounter;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;


/**
 * Looks up the entries of a partition's block index: for a {@link BlockRecord}
 * (index page and slot) it reads the block's header, with the length of its
 * stored bytes, and the address of its data from the index page, taken
 * through the layer's page cache.
 */
public class BlockWriter extends ReadCounter {

	private PartitionFileLayer layer;

	/**
	 * @param layer the open partition layer whose index is read
	 */
	public BlockWriter(PartitionFileLayer layer) {
		this.layer = layer;
	}

	/**
	 * Reads the index entry the record points at.
	 * 
	 * @param record the index page and slot
	 * @param info filled with the block's header
	 * @param address filled with where the block's data lies
	 * @return the header's chained flag, as the index page gives it
	 * @throws CorruptBlockException if the stored header fails its checksum
	 */
	public boolean resolve(BlockRecord record, BlockInfo info, BlockAddress address)
			throws FileLayerException, DirtyException, CorruptBlockException {
		BlockCache cache = this.layer.getSecondaryCache();
		FreeListFile page = (FreeListFile) cache.acquire(this.layer.getIndex(), record.blockId);
		try {
			boolean chained = page.readBlock(record, info, address);
			countRead(address.fileNumber);
			return chained;
		} finally {
			cache.release(page);
		}
	}

	/** Lets go of the layer; the layer itself stays open for its owner. */
	public void close() {
		this.layer = null;
	}
}
