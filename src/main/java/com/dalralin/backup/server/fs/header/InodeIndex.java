package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.InodePointer;

/**
 * An inode number of an ext2/3/4 file system.
 */
public class InodeIndex implements InodePointer {
	private final long index;

	public InodeIndex(long index) {
		this.index = index;
	}

	@Override
	public long getInodeNumber() {
		return this.index;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof InodeIndex) && ((InodeIndex) obj).index == this.index;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.index);
	}

	@Override
	public String toString() {
		return Long.toString(this.index);
	}
}
