package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FsException;

/**
 * A node of the ReiserFS tree. Its block head (24 bytes) holds the level
 * (1 for leaves), the item count and the free space.
 */
public class Node {
	protected FileHeader header;
	protected int blockNumber;
	protected Node parent;
	protected int level;
	protected int entryCount;
	protected int freeSpace;

	public Node(FileHeader tree, int blockNumber) {
		this.header = tree;
		this.blockNumber = blockNumber;
	}

	/**
	 * Reads a node: a leaf ({@link IndexNode}) or an {@link InternalNode}.
	 */
	public static Node parse(FileHeader tree, int block, byte[] data, int offset) throws FsException {
		int level = tree.getMetadata().readUnsignedShort(data, offset);
		Node node;
		if (level == 1) {
			node = new IndexNode(tree, block);
		} else if (level > 1) {
			node = new InternalNode(tree, block);
		} else {
			throw new FsException("");
		}
		node.load(data, offset);
		return node;
	}

	public void load(byte[] image, int start) throws FsException {
		this.level = this.header.getMetadata().readUnsignedShort(image, start);
		this.entryCount = this.header.getMetadata().readUnsignedShort(image, start + 2);
		this.freeSpace = this.header.getMetadata().readUnsignedShort(image, start + 4);
		if (start + getHeaderSize() + this.entryCount * 24 > image.length) {
			throw new FsException("");
		}
	}

	public int getHeaderSize() {
		return 24;
	}

	/**
	 * @return The offset of the entries that follow a header of the given size.
	 */
	protected int entryOffset(int headerSize, int entrySize) {
		return headerSize;
	}

	public int getBlockNumber() {
		return this.blockNumber;
	}

	public Node getParent() {
		return this.parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public int getLevel() {
		return this.level;
	}

	public int getEntryCount() {
		return this.entryCount;
	}
}
