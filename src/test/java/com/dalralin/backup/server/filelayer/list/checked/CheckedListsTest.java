package com.dalralin.backup.server.filelayer.list.checked;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The walk of the chosen directories of a recovery point. */
public class CheckedListsTest {

	/** A directory inode: all a walk reads of it. */
	private static Inode directoryInode() {
		return new Inode() {
			public int getMode() { return 040755; }
			public void setMode(int mode) { }
			public long getSize() { return 0L; }
			public long getModifiedTime() { return 0L; }
			public long getAccessTime() { return 0L; }
			public long getCreationTime() { return 0L; }
		};
	}

	/**
	 * A child directory met for the first time is known by its own inode
	 * number, not its parent's; a root that no state names is not chosen.
	 */
	@Test
	public void newChildDirectoryTakesItsOwnInodeNumber() throws Exception {
		final InodePointer child = () -> 7L;
		final Map entries = Collections.singletonMap("c", child);
		CheckedFileList list = new CheckedFileList(1L, 2L, "d");
		list.addDirStates(new Long[] { 5L }, new Long[0]);
		list.setDiskSafeFileReader(new FileSystemSession(null, null, null, null) {
			public FsDirectory getDirectory(Inode handle) { return () -> entries; }
			public Inode toHandle(InodePointer ptr) { return directoryInode(); }
		});
		CheckedDirectory parent = new CheckedDirectory(5L);
		parent.setInodePtr(() -> 5L);
		parent.setPath("");

		List found = list.findCheckedDirectories(parent);
		assertEquals(7L, ((CheckedDirectory) found.get(0)).getId().longValue());

		// a root with no state of its own, while none is stored for the root, has nothing chosen
		CheckedDirectory root = new CheckedDirectory(9L);
		root.setInodePtr(() -> 9L);
		root.setPath("");
		assertEquals(0, list.findCheckedDirectories(root).size());
	}
}
