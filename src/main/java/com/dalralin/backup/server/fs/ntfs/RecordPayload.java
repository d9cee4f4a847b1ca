package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The key of a directory index entry: a $FILE_NAME value (66 bytes, then the
 * name in UTF-16LE).
 */
public class RecordPayload {
	/** The name space of MS-DOS 8.3 names. */
	public static final int STATE_DOS = 2;

	protected ByteCodec record;
	protected long parent;
	protected long dataSize;
	protected int fileFlags;
	protected int nameLength;
	protected int state;
	protected String name;

	public void setRecord(ByteCodec codec) {
		this.record = codec;
	}

	public void load(byte[] data, int offset) throws FsException {
		if (offset + 66 > data.length) {
			throw new FsException("");
		}
		this.parent = ByteCodec.readInt64(data, offset) & 0xFFFFFFFFFFFFL;
		this.dataSize = ByteCodec.readInt64(data, offset + 48);
		this.fileFlags = ByteCodec.readInt32(data, offset + 56);
		this.nameLength = ByteCodec.readUInt8(data, offset + 64);
		this.state = ByteCodec.readUInt8(data, offset + 65);
		if (offset + getSize() > data.length) {
			throw new FsException("");
		}
		this.name = new String(data, offset + 66, this.nameLength * 2, StandardCharsets.UTF_16LE);
	}

	public void load(InputStream stream) throws FsException, IOException {
		byte[] head = new byte[66];
		readFully(stream, head, 0, 66);
		int length = ByteCodec.readUInt8(head, 64);
		byte[] data = new byte[66 + length * 2];
		System.arraycopy(head, 0, data, 0, 66);
		readFully(stream, data, 66, length * 2);
		load(data, 0);
	}

	private static void readFully(InputStream stream, byte[] data, int offset, int length) throws IOException {
		while (length > 0) {
			int n = stream.read(data, offset, length);
			if (n < 0) {
				throw new EOFException();
			}
			offset += n;
			length -= n;
		}
	}

	/**
	 * @return The length of the value in bytes.
	 */
	public int getSize() {
		return 66 + this.nameLength * 2;
	}

	/**
	 * @return Whether the name space and name are those of a file name.
	 */
	public boolean isConsistent() {
		return this.nameLength > 0 && this.state <= 3;
	}

	/**
	 * @return The name space: 0 POSIX, 1 Win32, 2 DOS, 3 Win32 and DOS.
	 */
	public int getState() {
		return this.state;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * @return The record number of the parent directory.
	 */
	public long getParent() {
		return this.parent;
	}

	public long getDataSize() {
		return this.dataSize;
	}
}
