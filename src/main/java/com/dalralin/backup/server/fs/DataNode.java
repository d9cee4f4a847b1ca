package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.block.Node2;

/**
 * The content of a regular file.
 */
public interface DataNode extends FileObject {

	/**
	 * @return A new stream over the file's content, at its start.
	 */
	Node2 getNode2();

	/**
	 * @return A new stream over the file's second data stream, or null where
	 *         the file system keeps none.
	 */
	Node2 getSecondaryNode();
}
