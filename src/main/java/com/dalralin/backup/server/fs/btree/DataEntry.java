package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FsException;

/**
 * A ReiserFS direct item: bytes of a file (its tail) held in the leaf.
 */
public class DataEntry extends Entry {

	public DataEntry(byte[] b, int start, IndexNode node, ItemHeader ref) throws FsException {
		super(b, start, node, ref);
	}
}
