package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.util.ServerException;

import java.io.File;

/**
 * Checks the structure of an FL file: its header, that it was closed
 * cleanly, and that it holds every record its header counts, each with its
 * signature, pointer, a length that fits and known flags.
 */
public class CheckTask extends TestTask {

	public CheckTask(File directory, String fileName) {
		super(directory, fileName);
	}

	@Override
	public void execute() throws ServerException {
		try {
			openLayer();
			if (layer.isDirty()) {
				throw new FileLayerException(getFile().getPath());
			}
			long count = getBlockCount();
			SectorBuffer sector = newSectorBuffer();
			Block stored = new Block();
			for (long n = 0; n < count; n++) {
				readBlock(n, sector, stored);
			}
			System.out.println(count);
		} finally {
			closeLayer();
		}
	}
}
