package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Prints blocks of an FL file, a given number per line: each as its number,
 * flags, stored length and checksum.
 */
public class BlockTask extends TestTask {

	private final int startBlock;
	private final int totalBlocks;
	private final int perLineBlocks;

	/**
	 * @param startBlock the first block to print
	 * @param totalBlocks how many blocks to print
	 * @param perLineBlocks how many blocks to print on a line
	 * @param directory the FL file's directory
	 * @param fileName the FL file's name
	 */
	public BlockTask(int startBlock, int totalBlocks, int perLineBlocks,
			File directory, String fileName) {
		super(directory, fileName);
		this.startBlock = startBlock;
		this.totalBlocks = totalBlocks;
		this.perLineBlocks = Math.max(1, perLineBlocks);
	}

	@Override
	public void execute() throws ServerException {
		try {
			openLayer();
			SectorBuffer sector = newSectorBuffer();
			Block stored = new Block();
			long end = Math.min(getBlockCount(), (long) startBlock + totalBlocks);
			StringBuilder line = new StringBuilder();
			int onLine = 0;
			for (long n = Math.max(0, startBlock); n < end; n++) {
				int flags = readBlock(n, sector, stored);
				if (onLine > 0) {
					line.append('\t');
				}
				line.append(n).append(':').append(flags).append(':')
						.append(stored.length).append(':')
						.append(ByteUtil.toHex(stored.checksum));
				if (++onLine == perLineBlocks) {
					System.out.println(line);
					line.setLength(0);
					onLine = 0;
				}
			}
			if (onLine > 0) {
				System.out.println(line);
			}
		} finally {
			closeLayer();
		}
	}
}
