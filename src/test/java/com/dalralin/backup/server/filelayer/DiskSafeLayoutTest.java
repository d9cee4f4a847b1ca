package com.dalralin.backup.server.filelayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.extent.BlockInfo;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.page.BlockLocator;
import com.dalralin.backup.server.filelayer.page.BlockSizes;

import java.util.Map;

import org.junit.Test;

/**
 * The disk safe's layout rules that need no database: index block headers,
 * the links of data page slots and the data page's size classes.
 */
public class DiskSafeLayoutTest {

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

	/** Every record size of a data file fits a page: its records and their links. */
	@Test
	public void everySizeClassFitsAPage() throws Exception {
		int blockSize = BlockSizes.getSizes(0, 1)[0];
		int pageLength = BlockSizes.getPageLength(blockSize, 1);
		Map<Integer, Integer> counts = BlockSizes.createIndexMap(blockSize, 1);
		int[] levels = BlockSizes.getLevels(blockSize, 1);
		assertEquals(levels.length + 1, counts.size());
		assertEquals(BlockSizes.ENTRIES_PER_PAGE, counts.get(blockSize).intValue());
		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			int n = e.getValue().intValue();
			assertTrue(e.toString(), 22 + n * BlockLocator.SIZE + n * e.getKey().intValue() <= pageLength);
		}
	}
}
