package com.dalralin.backup.server.fs;

import java.util.Map;

/**
 * The entries of a directory.
 */
public interface FsDirectory extends FsEntry {

	/**
	 * @return Entry name to {@link InodePointer}.
	 */
	Map getEntries();
}
