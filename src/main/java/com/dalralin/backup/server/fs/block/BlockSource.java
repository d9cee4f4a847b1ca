package com.dalralin.backup.server.fs.block;

import java.io.IOException;

/**
 * A device read in blocks of a settable size.
 */
public interface BlockSource {

	int getBlockSize();

	void setBlockSize(int blockSize);

	/**
	 * @return The block; a new or cached array of {@link #getBlockSize()} bytes.
	 */
	byte[] readBlock(long block) throws IOException;

	void close() throws IOException;
}
