package com.dalralin.backup.server.filelayer.extent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.filelayer.Block2;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.util.BitArray;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexPagesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the used-slot scan marks only the slots handed out and not freed since
	@Test
	public void scanMarksOnlyAllocatedSlots() throws Exception {
		IndexFile index = new IndexFile(null);
		index.create(folder.newFile(), null);
		FreeListFile page = new FreeListFile();
		page.setCapacity(4);
		page.create(new Block2(null, 0L, null), index, index.getPageOffset(0L));
		for (long incremental = 5; incremental <= 6; incremental++) {
			BlockInfo header = new BlockInfo();
			header.setIncrementalId(incremental);
			page.allocate(new BlockRecord(), header);
		}
		assertEquals(1, page.findRecords(5L, new HashMap()));

		BitArray bits = new BitArray(4);
		assertEquals(1, page.scanUsed(bits));
		assertFalse(bits.get(0));
		assertTrue(bits.get(1));
		assertFalse(bits.get(2));
		assertFalse(bits.get(3));
		index.close();
	}
}
