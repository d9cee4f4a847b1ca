package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The streams a FileSendWorker sends to an agent: each has the path to write on the agent's side, its
 * size and its data.
 */
public class TaskStreams {

	private TaskStreams() {
	}

	/**
	 * A stream to send.
	 */
	public interface StreamSource {

		String getRemotePath();

		long getSize();

		InputStream openStream() throws ServerException;
	}

	/**
	 * A file of a recovery point, read through a file system session.
	 */
	public static class FileTarget implements StreamSource {

		private final FileSystemSession.Entry entry;
		private final String remotePath;

		public FileTarget(FileSystemSession.Entry entry, String remotePath) {
			this.entry = entry;
			this.remotePath = remotePath;
		}

		public String getRemotePath() {
			return remotePath;
		}

		public long getSize() {
			return entry.getLength();
		}

		public InputStream openStream() {
			return entry.getLayer();
		}
	}

	/**
	 * Bytes held in memory.
	 */
	public static class BufferTarget implements StreamSource {

		private final byte[] data;
		private final String remotePath;

		public BufferTarget(byte[] data, String remotePath) {
			this.data = data;
			this.remotePath = remotePath;
		}

		public String getRemotePath() {
			return remotePath;
		}

		public long getSize() {
			return data.length;
		}

		public InputStream openStream() {
			return new ByteArrayInputStream(data);
		}
	}
}
