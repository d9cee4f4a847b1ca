package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.page.ChunkFactory;
import com.dalralin.backup.server.filelayer.page.PageStore;
import com.dalralin.backup.server.filelayer.page.RecordFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the stored bytes of a backup's blocks into the last data file of a
 * partition's disk safe: each block becomes a record on a data page, a new
 * page being added to the file when the current one has no free slot. The
 * {@link Reader} reads them back.
 */
public class BlockRecordFile {

	private static final Logger logger = Logger.getLogger(BlockRecordFile.class.getName());

	/** The type code of a block stored as a record of its own. */
	public static final int TYPE_STORED = 1;

	private final PartitionFileLayer layer;
	private final QuotaTracker quota;
	private final int fileNumber;
	private final PageStore store;

	/** The page taking records; null until the first block. */
	private RecordFileLayer page;

	/** Blocks written per data file. */
	private final Map<Integer, Long> stats = new HashMap<Integer, Long>();

	/**
	 * @param layer the open partition layer whose data file is written
	 * @param quota charged for the pages added
	 */
	public BlockRecordFile(PartitionFileLayer layer, QuotaTracker quota) {
		this.layer = layer;
		this.quota = quota;
		List entries = layer.getEntries();
		this.fileNumber = entries.size() - 1;
		this.store = (PageStore) entries.get(this.fileNumber);
	}

	/** The data file written to; its block size is the partition's. */
	public PageStore getHeader() {
		return this.store;
	}

	/** Logs the data file and the page taking records. */
	public void logState() {
		logger.debug(this.layer + " " + this.store + " " + this.page);
	}

	/**
	 * Stores a block's bytes as a record on a data page.
	 * 
	 * @param address set to where the record lies
	 * @param record the index entry the record belongs to
	 * @param data the block's stored bytes
	 * @param length how many of them
	 * @param checksum the digest of the block's data; the index entry's header keeps it
	 * @return the type code of the stored block: {@link #TYPE_STORED}
	 */
	public synchronized int writeBlock(BlockAddress address, BlockRecord record, byte[] data, int length, byte[] checksum)
			throws FileLayerException {
		if (this.page == null || this.page.isEmpty()) {
			if (this.page != null) {
				this.page.save();
			}
			this.page = ChunkFactory.getInstance().allocate(this.store, this.quota);
		}
		address.fileNumber = this.fileNumber;
		address.pageNumber = this.page.getBlockId().getId();
		this.page.writeRecord(address, record, data, 0, length);
		this.stats.merge(this.fileNumber, 1L, Long::sum);
		return TYPE_STORED;
	}

	/** @return the blocks written per data file */
	public Map<Integer, Long> getStats() {
		return this.stats;
	}

	/** Saves the page taking records and the data file's page count; the layer stays open for its owner. */
	public synchronized void close() throws FileLayerException {
		if (this.page != null) {
			this.page.save();
			this.page.close();
			this.page = null;
		}
		this.store.save();
	}
}
