package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads and writes a {@link BackupFile} at given positions through a window
 * of the file kept in memory: small reads near each other are served from the
 * window; writes go to the file at once and update the window.
 */
public class RandomAccessBuffer {

	private final BackupFile file;
	private final byte[] window;
	/** Where the window starts in the file; -1 when it holds nothing. */
	private long windowStart = -1L;
	/** How many bytes of the window hold file data. */
	private int windowLength;
	/** Where {@link #write(byte[], int, int)} writes next. */
	private long position;

	public RandomAccessBuffer(BackupFile file, int size) {
		this.file = file;
		this.window = new byte[size];
	}

	/**
	 * Fills the buffer, from its start to its capacity, from the given
	 * position. Bytes past the end of the file read as zeros, as the
	 * never-written slots of a file's last page do.
	 * 
	 * @return the bytes read
	 * @throws FileLayerException if the file can not be read
	 */
	public int read(ByteBuffer buffer, long offset) throws FileLayerException {
		buffer.clear();
		int length = buffer.remaining();
		try {
			if (length > window.length) {
				file.readFullyAt(buffer, offset);
				return length;
			}
			if (windowStart < 0 || offset < windowStart || offset + length > windowStart + windowLength) {
				fill(offset);
			}
			int stored = (int) Math.min(length, windowStart + windowLength - offset);
			buffer.put(window, (int) (offset - windowStart), stored);
			while (buffer.hasRemaining()) {
				buffer.put((byte) 0);
			}
			return length;
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(file.getFile()), e);
		}
	}

	/**
	 * Writes the buffer, from its start to its limit, at the given position.
	 * 
	 * @return the bytes written
	 */
	public int write(ByteBuffer buffer, long offset) throws IOException {
		int written = file.write(buffer, offset);
		update(buffer.array(), buffer.arrayOffset(), written, offset);
		return written;
	}

	/** Sets where {@link #write(byte[], int, int)} writes. */
	public void seek(long offset) {
		this.position = offset;
	}

	/** Writes bytes at the position set by {@link #seek(long)}, and moves it past them. */
	public void write(byte[] bytes, int offset, int length) throws IOException {
		write(ByteBuffer.wrap(bytes, offset, length).slice(), position);
		position += length;
	}

	/** Forgets the window; the file stays open for its owner. */
	public void close() {
		windowStart = -1L;
		windowLength = 0;
	}

	private void fill(long offset) throws IOException {
		windowStart = -1L;
		ByteBuffer target = ByteBuffer.wrap(window);
		int n;
		while (target.hasRemaining() && (n = file.read(target, offset + target.position())) > 0) {
			// keep reading until the window is full or the file ends
		}
		windowStart = offset;
		windowLength = target.position();
	}

	private void update(byte[] bytes, int from, int length, long offset) {
		if (windowStart < 0) {
			return;
		}
		long start = Math.max(offset, windowStart);
		long end = Math.min(offset + length, windowStart + windowLength);
		if (start < end) {
			System.arraycopy(bytes, from + (int) (start - offset), window, (int) (start - windowStart), (int) (end - start));
		}
	}
}
