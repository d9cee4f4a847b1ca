package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.page.BlockSizes;
import com.dalralin.backup.server.filelayer.page.ChunkFactory;
import com.dalralin.backup.server.filelayer.page.PageStore;
import com.dalralin.backup.server.filelayer.page.RecordFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.InvalidArgumentException;

import org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the stored bytes of a backup's blocks into the last data file of a
 * partition's disk safe: each block becomes a record on a data page of the
 * smallest record size that holds it (the file's levels for compressed
 * blocks, else the stored size of a whole block), a new page of that size
 * being added to the file when the current one has no free slot, and a new
 * data file when the last one holds all the pages it may. The
 * {@link Reader} reads them back, their length being kept in the block's
 * index entry.
 */
public class BlockRecordFile {

	private static final Logger logger = Logger.getLogger(BlockRecordFile.class.getName());

	/** The type code of a block stored as a record of its own. */
	public static final int TYPE_STORED = 1;

	private final PartitionFileLayer layer;
	private final QuotaTracker quota;
	private int fileNumber;
	private PageStore store;

	/** The page taking records, by record size. */
	private final Map<Integer, RecordFileLayer> pages = new HashMap<Integer, RecordFileLayer>();

	/** The record sizes below a whole block, and a whole block's, worked out at the first block: the set's, in every data file. */
	private int[] levels;
	private int wholeSize;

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

	/** Logs the data file and the pages taking records. */
	public void logState() {
		logger.debug(this.layer + " " + this.store + " " + this.pages.values());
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
		int size = getRecordSize(length);
		RecordFileLayer page = this.pages.get(size);
		if (page == null || page.isEmpty()) {
			if (page != null) {
				page.save();
				page.close();
			}
			if (this.store.isAtMaxPages()) {
				appendDataFile();
			}
			page = ChunkFactory.getInstance().allocate(this.store, size, this.quota);
			this.pages.put(size, page);
		}
		address.fileNumber = this.fileNumber;
		address.pageNumber = page.getBlockId().getId();
		page.writeRecord(address, record, data, 0, length);
		this.stats.merge(this.fileNumber, 1L, Long::sum);
		return TYPE_STORED;
	}

	/**
	 * Closes the pages of a data file that holds as many pages as a block
	 * address can name, and goes on in a new data file of the partition.
	 */
	private void appendDataFile() throws FileLayerException {
		closePages();
		this.store.save();
		try {
			this.store = this.layer.appendEntry(this.store.getBlockSize(), true, this.quota);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(e);
		}
		this.fileNumber = this.layer.getEntries().size() - 1;
	}

	private void closePages() throws FileLayerException {
		for (RecordFileLayer page : this.pages.values()) {
			page.save();
			page.close();
		}
		this.pages.clear();
	}

	/** The smallest of the file's levels that holds the length, else the stored size of a whole block. */
	private int getRecordSize(int length) throws FileLayerException {
		if (this.levels == null) {
			try {
				this.levels = BlockSizes.getLevels(this.store.getBlockSize(), this.store.getPageSize());
				this.wholeSize = BlockSizes.getBlockRecordSize(this.store.getBlockSize(), this.store.getPageSize());
			} catch (InvalidArgumentException e) {
				throw new FileLayerException(e);
			}
		}
		for (int level : this.levels) {
			if (length <= level) {
				return level;
			}
		}
		return this.wholeSize;
	}

	/** @return the blocks written per data file */
	public Map<Integer, Long> getStats() {
		return this.stats;
	}

	/** Saves the pages taking records and the data file's page count; the layer stays open for its owner. */
	public synchronized void close() throws FileLayerException {
		closePages();
		this.store.save();
	}
}
