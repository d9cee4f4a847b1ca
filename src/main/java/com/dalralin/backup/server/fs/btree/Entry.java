package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FsException;

/**
 * An item of a ReiserFS leaf.
 */
public class Entry {
	protected ItemHeader header;
	protected IndexNode node;
	protected int start;

	/**
	 * @param b The leaf block.
	 * @param start The position of the block in b.
	 * @param node The leaf.
	 * @param ref The item's header.
	 */
	public Entry(byte[] b, int start, IndexNode node, ItemHeader ref) throws FsException {
		this.header = ref;
		this.node = node;
		this.start = start + ref.getLocation();
		if (this.start + ref.getItemLength() > b.length) {
			throw new FsException("");
		}
	}

	public ItemHeader getHeader() {
		return this.header;
	}

	public IndexNode getNode() {
		return this.node;
	}

	/**
	 * @return The position of the item body in the block.
	 */
	public int getStart() {
		return this.start;
	}
}
