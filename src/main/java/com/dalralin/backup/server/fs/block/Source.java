package com.dalralin.backup.server.fs.block;

import java.io.IOException;

/**
 * A stream of bytes that can be positioned.
 */
public interface Source {

	void seek(long position) throws IOException;

	long getPosition();

	long getLength();

	int read() throws IOException;

	int read(byte[] buffer, int offset, int length) throws IOException;
}
