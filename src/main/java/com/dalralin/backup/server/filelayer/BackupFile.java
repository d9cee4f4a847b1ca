package com.dalralin.backup.server.filelayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A layer file on disk, read and written at given positions through its
 * channel.
 */
public class BackupFile {

	private final File file;
	private final boolean readOnly;
	private RandomAccessFile randomAccessFile;
	private FileChannel channel;

	/**
	 * Opens the file.
	 * 
	 * @param file the file
	 * @param mode the access mode, as for {@link RandomAccessFile}
	 * @param readOnly true when nothing may be written through this object
	 * @throws FileLayerException if the file can not be opened
	 */
	public BackupFile(File file, String mode, boolean readOnly)
			throws FileLayerException {
		this.file = file;
		this.readOnly = readOnly;
		try {
			this.randomAccessFile = new RandomAccessFile(file, mode);
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		} catch (IllegalArgumentException e) {
			throw new FileLayerException(file.getPath(), e);
		}
		this.channel = this.randomAccessFile.getChannel();
	}

	public File getFile() {
		return file;
	}

	public boolean isOpen() {
		return channel != null && channel.isOpen();
	}

	/**
	 * Reads into the buffer's remaining space from the given position.
	 * 
	 * @return the bytes read, or -1 at the end of the file
	 */
	public int read(ByteBuffer buffer, long position) throws IOException {
		return channel.read(buffer, position);
	}

	/**
	 * Fills the buffer's remaining space from the given position.
	 * 
	 * @throws IOException if the file ends first
	 */
	public void readFullyAt(ByteBuffer buffer, long position)
			throws IOException {
		while (buffer.hasRemaining()) {
			int n = channel.read(buffer, position);
			if (n < 0) {
				throw new IOException(file.getPath());
			}
			position += n;
		}
	}

	/**
	 * Writes the buffer, from its start to its limit, at the given position.
	 * 
	 * @return the bytes written
	 */
	public int write(ByteBuffer buffer, long position) throws IOException {
		checkWritable();
		buffer.rewind();
		int written = 0;
		while (buffer.hasRemaining()) {
			written += channel.write(buffer, position + written);
		}
		return written;
	}

	/** The file's length. */
	public long length() throws IOException {
		return channel.size();
	}

	/** The channel's current position. */
	public long position() throws IOException {
		return channel.position();
	}

	public void setLength(long length) throws IOException {
		checkWritable();
		randomAccessFile.setLength(length);
	}

	/** Forces written data to the disk. */
	public void flush() throws IOException {
		if (!readOnly) {
			channel.force(false);
		}
	}

	/** Forces written data and metadata to the disk. */
	public void sync() throws IOException {
		if (!readOnly) {
			channel.force(true);
		}
	}

	public void close() throws FileLayerException {
		try {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		} catch (IOException e) {
			throw new FileLayerException(file.getPath(), e);
		} finally {
			randomAccessFile = null;
			channel = null;
		}
	}

	private void checkWritable() throws IOException {
		if (readOnly) {
			throw new IOException(file.getPath());
		}
	}
}
