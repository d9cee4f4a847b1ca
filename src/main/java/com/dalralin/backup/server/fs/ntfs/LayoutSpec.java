package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;

/**
 * The header of an NTFS multi-sector record (FILE, INDX): magic, the offset
 * and count of the update sequence array, the log sequence number.
 */
public class LayoutSpec implements FsObject {
	protected long magic;
	protected int dataOffset;
	protected int sectorCount;
	protected long sequence;

	@Override
	public int getLength() {
		return 16;
	}

	@Override
	public void parse(byte[] data, int offset) throws FsException {
		if (offset + getLength() > data.length) {
			throw new FsException("");
		}
		this.magic = ByteCodec.readUInt32(data, offset);
		this.dataOffset = ByteCodec.readUInt16(data, offset + 4);
		this.sectorCount = ByteCodec.readUInt16(data, offset + 6);
		this.sequence = ByteCodec.readInt64(data, offset + 8);
	}

	/**
	 * @return The first four bytes, little-endian.
	 */
	public long getMagic() {
		return this.magic;
	}

	/**
	 * @return The offset of the update sequence array.
	 */
	public int getDataOffset() {
		return this.dataOffset;
	}

	/**
	 * @return The number of entries of the update sequence array: the
	 *         sequence number and one per sector.
	 */
	public int getSectorCount() {
		return this.sectorCount;
	}
}
