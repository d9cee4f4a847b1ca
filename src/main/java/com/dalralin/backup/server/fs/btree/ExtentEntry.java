package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FsException;

/**
 * A ReiserFS indirect item: block pointers of a file's body, 0 for a hole.
 */
public class ExtentEntry extends Entry {
	protected long[] blocks;

	public ExtentEntry(byte[] b, int start, IndexNode node, ItemHeader ref) throws FsException {
		super(b, start, node, ref);
		this.blocks = new long[ref.getItemLength() / 4];
		for (int i = 0; i < this.blocks.length; i++) {
			this.blocks[i] = node.header.getMetadata().readUnsignedInt(b, getStart() + i * 4);
		}
	}

	/**
	 * @return The number of block pointers.
	 */
	public int getRunCount() {
		return this.blocks.length;
	}

	public long getBlock(int i) {
		return this.blocks[i];
	}
}
