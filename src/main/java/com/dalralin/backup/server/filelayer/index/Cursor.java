package com.dalralin.backup.server.filelayer.index;

/**
 * A position while walking the allocated blocks of a block index; it starts
 * before the first block.
 */
public class Cursor {

	/** The last block position read. */
	public long index = -1L;
}
