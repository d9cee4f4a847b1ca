package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

/**
 * The header of an NTFS file record ("FILE").
 */
public class FileNode extends LayoutSpec {
	/** The magic number "FILE". */
	public static final long MAGIC = 0x454C4946L;
	/** Flag: the record is in use. */
	public static final int FLAG_IN_USE = 1;
	/** Flag: the record is a directory. */
	public static final int FLAG_DIRECTORY = 2;

	protected int attributeOffset;
	protected int flags;
	protected long bytesInUse;
	protected long baseRecord;
	protected long dataSize;

	@Override
	public int getLength() {
		return 48;
	}

	@Override
	public void parse(byte[] data, int offset) throws FsException {
		super.parse(data, offset);
		if (this.magic != MAGIC || offset + getLength() > data.length) {
			throw new FsException("");
		}
		this.attributeOffset = ByteCodec.readUInt16(data, offset + 20);
		this.flags = ByteCodec.readUInt16(data, offset + 22);
		this.bytesInUse = ByteCodec.readUInt32(data, offset + 24);
		this.baseRecord = ByteCodec.readInt64(data, offset + 32) & 0xFFFFFFFFFFFFL;
	}

	public int getAttributeOffset() {
		return this.attributeOffset;
	}

	public int getFlags() {
		return this.flags;
	}

	public long getBytesInUse() {
		return this.bytesInUse;
	}

	/**
	 * @return The record this one extends, 0 for a base record.
	 */
	public long getBaseRecord() {
		return this.baseRecord;
	}

	/**
	 * @return The length of the file's unnamed data stream.
	 */
	public long getDataSize() {
		return this.dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}
}
