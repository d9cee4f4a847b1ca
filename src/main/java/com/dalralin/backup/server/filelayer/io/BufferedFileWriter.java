package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Writes numbers and strings to a {@link BackupFile} at a cursor, through a
 * buffer, in the layout {@link CursorReader} reads. The bytes that make the
 * file longer are counted on the quota tracker, if one is given.
 */
public class BufferedFileWriter {

	private final BackupFile file;
	private final QuotaTracker quota;
	private final byte[] bytes;
	private final ByteBuffer buffer;
	/** File position of the buffer's first byte. */
	private long bufferStart;
	/** Bytes waiting in the buffer. */
	private int bufferLength;
	/** The end of what was written. */
	private long end;

	public BufferedFileWriter(BackupFile file, int bufferSize, QuotaTracker quota) {
		this.file = file;
		this.quota = quota;
		this.bytes = new byte[bufferSize];
		this.buffer = ByteBuffer.wrap(bytes);
	}

	/** Writes what is buffered, then moves the cursor. */
	public void seek(long position) throws FileLayerException {
		flush();
		bufferStart = position;
	}

	/** The cursor's position in the file. */
	public long getPosition() {
		return bufferStart + bufferLength;
	}

	/**
	 * Starts a record: records are appended, so the cursor moves to the end
	 * of the file, or of what was written, whichever is further.
	 */
	public void writeHeader() throws FileLayerException {
		long last;
		try {
			last = Math.max(end, file.length());
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(file.getFile()), e);
		}
		if (getPosition() < last) {
			seek(last);
		}
	}

	/** Writes what is buffered. */
	public void flush() throws FileLayerException {
		if (bufferLength == 0) {
			return;
		}
		try {
			long before = file.length();
			buffer.clear();
			buffer.limit(bufferLength);
			file.write(buffer, bufferStart);
			long after = file.length();
			if (quota != null && after > before) {
				quota.writeUsed(after - before);
			}
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(file.getFile()), e);
		}
		bufferStart += bufferLength;
		bufferLength = 0;
		end = Math.max(end, bufferStart);
	}

	/** Makes room for count bytes in the buffer. */
	private void room(int count) throws FileLayerException {
		if (bufferLength + count > bytes.length) {
			flush();
		}
	}

	public void writeByte(byte value) throws UtilException, FileLayerException {
		room(1);
		bytes[bufferLength++] = value;
	}

	public void writeUnsignedByte(int value) throws UtilException,
			FileLayerException {
		writeByte((byte) value);
	}

	public void writeUInt(long value) throws UtilException, FileLayerException {
		room(4);
		bufferLength += ByteUtil.putUnsignedInt(bytes, bufferLength, value);
	}

	public void writeLong(long value) throws UtilException, FileLayerException {
		room(8);
		bufferLength += ByteUtil.putLong(bytes, bufferLength, value);
	}

	public void writeVarLong(long value) throws UtilException,
			FileLayerException {
		writeLong(value);
	}

	/** Writes the string's bytes in the given charset. */
	public void writeString(String value, String charset)
			throws UtilException, FileLayerException,
			UnsupportedEncodingException {
		byte[] data = value.getBytes(charset);
		int done = 0;
		while (done < data.length) {
			room(1);
			int chunk = Math.min(data.length - done, bytes.length - bufferLength);
			System.arraycopy(data, done, bytes, bufferLength, chunk);
			bufferLength += chunk;
			done += chunk;
		}
	}
}
