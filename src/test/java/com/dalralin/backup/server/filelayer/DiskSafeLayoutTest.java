package com.dalralin.backup.server.filelayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.extent.BlockInfo;
import com.dalralin.backup.server.filelayer.extent.FreeListFile;
import com.dalralin.backup.server.filelayer.extent.IndexFile;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.page.BlockLocator;
import com.dalralin.backup.server.filelayer.page.BlockSizes;
import com.dalralin.backup.server.filelayer.page.ChunkFactory;
import com.dalralin.backup.server.filelayer.page.PageLayersTest;
import com.dalralin.backup.server.filelayer.page.PageStore;
import com.dalralin.backup.server.filelayer.page.RecordFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.BitArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The disk safe's layout rules that need no database: index block headers
 * and index pages, the links of data page slots, data pages and their size
 * classes.
 */
public class DiskSafeLayoutTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IndexFile index;
	private Block2 pageName;

	/** An index with one page, its first slot taken for block 123456 of incremental 42, 1234 bytes stored at 1/77/5. */
	private BlockRecord storeOneBlock(byte[] digest) throws Exception {
		index = new IndexFile(null);
		index.create(folder.newFile(), null);
		pageName = index.getBlock(null, 0L);
		FreeListFile page = new FreeListFile();
		page.setCapacity(index.getPageSize());
		page.create(pageName, index, index.getPageOffset(0L));
		BlockInfo info = new BlockInfo();
		info.setBlockId(123456L);
		info.setIncrementalId(42L);
		info.setChecksum(digest);
		info.setPayload(1234);
		BlockRecord record = new BlockRecord();
		page.allocate(record, info);
		page.writeValue(record, new BlockAddress(1, 77, 5));
		page.save();
		return record;
	}

	private FreeListFile openPage() throws Exception {
		FreeListFile page = new FreeListFile();
		page.setCapacity(index.getPageSize());
		page.open(index, pageName);
		return page;
	}

	/**
	 * An index page gives back, for the slot a backup took, the block's number,
	 * incremental, stored length and digest and the address of its data, as the
	 * block stream to the agent and the restore read them.
	 */
	@Test
	public void indexSlotGivesBackWhatTheBackupStored() throws Exception {
		byte[] digest = new byte[BlockInfo.DIGEST_SIZE];
		Arrays.fill(digest, (byte) 0x5A);
		BlockRecord record = storeOneBlock(digest);

		BlockInfo header = new BlockInfo();
		BlockAddress address = new BlockAddress();
		assertFalse(openPage().readBlock(record, header, address));
		assertEquals(123456L, header.getBlockId());
		assertEquals(42L, header.getIncrementalId());
		assertEquals(1234, header.getPayload());
		assertTrue(Arrays.equals(digest, header.getChecksum()));
		assertTrue(address.sameAs(new BlockAddress(1, 77, 5)));
		index.close();
	}

	/**
	 * A cleanup frees an incremental's entries on the index's last page, whose
	 * untaken slots lie past the end of the file, and collects their data's
	 * addresses.
	 */
	@Test
	public void cleanupFreesAnIncrementalsEntriesOnTheLastIndexPage() throws Exception {
		storeOneBlock(new byte[BlockInfo.DIGEST_SIZE]);
		FreeListFile page = openPage();
		int free = page.getAllocatedCount();

		Map<Object, Object> freed = new HashMap<Object, Object>();
		assertEquals(1, page.findRecords(42L, freed));
		assertTrue(((BlockAddress) freed.values().iterator().next()).sameAs(new BlockAddress(1, 77, 5)));
		assertEquals(free + 1, page.getAllocatedCount());
		assertEquals(0, page.findRecords(42L, freed));
		index.close();
	}

	/** The used-slot scan marks only the slots handed out and not freed since. */
	@Test
	public void scanMarksOnlyAllocatedSlots() throws Exception {
		storeOneBlock(new byte[BlockInfo.DIGEST_SIZE]);
		FreeListFile page = openPage();
		BitArray used = new BitArray(index.getPageSize());
		page.scanUsed(used);
		assertTrue(used.get(0));
		assertFalse(used.get(1));

		page.findRecords(42L, new HashMap<Object, Object>());
		page.scanUsed(used);
		assertFalse(used.get(0));
		index.close();
	}

	/**
	 * A whole encrypted block, its cipher padding included, is stored as a
	 * record on a page of a data file made for its size and read back from
	 * the page opened anew.
	 */
	@Test
	public void wholeEncryptedBlockIsStoredOnADataPage() throws Exception {
		Set set = new Set(-1L) {
		};
		set.setCompressionType(1);
		set.setEncryptionType(1);
		PageStore store = PageLayersTest.newDataFile(set, folder.newFile());
		int whole = BlockSizes.getSizes(0, 1)[0];
		byte[] data = new byte[whole];
		new Random(1).nextBytes(data);
		BlockRecord record = new BlockRecord(3, 9);
		RecordFileLayer page = ChunkFactory.getInstance().allocate(store, whole, null);
		BlockAddress address = new BlockAddress();
		address.fileNumber = 0;
		address.pageNumber = page.getBlockId().getId();
		page.writeRecord(address, record, data, 0, whole);
		page.save();

		RecordFileLayer read = (RecordFileLayer) ChunkFactory.getInstance().open(null, store, address.pageNumber);
		byte[] back = new byte[whole];
		read.readRecord(address, record, true, back, 0, whole);
		assertTrue(Arrays.equals(data, back));
		store.close();
	}

	/** A block header read back intact passes; one with a flag no header is written with fails its check. */
	@Test
	public void corruptedBlockHeaderFailsChecksum() {
		BlockInfo info = new BlockInfo();
		info.setIncrementalId(42L);
		byte[] stored = new byte[BlockInfo.SIZE];
		info.writeTo(stored);

		BlockInfo read = new BlockInfo();
		read.readFrom(stored);
		assertFalse(read.hasBadChecksum());
		assertEquals(42L, read.getIncrementalId());
		assertTrue(read.isClear());

		stored[0] |= 0x40;
		read.readFrom(stored);
		assertTrue(read.hasBadChecksum());
	}

	/** A free slot's header carries the chain to the next free slot. */
	@Test
	public void freeSlotHeaderKeepsChain() {
		BlockInfo info = new BlockInfo();
		info.setUsed(true);
		info.setNext(7);
		byte[] stored = new byte[BlockInfo.SIZE];
		info.writeTo(stored);

		BlockInfo read = new BlockInfo();
		read.readFrom(stored);
		assertTrue(read.isUsed());
		assertFalse(read.isClear());
		assertEquals(7, read.nextIndex());
	}

	/** A data page slot's link names the index record pointing at it, and whether it holds a record. */
	@Test
	public void slotLinkRoundTrip() {
		BlockLocator link = new BlockLocator();
		assertFalse(link.isPlaced());
		link.record = new BlockRecord(300000L, 513);
		link.clearPlaced();
		byte[] bytes = new byte[2 + BlockLocator.SIZE];
		link.writeTo(bytes, 2);

		BlockLocator read = new BlockLocator();
		read.readFrom(bytes, 2);
		assertTrue(read.isPlaced());
		assertTrue(read.record.matches(new BlockRecord(300000L, 513)));
	}

	/**
	 * Every record size of an encrypted data file fits a page: its records and
	 * their links; a whole encrypted block, with its cipher padding, has one.
	 */
	@Test
	public void everySizeClassFitsAPage() throws Exception {
		int blockSize = BlockSizes.BLOCK_SIZE;
		int pageLength = BlockSizes.getPageLength(blockSize, 1);
		Map<Integer, Integer> counts = BlockSizes.createIndexMap(blockSize, 1);
		int[] levels = BlockSizes.getLevels(blockSize, 1);
		assertEquals(levels.length + 1, counts.size());
		assertEquals(BlockSizes.ENTRIES_PER_PAGE, counts.get(BlockSizes.getSizes(0, 1)[0]).intValue());
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			int n = e.getValue().intValue();
			assertTrue(e.toString(), 22 + n * BlockLocator.SIZE + n * e.getKey().intValue() <= pageLength);
		}
	}
}
