package com.dalralin.backup.server.filelayer.context;

import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;

/**
 * What the files of a disk safe partition share: the partition they hold, its
 * set and the caches of their pages.
 */
public interface LayerContext {

	PartitionKey getKey();

	Set getSet();

	Partition getPartition();

	/** The cache of the data files' pages. */
	BlockCache getPrimaryCache();

	/** The cache of the index's pages. */
	BlockCache getSecondaryCache();
}
