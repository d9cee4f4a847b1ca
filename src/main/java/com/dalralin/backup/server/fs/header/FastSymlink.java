package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FileEntry;

import java.nio.charset.StandardCharsets;

/**
 * A symbolic link whose target is held in the inode's block pointers.
 */
public class FastSymlink implements FileEntry {
	protected String target;

	public FastSymlink(InodeRecord inode) {
		byte[] block = inode.getBlockArray();
		this.target = new String(block, 0, (int) Math.min(block.length, inode.getSize()), StandardCharsets.UTF_8);
	}

	@Override
	public String getLinkTarget() {
		return this.target;
	}
}
