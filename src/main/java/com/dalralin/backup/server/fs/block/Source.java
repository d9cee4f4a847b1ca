package com.dalralin.backup.server.fs.block;

import java.io.EOFException;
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

	/**
	 * Reads bytes until the buffer is full.
	 *
	 * @throws EOFException The stream ends first.
	 */
	default void readFully(byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int n = read(buffer, done, buffer.length - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}
}
