package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.InodePointer;

/**
 * An NTFS file reference: the number of a record of the master file table.
 */
public class BlockRef implements InodePointer {
	private final long record;

	public BlockRef(long record) {
		this.record = record;
	}

	@Override
	public long getInodeNumber() {
		return this.record;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof BlockRef) && ((BlockRef) obj).record == this.record;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.record);
	}

	@Override
	public String toString() {
		return Long.toString(this.record);
	}
}
