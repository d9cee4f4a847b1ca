package com.dalralin.backup.server.filelayer.list;

import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a created list reads its root through its own reader: nothing written there yet is a layer error
	@Test
	public void createdListReadsRoot() throws Exception {
		BackupFile file = new BackupFile(folder.newFile(), "rw", false);
		FileList list = new FileList(file);
		list.create(1L, 2L, null);
		try {
			list.readRoot();
			fail();
		} catch (FileLayerException expected) {
		}
		file.close();
	}
}
