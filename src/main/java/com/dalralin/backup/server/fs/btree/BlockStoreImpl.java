package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.BlockStore;

/**
 * A ReiserFS block or character device node.
 */
public class BlockStoreImpl implements BlockStore {
	protected InodeEntry inode;

	public BlockStoreImpl(InodeEntry inode) {
		this.inode = inode;
	}
}
