package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.PrintStream;

/**
 * Reads a range of the source file's bytes out of an FL file and prints them
 * in hex, one block to a line. Encrypted blocks can not be read, as the task
 * has no key.
 */
public class RangeTask extends TestTask {

	private final int blockCount;
	private final long rangeStart;
	private final long rangeEnd;

	/**
	 * @param blockCount the blocks a work buffer holds
	 * @param directory the FL file's directory
	 * @param fileName the FL file's name
	 * @param rangeStart the first byte to read, or -1 for the start
	 * @param rangeEnd the byte to stop before, or -1 for the end
	 */
	public RangeTask(int blockCount, File directory, String fileName,
			long rangeStart, long rangeEnd) {
		super(directory, fileName);
		this.blockCount = blockCount;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	@Override
	public void execute() throws ServerException {
		TestBlockBuffer buffer = null;
		try {
			openLayer();
			buffer = new TestBlockBuffer(getBlockSize(), blockCount, 0, null,
					true);
			SectorBuffer sector = newSectorBuffer();
			Block stored = new Block();
			Block block = new Block();
			PrintStream out = System.out;
			long blockSize = getBlockSize();
			long start = Math.max(0, rangeStart);
			for (long n = firstBlock(rangeStart); n < endBlock(rangeEnd); n++) {
				int flags = readBlock(n, sector, stored);
				buffer.decode(stored, block, (flags & FLAG_ENCRYPTED) != 0);
				long blockStart = n * blockSize;
				long from = Math.max(start, blockStart);
				long to = blockStart + block.length;
				if (rangeEnd >= 0) {
					to = Math.min(to, rangeEnd);
				}
				if (to > from) {
					byte[] bytes = new byte[(int) (to - from)];
					System.arraycopy(block.data, block.offset
							+ (int) (from - blockStart), bytes, 0, bytes.length);
					out.println(ByteUtil.toHex(bytes));
				}
			}
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} finally {
			if (buffer != null) {
				buffer.release();
			}
			closeLayer();
		}
	}
}
