package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Restores the source file backed up in an FL file: every block is checked,
 * decrypted and inflated as stored, and written out in order.
 */
public class RestoreTask extends TestTask {

	private final int blockCount;
	private final File targetFile;
	private final CryptoKey key;

	/**
	 * @param blockCount the blocks a work buffer holds
	 * @param targetFile the file to write
	 * @param directory the FL file's directory
	 * @param fileName the FL file's name
	 * @param key the key the blocks were encrypted with, or null
	 */
	public RestoreTask(int blockCount, File targetFile, File directory,
			String fileName, CryptoKey key) {
		super(directory, fileName);
		this.blockCount = blockCount;
		this.targetFile = targetFile;
		this.key = key;
	}

	@Override
	public void execute() throws ServerException {
		FileOutputStream out = null;
		TestBlockBuffer buffer = null;
		try {
			openLayer();
			buffer = new TestBlockBuffer(getBlockSize(), blockCount, 0, key,
					true);
			out = new FileOutputStream(targetFile);
			SectorBuffer sector = newSectorBuffer();
			Block stored = new Block();
			Block block = new Block();
			for (long n = 0; n < getBlockCount(); n++) {
				int flags = readBlock(n, sector, stored);
				buffer.decode(stored, block, (flags & FLAG_ENCRYPTED) != 0);
				out.write(block.data, block.offset, block.length);
			}
		} catch (InvalidArgumentException e) {
			throw new ServerException(e);
		} catch (IOException e) {
			throw new FileLayerException(targetFile.getPath(), e);
		} finally {
			if (buffer != null) {
				buffer.release();
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw new FileLayerException(targetFile.getPath(), e);
			}
			closeLayer();
		}
	}
}
