package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.block.Node2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The content of a file mapped by an ext4 extent tree. Gaps and unwritten
 * extents read as zeros.
 */
public class ExtentDataNode implements DataNode {
	/** The magic number of an extent tree node header. */
	public static final int EXTENT_MAGIC = 0xF30A;

	protected VolumeHeader header;
	protected BlockSource storage;
	protected int blockSize;
	protected long size;
	protected List runs = new ArrayList();

	public ExtentDataNode(VolumeHeader header, long size, BlockSource storage) {
		this.header = header;
		this.storage = storage;
		this.blockSize = (int) header.getBlockSize();
		this.size = size;
	}

	/**
	 * Reads the extent tree whose root node is held in i_block.
	 */
	public void setRoot(byte[] root) throws FsException, IOException {
		TreeMap extents = new TreeMap();
		readNode(root, 0, extents, 5);
		long position = 0;
		for (Object value : extents.values()) {
			long[] extent = (long[]) value;
			long start = extent[0] * this.blockSize;
			if (start >= this.size) {
				break;
			}
			if (start > position) {
				IndirectDataNode.addRun(this.runs, -1, start - position, this.blockSize);
				position = start;
			} else if (start < position) {
				throw new FsException("");
			}
			long bytes = Math.min(extent[2] * this.blockSize, this.size - position);
			IndirectDataNode.addRun(this.runs, extent[3] != 0 ? -1 : extent[1], bytes, this.blockSize);
			position += bytes;
		}
		if (position < this.size) {
			IndirectDataNode.addRun(this.runs, -1, this.size - position, this.blockSize);
		}
	}

	/**
	 * Collects the leaf extents of a node as {logical block, physical block,
	 * length, unwritten} by logical block.
	 */
	private void readNode(byte[] data, int offset, TreeMap extents, int depthLimit)
			throws FsException, IOException {
		if (ByteCodec.readUInt16(data, offset) != EXTENT_MAGIC) {
			throw new FsException("");
		}
		int entries = ByteCodec.readUInt16(data, offset + 2);
		int depth = ByteCodec.readUInt16(data, offset + 6);
		if (depth > depthLimit || offset + 12 + entries * 12 > data.length) {
			throw new FsException("");
		}
		for (int i = 0; i < entries; i++) {
			int at = offset + 12 + i * 12;
			long logical = ByteCodec.readUInt32(data, at);
			if (depth == 0) {
				int length = ByteCodec.readUInt16(data, at + 4);
				long unwritten = 0;
				if (length > 32768) {
					length -= 32768;
					unwritten = 1;
				}
				long physical = (((long) ByteCodec.readUInt16(data, at + 6)) << 32) | ByteCodec.readUInt32(data, at + 8);
				extents.put(logical, new long[] { logical, physical, length, unwritten });
			} else {
				long child = ByteCodec.readUInt32(data, at + 4) | (((long) ByteCodec.readUInt16(data, at + 8)) << 32);
				readNode(this.storage.readBlock(child), 0, extents, depth - 1);
			}
		}
	}

	@Override
	public Node2 getNode2() {
		return new Node2(this.storage, this.runs);
	}

	@Override
	public Node2 getSecondaryNode() {
		return null;
	}
}
