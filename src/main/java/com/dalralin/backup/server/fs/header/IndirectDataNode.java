package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.block.Node2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a file mapped by direct and (double, triple) indirect block
 * pointers. A pointer of 0 is a hole.
 */
public class IndirectDataNode implements DataNode {
	protected VolumeHeader header;
	protected BlockSource storage;
	protected int blockSize;
	protected long remaining;
	protected List runs = new ArrayList();

	public IndirectDataNode(VolumeHeader header, long size, BlockSource storage) {
		this.header = header;
		this.storage = storage;
		this.blockSize = (int) header.getBlockSize();
		this.remaining = size;
	}

	/**
	 * @return The bytes of the file not yet mapped.
	 */
	public long getRemaining() {
		return this.remaining;
	}

	/**
	 * Maps the next block of the file.
	 */
	public void addBlock(long block) {
		long bytes = Math.min(this.blockSize, this.remaining);
		if (bytes <= 0) {
			return;
		}
		addRun(this.runs, block == 0 ? -1 : block, bytes, this.blockSize);
		this.remaining -= bytes;
	}

	/**
	 * Maps the blocks an indirect block points to.
	 *
	 * @param block The indirect block.
	 * @param level 1 for an indirect block, 2 for double, 3 for triple.
	 */
	public void addIndirectBlock(long block, int level) throws IOException {
		int perBlock = this.blockSize / 4;
		if (block == 0) {
			long holes = 1;
			for (int i = 0; i < level; i++) {
				holes *= perBlock;
			}
			for (long i = 0; i < holes && this.remaining > 0; i++) {
				addBlock(0);
			}
			return;
		}
		byte[] data = this.storage.readBlock(block);
		for (int i = 0; i < perBlock && this.remaining > 0; i++) {
			long pointer = ByteCodec.readUInt32(data, i * 4);
			if (level == 1) {
				addBlock(pointer);
			} else {
				addIndirectBlock(pointer, level - 1);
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

	/**
	 * Appends a run of bytes starting at a block (-1 for a hole), joining it
	 * to the last run where the two are contiguous.
	 */
	static void addRun(List runs, long block, long bytes, int blockSize) {
		if (!runs.isEmpty()) {
			BlockDescriptor last = (BlockDescriptor) runs.get(runs.size() - 1);
			if (last.getLength() % blockSize == 0 && ((block < 0 && last.getBlock() < 0)
					|| (block >= 0 && last.getBlock() >= 0 && last.getBlock() + last.getLength() / blockSize == block))) {
				last.setLength(last.getLength() + bytes);
				return;
			}
		}
		runs.add(new BlockDescriptor(block, 0, bytes, blockSize));
	}
}
