package com.dalralin.backup.server.filelayer.list.checked;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A directory chosen in a {@link CheckedFileList}, known by its inode number
 * ({@link CheckedFileList#ROOT_VALUE} for the root): either all its files are
 * chosen, or those named.
 */
public class CheckedDirectory extends CheckedFile {

	private static final long serialVersionUID = 1L;

	private final Long id;
	private boolean allFilesChecked;
	private final Set<String> checkedFileNames = new HashSet<String>();

	public CheckedDirectory(long id) {
		this.id = Long.valueOf(id);
	}

	/** The directory's inode number. */
	public Long getId() {
		return id;
	}

	public boolean isAllFilesChecked() {
		return allFilesChecked;
	}

	public void setAllFilesChecked(boolean allFilesChecked) {
		this.allFilesChecked = allFilesChecked;
	}

	/** The names of the files chosen in the directory. */
	public Collection<String> getCheckedFileNames() {
		return checkedFileNames;
	}

	/** True when the named file is chosen: all files are, or it is named. */
	public boolean isFileChecked(String name) {
		return allFilesChecked || checkedFileNames.contains(name);
	}

	@Override
	public String toString() {
		return id + " " + getPath() + " " + allFilesChecked + " " + checkedFileNames;
	}
}
