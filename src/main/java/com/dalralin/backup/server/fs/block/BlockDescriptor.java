package com.dalralin.backup.server.fs.block;

/**
 * Locates bytes on a block source: {@code length} bytes starting
 * {@code offset} bytes into block {@code block} of size {@code blockSize}.
 * A negative block stands for a hole, read as zeros.
 */
public class BlockDescriptor {
	private long block;
	private int offset;
	private long length;
	private int blockSize;

	public BlockDescriptor() {
	}

	public BlockDescriptor(long block, int offset, long length, int blockSize) {
		this.block = block;
		this.offset = offset;
		this.length = length;
		this.blockSize = blockSize;
	}

	public long getBlock() {
		return this.block;
	}

	public void setBlock(long block) {
		this.block = block;
	}

	public int getOffset() {
		return this.offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public long getLength() {
		return this.length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getBlockSize() {
		return this.blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * @return The byte position of the first byte on the source.
	 */
	public long getPosition() {
		return this.block * this.blockSize + this.offset;
	}
}
