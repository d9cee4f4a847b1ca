package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a data file of a backup (such as a database dump) in blocks: a
 * header block naming the set, incremental and device type, then the data,
 * appended in whole blocks. The bytes that make the file longer are counted
 * on the quota tracker.
 */
public class BlockFileWriter {

	/** The size of a block of the file. */
	public static final int BLOCK_SIZE = 4096;

	private final BackupFile file;
	private boolean open;
	/** The first block of the data. */
	private long startBlock;
	/** The block after the last block written. */
	private long endBlock;

	public BlockFileWriter(BackupFile file) {
		this.file = file;
	}

	/**
	 * Writes the header block; the data starts in the next block.
	 */
	public void open(long setId, long incrementalId, int deviceType, QuotaTracker quota) throws FileLayerException {
		ByteBuffer header = ByteBuffer.allocate(BLOCK_SIZE);
		header.putLong(setId);
		header.putLong(incrementalId);
		header.putInt(deviceType);
		header.clear();
		write(header, 0L, quota);
		this.startBlock = 1L;
		this.endBlock = 1L;
		this.open = true;
	}

	/**
	 * Appends the buffer's bytes after the blocks written, padded to a whole
	 * block.
	 */
	public void write(FixedBuffer data, QuotaTracker quota) throws FileLayerException {
		if (!this.open) {
			throw new FileLayerException("block file not open: " + this.file.getFile());
		}
		byte[] bytes = data.getBuffer();
		long blocks = (bytes.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
		ByteBuffer buffer = ByteBuffer.allocate((int) (blocks * BLOCK_SIZE));
		buffer.put(bytes);
		buffer.clear();
		write(buffer, this.endBlock * BLOCK_SIZE, quota);
		this.endBlock += blocks;
	}

	public long getStartBlock() {
		return this.startBlock;
	}

	public long getEndBlock() {
		return this.endBlock;
	}

	/** Writes the file's data out; the file stays open for its owner. */
	public void close() throws FileLayerException {
		if (!this.open) {
			return;
		}
		this.open = false;
		try {
			this.file.flush();
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(this.file.getFile()), e);
		}
	}

	private void write(ByteBuffer buffer, long position, QuotaTracker quota) throws FileLayerException {
		try {
			long before = this.file.length();
			this.file.write(buffer, position);
			long after = this.file.length();
			if (quota != null && after > before) {
				quota.writeUsed(after - before);
			}
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(this.file.getFile()), e);
		}
	}
}
