package com.dalralin.backup.server.fs.header;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the inode numbers of an ext2/3/4 file system, from 1 to its inode
 * count.
 */
public class InodeIterator implements Iterator {
	private final long count;
	private long next = 1;

	public InodeIterator(VolumeHeader header) {
		this.count = header.getAt0();
	}

	@Override
	public boolean hasNext() {
		return this.next <= this.count;
	}

	@Override
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new InodeIndex(this.next++);
	}
}
