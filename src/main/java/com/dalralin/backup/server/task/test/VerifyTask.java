package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Verifies the checksums of the blocks of an FL file holding a range of the
 * source file's bytes.
 */
public class VerifyTask extends TestTask {

	private final long rangeStart;
	private final long rangeEnd;
	private final boolean inflate;

	/**
	 * @param directory the FL file's directory
	 * @param fileName the FL file's name
	 * @param rangeStart the first source byte to verify, or -1 for the start
	 * @param rangeEnd the source byte to stop before, or -1 for the end
	 * @param inflate true to also inflate the compressed blocks that are not
	 *            encrypted
	 */
	public VerifyTask(File directory, String fileName, long rangeStart,
			long rangeEnd, boolean inflate) {
		super(directory, fileName);
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.inflate = inflate;
	}

	@Override
	public void execute() throws ServerException {
		TestBlockBuffer buffer = null;
		try {
			openLayer();
			buffer = new TestBlockBuffer(getBlockSize(), 1, 0, null, true);
			SectorBuffer sector = newSectorBuffer();
			Block stored = new Block();
			Block block = new Block();
			long first = firstBlock(rangeStart);
			long end = endBlock(rangeEnd);
			for (long n = first; n < end; n++) {
				int flags = readBlock(n, sector, stored);
				if (inflate && (flags & FLAG_ENCRYPTED) == 0) {
					buffer.decode(stored, block, false);
				} else {
					buffer.verifyChecksum(stored);
				}
			}
			System.out.println(Math.max(0, end - first));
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
