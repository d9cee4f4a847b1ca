package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.InodePointer;

/**
 * The key of a ReiserFS object, naming its stat data; the inode number is
 * directory id and object id joined.
 */
public class FileKey extends Key implements InodePointer {

	@Override
	public long getInodeNumber() {
		return (this.high << 32) | this.low;
	}
}
