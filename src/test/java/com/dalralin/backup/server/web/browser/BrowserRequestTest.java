package com.dalralin.backup.server.web.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The node ids of the file browser carry a location of a recovery point to the
 * grid (FileGridBuilder), the checked file list (CheckedFileListTaskUtil) and
 * the restore form (RestoreTaskUtil).
 */
public class BrowserRequestTest {

	@Test
	public void nodeIdCarriesTheLocation() {
		BrowserRequest made = new BrowserRequest();
		made.init(7L, "2024-03-05", "/dev/disk;1", 12L, 34L, 56L);
		BrowserRequest read = BrowserRequest.parse(made.toLink());
		assertEquals(7L, read.getSetID());
		assertEquals("2024-03-05", read.getDate());
		assertEquals("/dev/disk;1", read.getFromDevice());
		assertEquals(12L, read.getIncrementalId());
		assertEquals(34L, read.getDirectoryId());
		assertEquals(56L, read.getPointerValue());
		// a checked file is named by its node id or by its inode pointer itself
		assertEquals(Long.valueOf(56L), BrowserRequest.parseId(made.toLink()));
		assertEquals(Long.valueOf(99L), BrowserRequest.parseId("99"));
	}

	@Test
	public void notANodeIdFailsWhenItsFieldsAreRead() {
		// the restore form turns this failure of the getters into an error of the request
		BrowserRequest read = BrowserRequest.parse("not;a;node;id");
		try {
			read.getIncrementalId();
			fail("a location was read from what is none");
		} catch (NumberFormatException expected) {
		}
		// a device field that no node id carries fails the same way, as RestoreTaskUtil catches it
		try {
			BrowserRequest.parse("1;;%zz;2;-1;-1").getFromDevice();
			fail("a device was read from what is none");
		} catch (NumberFormatException expected) {
		}
	}
}
