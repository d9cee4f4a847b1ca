package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FormatLayer;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.page.ChunkFactory;

/**
 * Makes the index pages ({@link FreeListFile}) of an {@link IndexFile} for a
 * {@link com.dalralin.backup.server.filelayer.cache.BlockCache}.
 */
public class ChunkIndex extends ChunkFactory {

	private static final ChunkIndex instance = new ChunkIndex();

	private ChunkIndex() {
	}

	public static ChunkIndex getInstance() {
		return instance;
	}

	@Override
	public AbstractFileLayer open(PartitionKey key, FormatLayer file, long number) throws FileLayerException, DirtyException {
		IndexFile index = (IndexFile) file;
		FreeListFile page = new FreeListFile();
		page.setCapacity(index.getPageSize());
		page.open(index, index.getBlock(key, number));
		return page;
	}
}
