package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads numbers and strings from a {@link BackupFile} at a cursor, through a
 * buffer. Numbers are big-endian, as {@link ByteUtil} stores them. The list
 * files read with {@link #readLong()} and {@link #readInt()} what
 * {@link BufferedFileWriter#writeVarLong(long)} wrote, and with
 * {@link #readVarLong()} what {@link BufferedFileWriter#writeLong(long)} wrote,
 * so all four are the same eight bytes.
 */
public class CursorReader {

	private final BackupFile file;
	private final byte[] bytes;
	private final ByteBuffer buffer;
	/** File position of the buffer's first byte. */
	private long bufferStart;
	/** Bytes held in the buffer. */
	private int bufferLength;
	/** The cursor, within the buffer. */
	private int bufferPosition;

	public CursorReader(BackupFile file, int bufferSize) {
		this.file = file;
		this.bytes = new byte[bufferSize];
		this.buffer = ByteBuffer.wrap(bytes);
	}

	/** Moves the cursor. */
	public void seek(long position) {
		if (position >= bufferStart && position <= bufferStart + bufferLength) {
			bufferPosition = (int) (position - bufferStart);
		} else {
			bufferStart = position;
			bufferLength = 0;
			bufferPosition = 0;
		}
	}

	/** The cursor's position in the file. */
	public long getPosition() {
		return bufferStart + bufferPosition;
	}

	/**
	 * Makes the next count bytes stand in the buffer from the cursor on.
	 * 
	 * @throws UtilException if the file ends first
	 */
	private void require(int count) throws UtilException, FileLayerException {
		if (bufferPosition + count <= bufferLength) {
			return;
		}
		bufferStart += bufferPosition;
		bufferPosition = 0;
		bufferLength = 0;
		try {
			buffer.clear();
			while (bufferLength < count) {
				int n = file.read(buffer, bufferStart + bufferLength);
				if (n <= 0) {
					throw new UtilException(bufferStart + " " + count);
				}
				bufferLength += n;
				buffer.position(bufferLength);
			}
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(file.getFile()), e);
		}
	}

	private int readBuffered(int count, byte[] to, int offset)
			throws UtilException, FileLayerException {
		int done = 0;
		while (done < count) {
			int chunk = Math.min(count - done, bytes.length);
			require(chunk);
			System.arraycopy(bytes, bufferPosition, to, offset + done, chunk);
			bufferPosition += chunk;
			done += chunk;
		}
		return done;
	}

	public byte readByte() throws UtilException, FileLayerException {
		require(1);
		return bytes[bufferPosition++];
	}

	public int readUnsignedByte() throws UtilException, FileLayerException {
		return readByte() & 0xFF;
	}

	public int readInt() throws UtilException, FileLayerException {
		return (int) readLong();
	}

	public long readUInt() throws UtilException, FileLayerException {
		require(4);
		long value = ByteUtil.getUnsignedInt(bytes, bufferPosition);
		bufferPosition += 4;
		return value;
	}

	public long readLong() throws UtilException, FileLayerException {
		require(8);
		long value = ByteUtil.getLong(bytes, bufferPosition);
		bufferPosition += 8;
		return value;
	}

	public long readVarLong() throws UtilException, FileLayerException {
		return readLong();
	}

	/** Reads length bytes as a string in the given charset. */
	public String readString(int length, String charset)
			throws UtilException, FileLayerException,
			UnsupportedEncodingException {
		byte[] data = new byte[length];
		readBuffered(length, data, 0);
		return new String(data, charset);
	}
}
