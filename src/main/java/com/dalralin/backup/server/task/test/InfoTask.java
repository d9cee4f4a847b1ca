package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Prints the header of an FL file, then the number of blocks, the compressed
 * and the encrypted ones, and the bytes they store.
 */
public class InfoTask extends TestTask {

	public InfoTask(File directory, String fileName) {
		super(directory, fileName);
	}

	@Override
	public void execute() throws ServerException {
		try {
			openLayer();
			System.out.print(layer.toString());
			SectorBuffer sector = newSectorBuffer();
			Block stored = new Block();
			long compressed = 0;
			long encrypted = 0;
			long bytes = 0;
			long count = getBlockCount();
			for (long n = 0; n < count; n++) {
				int flags = readBlock(n, sector, stored);
				if ((flags & FLAG_COMPRESSED) != 0) {
					compressed++;
				}
				if ((flags & FLAG_ENCRYPTED) != 0) {
					encrypted++;
				}
				bytes += stored.length;
			}
			System.out.println(count + "\t" + compressed + "\t" + encrypted
					+ "\t" + bytes);
		} finally {
			closeLayer();
		}
	}
}
