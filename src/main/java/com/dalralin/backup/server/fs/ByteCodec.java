package com.dalralin.backup.server.fs;

/**
 * Reads integer fields out of on-disk structures.
 *
 * The static readers take little-endian values, the byte order of the
 * ext2/3/4, ReiserFS and NTFS structures. The instance readers follow the
 * byte order set with {@link #setBigEndian(boolean)}.
 */
public class ByteCodec {
	private boolean bigEndian;

	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public boolean isBigEndian() {
		return this.bigEndian;
	}

	public static int readUInt8(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	public static int readUInt16(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
	}

	public static int readInt16(byte[] data, int offset) {
		return (short) readUInt16(data, offset);
	}

	public static long readUInt32(byte[] data, int offset) {
		return readInt32(data, offset) & 0xffffffffL;
	}

	public static int readInt32(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
				| ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
	}

	public static long readInt64(byte[] data, int offset) {
		return readUInt32(data, offset) | (readUInt32(data, offset + 4) << 32);
	}

	/**
	 * Reads an unsigned 16-bit value in this codec's byte order.
	 */
	public int readUnsignedShort(byte[] data, int offset) {
		if (this.bigEndian) {
			return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
		}
		return readUInt16(data, offset);
	}

	/**
	 * Reads an unsigned 32-bit value in this codec's byte order.
	 */
	public long readUnsignedInt(byte[] data, int offset) {
		if (this.bigEndian) {
			return (((long) readUnsignedShort(data, offset)) << 16) | readUnsignedShort(data, offset + 2);
		}
		return readUInt32(data, offset);
	}
}
