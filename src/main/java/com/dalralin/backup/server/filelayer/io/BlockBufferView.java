package com.dalralin.backup.server.filelayer.io;

import java.nio.ByteBuffer;

/**
 * The sizes, positions and backing array of a block buffer.
 */
public interface BlockBufferView {

	int getBlockSize();

	int getBlockCount();

	int getReadIndex();

	int getWriteIndex();

	byte[] getData();

	ByteBuffer getBuffer();
}
