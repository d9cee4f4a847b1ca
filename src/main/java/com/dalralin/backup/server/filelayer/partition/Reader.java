package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.ReadCounter;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.page.PageStore;
import com.dalralin.backup.server.filelayer.page.RecordFileLayer;

import java.util.List;

/**
 * A reader of the blocks of a partition's disk safe files, got from
 * {@link PartitionFileLayer#newReader()}: reads the stored bytes of a block
 * from its record on a data page, taken through the layer's page cache.
 */
public class Reader extends ReadCounter {

	private final PartitionFileLayer layer;

	public Reader(PartitionFileLayer layer) {
		this.layer = layer;
	}

	/** The data bytes of a block of the partition. */
	public int getBlockSize() {
		return ((PageStore) this.layer.getEntries().get(0)).getBlockSize();
	}

	/** The compression type of the set's blocks: 1 when compressed, else 0. */
	public int getKeyLength() {
		return this.layer.getSet().isUsingCompression() ? 1 : 0;
	}

	/** The encryption type of the set's blocks: 1 when encrypted, else 0. */
	public int getFlags() {
		return this.layer.getSet().isUsingEncryption() ? 1 : 0;
	}

	/**
	 * Reads the stored bytes of a block.
	 * 
	 * @param address where the block's record lies
	 * @param record the index entry the record must belong to
	 * @param verify true to check the record belongs to the entry
	 * @param buffer filled with the stored bytes
	 * @param pos where they go in the buffer
	 * @param length how many bytes to read
	 * @return the bytes read
	 */
	public int encode(BlockAddress address, BlockRecord record, boolean verify, byte[] buffer, int pos, int length)
			throws FileLayerException, DirtyException {
		PageStore store = (PageStore) this.layer.getEntries().get(address.fileNumber);
		BlockCache cache = this.layer.getPrimaryCache();
		RecordFileLayer page = (RecordFileLayer) cache.acquire(store, address.pageNumber);
		try {
			int read = page.readRecord(address, record, verify, buffer, pos, length);
			countRead(address.fileNumber);
			return read;
		} finally {
			cache.release(page);
		}
	}

	/** Nothing stays taken between reads: each page is given back after its read. */
	public void close() {
	}
}
