package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.part.PartFileLayer;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.Digest;
import com.dalralin.util.ServerException;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A task of the FL test tool, working on one FL file.
 * <p>
 * An FL file is a part file ({@link PartFileLayer}) holding one record per
 * block of the source file. Its header keeps the block size as the data
 * offset, the record data size as the buffer size and the block count as the
 * maximum size. A record's pointer is the block's number; its data holds the
 * stored length (4 bytes), the flags (1 byte: {@link #FLAG_COMPRESSED},
 * {@link #FLAG_ENCRYPTED}), the checksum of the stored bytes, then the stored
 * bytes.
 */
public abstract class TestTask {

	/** Offset of the stored length in a record's data. */
	protected static final int LENGTH_OFFSET = 0;
	/** Offset of the flags in a record's data. */
	protected static final int FLAGS_OFFSET = 4;
	/** Offset of the checksum in a record's data. */
	protected static final int CHECKSUM_OFFSET = 5;
	/** Flag: the stored bytes are compressed. */
	protected static final int FLAG_COMPRESSED = 1;
	/** Flag: the stored bytes are encrypted. */
	protected static final int FLAG_ENCRYPTED = 2;

	/** Access mode of an FL file being written. */
	protected static final String WRITE_MODE = "rw";
	/** Access mode of an FL file being read. */
	protected static final String READ_MODE = "r";

	protected final File directory;
	protected final String fileName;

	protected BackupFile backupFile;
	protected PartFileLayer layer;

	/** Bytes of a block's checksum. */
	protected static final int CHECKSUM_LENGTH = Digest.LENGTH;

	protected TestTask(File directory, String fileName) {
		this.directory = directory;
		this.fileName = fileName;
	}

	/** Runs the task. */
	public abstract void execute() throws ServerException;

	/** The FL file. */
	protected File getFile() {
		return new File(directory, fileName);
	}

	/** Opens the existing FL file for reading and reads its header. */
	protected void openLayer() throws ServerException {
		backupFile = new BackupFile(getFile(), READ_MODE, true);
		layer = new PartFileLayer(backupFile);
		layer.reload();
	}

	/** Closes the FL file. */
	protected void closeLayer() throws FileLayerException {
		if (backupFile != null) {
			backupFile.close();
			backupFile = null;
		}
		layer = null;
	}

	/** The data bytes of a block. */
	protected int getBlockSize() {
		return (int) layer.getDataOffset();
	}

	/** The number of blocks. */
	protected long getBlockCount() {
		return layer.getMaxSize();
	}

	/** A record buffer of the layer's size. */
	protected SectorBuffer newSectorBuffer() {
		return new SectorBuffer((int) layer.getBufferSize());
	}

	/** The record data size for blocks of the given size. */
	protected int recordDataSize(int blockSize, int padding) {
		return CHECKSUM_OFFSET + CHECKSUM_LENGTH + blockSize + padding;
	}

	/**
	 * Reads a record and points the block at its stored bytes.
	 * 
	 * @return the record's flags
	 */
	protected int readBlock(long number, SectorBuffer sector, Block block)
			throws FileLayerException {
		layer.readRecord(number, sector);
		if (sector.getPointer() != number) {
			throw new FileLayerException(number + " " + sector.getPointer());
		}
		ByteBuffer buffer = sector.getBuffer();
		int length = buffer.getInt(LENGTH_OFFSET);
		int flags = buffer.get(FLAGS_OFFSET) & 0xFF;
		int dataOffset = CHECKSUM_OFFSET + CHECKSUM_LENGTH;
		if (length < 0 || dataOffset + length > buffer.capacity()
				|| (flags & ~(FLAG_COMPRESSED | FLAG_ENCRYPTED)) != 0) {
			throw new FileLayerException(number + " " + length + " " + flags);
		}
		byte[] checksum = new byte[CHECKSUM_LENGTH];
		System.arraycopy(sector.getBytes(), CHECKSUM_OFFSET, checksum, 0,
				CHECKSUM_LENGTH);
		block.data = sector.getBytes();
		block.byteBuffer = buffer;
		block.offset = dataOffset;
		block.length = length;
		block.partial = (flags & FLAG_COMPRESSED) != 0;
		block.number = number;
		block.checksum = checksum;
		return flags;
	}

	/** Fills a record's data from a stored block. */
	protected void fillSector(Block block, boolean encrypted,
			SectorBuffer sector) {
		byte[] bytes = sector.getBytes();
		java.util.Arrays.fill(bytes, (byte) 0);
		ByteBuffer buffer = sector.getBuffer();
		buffer.putInt(LENGTH_OFFSET, block.length);
		int flags = (block.partial ? FLAG_COMPRESSED : 0)
				| (encrypted ? FLAG_ENCRYPTED : 0);
		buffer.put(FLAGS_OFFSET, (byte) flags);
		System.arraycopy(block.checksum, 0, bytes, CHECKSUM_OFFSET,
				CHECKSUM_LENGTH);
		System.arraycopy(block.data, block.offset, bytes, CHECKSUM_OFFSET
				+ CHECKSUM_LENGTH, block.length);
		sector.setPointer(block.number);
	}

	/** The first block holding the given offset, -1 meaning the first block. */
	protected long firstBlock(long rangeStart) {
		return rangeStart < 0 ? 0 : rangeStart / getBlockSize();
	}

	/**
	 * The block after the last one holding bytes before the given end, -1
	 * meaning the end of the file.
	 */
	protected long endBlock(long rangeEnd) {
		long count = getBlockCount();
		if (rangeEnd < 0) {
			return count;
		}
		return Math.min(count, (rangeEnd + getBlockSize() - 1) / getBlockSize());
	}
}
