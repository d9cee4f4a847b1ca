package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

/**
 * Writes the entries of a partition's block index while a backup stores its
 * blocks: it takes a free slot on an index page with room (adding a page when
 * none has room) for a block's header, then stores the address of the block's
 * data in that slot.
 */
public class ExtentHandler {

	private PartitionFileLayer layer;
	private final QuotaTracker quota;

	/**
	 * @param layer the open partition layer whose index is written
	 * @param quota charged for the index pages added
	 */
	public ExtentHandler(PartitionFileLayer layer, QuotaTracker quota) {
		this.layer = layer;
		this.quota = quota;
	}

	/**
	 * Takes a free slot for the block's header and stores the header there.
	 * 
	 * @param record set to the index page and slot taken
	 * @param info the block's header
	 */
	public void writeBlockInfo(BlockRecord record, BlockInfo info) throws FileLayerException, DirtyException {
		IndexFile index = this.layer.getIndex();
		index.openPageFile();
		ExtentFileLayer pages = index.getPageFile();
		long number = pages.peekFirst();
		if (number < 0L) {
			FreeListFile page = new FreeListFile();
			page.setCapacity(index.getPageSize());
			index.allocateBlock(page, this.quota);
			page.allocate(record, info);
			page.save();
			pages.addPage(page);
			return;
		}
		BlockCache cache = this.layer.getSecondaryCache();
		FreeListFile page = (FreeListFile) cache.acquire(index, number);
		try {
			page.allocate(record, info);
			pages.removePage(page);
		} finally {
			cache.release(page);
		}
	}

	/**
	 * Stores where the block's data lies in the slot the record points at.
	 */
	public void writeBlockAddress(BlockRecord record, BlockAddress address) throws FileLayerException, DirtyException {
		BlockCache cache = this.layer.getSecondaryCache();
		FreeListFile page = (FreeListFile) cache.acquire(this.layer.getIndex(), record.blockId);
		try {
			page.writeValue(record, address);
		} finally {
			cache.release(page);
		}
	}

	/** A reader of the index entries of the same layer. */
	public BlockWriter openWriter() {
		return new BlockWriter(this.layer);
	}

	/** Saves the index's page list; the layer itself stays open for its owner. */
	public void close() throws FileLayerException {
		if (this.layer != null && this.layer.getIndex().getPageFile() != null) {
			this.layer.getIndex().getPageFile().save();
		}
		this.layer = null;
	}
}
