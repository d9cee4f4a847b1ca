package com.dalralin.backup.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.nat.VolumeNotFoundException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The disk volume figures DiskUtil reads through NativeDisk.
 */
public class DiskUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void volumeOfAPathHasItsSizes() throws Exception {
		File dir = folder.getRoot();
		NativeDiskInfo info = DiskUtil.getNativeDiskInfo(dir.getPath());
		assertTrue(info.getCapacityBytes() > 0);
		assertEquals(info.getCapacityBytes() - info.getFreeBytes(), info.getUsageBytes());
		assertEquals(dir.getUsableSpace(), info.getFreeBytes(), 64L * 1024 * 1024);
		try {
			DiskUtil.getNativeDiskInfo(new File(dir, "missing").getPath());
			fail();
		} catch (VolumeNotFoundException expected) {
		}
	}
}
