package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * A block allocation bitmap: walks the blocks whose bit is set.
 */
public abstract class AllocationMap implements BlockIterator {

	public abstract boolean isAllocated(long block) throws IOException;

	/**
	 * @return The block after this one, or -1 past the last.
	 */
	public abstract long nextIndex(long block) throws IOException;

	/**
	 * @return The number of blocks.
	 */
	public abstract long length() throws IOException;

	@Override
	public long nextBlock(long block) throws IOException {
		long index = block < 0 ? (length() > 0 ? 0 : -1) : nextIndex(block);
		while (index != -1) {
			if (isAllocated(index)) {
				return index;
			}
			index = nextIndex(index);
		}
		return -1;
	}
}
