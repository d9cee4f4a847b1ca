package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.context.LayerContext;

/**
 * A file of pages whose free space an {@link ExtentFileLayer} keeps track of.
 */
public interface BlockStore {

	/** The partition's layer the file belongs to. */
	LayerContext getOwner();

	/** The file of pages. */
	BackupFile getDataFile();

	/** The number of pages in the file. */
	int getPageCount();
}
