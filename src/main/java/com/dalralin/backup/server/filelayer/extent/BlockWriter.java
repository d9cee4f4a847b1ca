package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.Reader;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the entries of a partition's block index: for a {@link BlockRecord}
 * (index page and slot) it reads the block's header and the address of its
 * data from the index page, taken through the layer's page cache, and the
 * stored length of the block's record.
 */
public class BlockWriter {

	private PartitionFileLayer layer;
	private Reader reader;

	/** The entries read. */
	private long count;

	/** Entries read per data file, while stats are enabled. */
	private Map<Integer, Long> stats;

	/**
	 * @param layer the open partition layer whose index is read
	 */
	public BlockWriter(PartitionFileLayer layer) {
		this.layer = layer;
		this.reader = layer.newReader();
	}

	/**
	 * Reads the index entry the record points at.
	 * 
	 * @param record the index page and slot
	 * @param info filled with the block's header and its stored length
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
			this.count++;
			if (this.stats != null) {
				this.stats.merge(address.fileNumber, 1L, Long::sum);
			}
			info.setPayload(this.reader.getRecordSize(address.fileNumber));
			return chained;
		} finally {
			cache.release(page);
		}
	}

	/** Starts counting the entries read per data file. */
	public void enableStats() {
		this.stats = new HashMap<Integer, Long>();
	}

	/** @return the entries read per data file, or null when stats are off */
	public Map<Integer, Long> getStats() {
		return this.stats;
	}

	/** @return the entries read */
	public long getCount() {
		return this.count;
	}

	/** Lets go of the layer; the layer itself stays open for its owner. */
	public void close() {
		this.layer = null;
		this.reader = null;
	}
}
