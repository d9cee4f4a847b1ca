package com.dalralin.backup.server.fs.block;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The content of a file: the runs ({@link BlockDescriptor}s) of a block
 * source read one after another, or bytes held in memory.
 */
public class Node2 extends InputStream implements Source {
	protected BlockSource device;
	protected List runs;
	protected byte[] data;
	protected long length;
	protected long position;
	private int runIndex;
	private long runStart;

	/**
	 * @param device The block source.
	 * @param runs The {@link BlockDescriptor}s of the content, in order.
	 */
	public Node2(BlockSource device, List runs) {
		this.device = device;
		this.runs = runs;
		for (Iterator i = runs.iterator(); i.hasNext();) {
			this.length += ((BlockDescriptor) i.next()).getLength();
		}
	}

	/**
	 * @param data The content.
	 */
	public Node2(byte[] data) {
		this.data = data;
		this.runs = new ArrayList();
		this.length = data.length;
	}

	/**
	 * @return The runs of the content.
	 */
	public Iterator entryIterator() {
		return this.runs.iterator();
	}

	@Override
	public long getLength() {
		return this.length;
	}

	@Override
	public long getPosition() {
		return this.position;
	}

	@Override
	public void seek(long position) {
		this.position = position;
	}

	@Override
	public long skip(long count) {
		long n = Math.max(0L, Math.min(count, this.length - this.position));
		this.position += n;
		return n;
	}

	@Override
	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, this.length - this.position));
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (count == 0) {
			return 0;
		}
		if (this.position >= this.length) {
			return -1;
		}
		count = (int) Math.min(count, this.length - this.position);
		if (this.data != null) {
			System.arraycopy(this.data, (int) this.position, buffer, offset, count);
			this.position += count;
			return count;
		}
		if (this.position < this.runStart) {
			this.runIndex = 0;
			this.runStart = 0;
		}
		int done = 0;
		while (done < count && this.runIndex < this.runs.size()) {
			BlockDescriptor run = (BlockDescriptor) this.runs.get(this.runIndex);
			long end = this.runStart + run.getLength();
			if (this.position < end) {
				int n = (int) Math.min(count - done, end - this.position);
				readRun(run, this.position - this.runStart, buffer, offset + done, n);
				done += n;
				this.position += n;
			} else {
				this.runIndex++;
				this.runStart = end;
			}
		}
		return done;
	}

	private void readRun(BlockDescriptor run, long into, byte[] buffer, int offset, int count)
			throws IOException {
		if (run.getBlock() < 0) {
			java.util.Arrays.fill(buffer, offset, offset + count, (byte) 0);
			return;
		}
		int size = this.device.getBlockSize();
		long runBlockSize = run.getBlockSize() > 0 ? run.getBlockSize() : size;
		long at = run.getBlock() * runBlockSize + run.getOffset() + into;
		while (count > 0) {
			byte[] block = this.device.readBlock(at / size);
			int within = (int) (at % size);
			int n = Math.min(count, size - within);
			System.arraycopy(block, within, buffer, offset, n);
			at += n;
			offset += n;
			count -= n;
		}
	}
}
