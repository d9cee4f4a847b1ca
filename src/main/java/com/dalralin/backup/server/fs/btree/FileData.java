package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.block.Node2;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a ReiserFS file: its indirect items' blocks and its direct
 * items' bytes, in order, up to the file size.
 */
public class FileData implements DataNode {
	protected long remaining;
	protected BlockSource source;
	protected List runs = new ArrayList();

	public FileData(long size, BlockSource source) {
		this.remaining = size;
		this.source = source;
	}

	public void addExtent(ExtentEntry extent) {
		int blockSize = this.source.getBlockSize();
		for (int i = 0; i < extent.getRunCount() && this.remaining > 0; i++) {
			long block = extent.getBlock(i);
			addRun(block == 0 ? -1 : block, 0, Math.min(blockSize, this.remaining), blockSize);
		}
	}

	public void addData(DataEntry data) {
		addRun(data.getNode().getBlockNumber(), data.getStart(),
				Math.min(data.getHeader().getItemLength(), this.remaining), this.source.getBlockSize());
	}

	private void addRun(long block, int offset, long bytes, int blockSize) {
		if (bytes <= 0) {
			return;
		}
		this.remaining -= bytes;
		if (offset == 0 && !this.runs.isEmpty()) {
			BlockDescriptor last = (BlockDescriptor) this.runs.get(this.runs.size() - 1);
			if (last.getOffset() == 0 && last.getLength() % blockSize == 0
					&& ((block < 0 && last.getBlock() < 0)
							|| (block >= 0 && last.getBlock() >= 0 && last.getBlock() + last.getLength() / blockSize == block))) {
				last.setLength(last.getLength() + bytes);
				return;
			}
		}
		this.runs.add(new BlockDescriptor(block, offset, bytes, blockSize));
	}

	@Override
	public Node2 getNode2() {
		return new Node2(this.source, this.runs);
	}

	@Override
	public Node2 getSecondaryNode() {
		return null;
	}
}
