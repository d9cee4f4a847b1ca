package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * Walks the used blocks of a file system.
 */
public interface BlockIterator {

	/**
	 * @param block The last block returned, or -1 to start.
	 * @return The next used block after it, or -1 when there is none.
	 */
	long nextBlock(long block) throws IOException;
}
