package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a revision of a block store, block after block, as a stream;
 * a block no revision holds reads as zeros the size of the blocks read.
 * As a {@link BlockSource} it reads the revision in blocks of any size.
 */
public class BlockStoreStream extends InputStream implements BlockSource {

	private final BlockStoreReader reader;
	private long blockNumber;
	private byte[] block;
	private int position;
	private int blockSize;

	private int readSize = 512;

	public BlockStoreStream(BlockStoreReader reader) {
		this.reader = reader;
	}

	@Override
	public int getBlockSize() {
		return readSize;
	}

	@Override
	public void setBlockSize(int blockSize) {
		this.readSize = blockSize;
	}

	/** The size of the store's blocks: that of the first block it holds. */
	private int storeBlockSize() throws IOException {
		for (long i = 0; blockSize == 0 && i < reader.getBlockCount(); i++) {
			byte[] b = readStoreBlock(i);
			if (b != null) {
				blockSize = b.length;
			}
		}
		return blockSize;
	}

	private byte[] readStoreBlock(long number) throws IOException {
		try {
			return reader.readBlock(number);
		} catch (BlockStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public byte[] readBlock(long number) throws IOException {
		byte[] result = new byte[readSize];
		int size = storeBlockSize();
		if (size == 0) {
			return result;
		}
		long at = number * readSize;
		int done = 0;
		while (done < readSize) {
			long storeBlock = (at + done) / size;
			int within = (int) ((at + done) % size);
			int n = Math.min(readSize - done, size - within);
			byte[] b = storeBlock < reader.getBlockCount() ? readStoreBlock(storeBlock) : null;
			if (b != null) {
				System.arraycopy(b, within, result, done, n);
			}
			done += n;
		}
		return result;
	}

	/** Reads the next block; false at the end of the revision. */
	private boolean nextBlock() throws IOException {
		while (block == null || position >= block.length) {
			if (blockNumber >= reader.getBlockCount()) {
				return false;
			}
			try {
				block = reader.readBlock(blockNumber++);
			} catch (BlockStoreException e) {
				throw new IOException(e);
			}
			if (block == null) {
				block = new byte[blockSize];
			} else {
				blockSize = block.length;
			}
			position = 0;
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!nextBlock()) {
			return -1;
		}
		return block[position++] & 0xFF;
	}

	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (!nextBlock()) {
			return -1;
		}
		int n = Math.min(length, block.length - position);
		System.arraycopy(block, position, bytes, offset, n);
		position += n;
		return n;
	}

	@Override
	public void close() {
		reader.close();
	}
}
