package com.dalralin.backup.server.fs;

/**
 * Names an inode of a file system; the values of directory entry maps.
 */
public interface InodePointer {

	/**
	 * @return The inode number this pointer names.
	 */
	long getInodeNumber();
}
