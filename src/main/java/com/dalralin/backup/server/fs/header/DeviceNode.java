package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.BlockStore;

/**
 * An ext2/3/4 block or character device node.
 */
public class DeviceNode implements BlockStore {
	protected InodeRecord inode;

	public DeviceNode(InodeRecord inode) {
		this.inode = inode;
	}
}
