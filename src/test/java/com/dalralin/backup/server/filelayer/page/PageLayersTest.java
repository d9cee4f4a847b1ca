package com.dalralin.backup.server.filelayer.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.context.LayerContext;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.BitArray;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data file's pages and the slots they hold. */
public class PageLayersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A data file of the set in the given file, its pages in the smallest size class. */
	public static PageStore newDataFile(final Set set, File file) throws Exception {
		PageStore store = new PageStore(new LayerContext() {
			public PartitionKey getKey() { return null; }
			public Set getSet() { return set; }
			public Partition getPartition() { return null; }
			public BlockCache getPrimaryCache() { return null; }
			public BlockCache getSecondaryCache() { return null; }
		});
		store.initialize(1L, new OMDataFile(0, null, null, null), file, 1, 1, null, BlockSizes.BLOCK_SIZE, false, null);
		return store;
	}

	/** Only the unused and freed slots of a page are reported free, never one holding a record; a page holding one is in use. */
	@Test
	public void markFreePagesLeavesLiveSlotsOut() throws Exception {
		PageStore store = newDataFile(new Set(-1L) {
		}, folder.newFile());
		int size = BlockSizes.getSizes(0, 1)[0];
		RecordFileLayer page = ChunkFactory.getInstance().allocate(store, size, null);
		BlockAddress address = new BlockAddress();
		address.pageNumber = page.getBlockId().getId();
		page.writeRecord(address, new BlockRecord(3, 9), new byte[size], 0, size);

		BitArray free = new BitArray(page.getPageCount());
		page.markFreePages(free);
		assertFalse(free.get(address.slot));
		assertTrue(free.get(address.slot + 1));
		assertEquals(page.getBlockId().getId(), store.findLastUsedPage());
		store.close();
	}
}
