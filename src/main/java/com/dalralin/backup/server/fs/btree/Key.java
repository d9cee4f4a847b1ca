package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.ByteCodec;

/**
 * A ReiserFS key (16 bytes): directory id, object id, offset and item type.
 * Both key formats are read: 3.6 keys pack a 60-bit offset with a 4-bit
 * type; 3.5 keys hold a 32-bit offset and a 32-bit "uniqueness".
 * Types: 0 stat data, 1 indirect, 2 direct, 3 directory, 15 any.
 */
public class Key implements Cloneable {
	public static final int SIZE = 16;

	protected long high;
	protected long low;
	protected long offset;
	protected int type;

	public long getHigh() {
		return this.high;
	}

	public void setHigh(long high) {
		this.high = high;
	}

	public long getLow() {
		return this.low;
	}

	public void setLow(long low) {
		this.low = low;
	}

	/**
	 * @return The offset: a byte position plus 1 in file items, a name hash
	 *         in directory items, 0 in stat data.
	 */
	public long getPosition() {
		return this.offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public int getType() {
		return this.type;
	}

	public void setKind(int type) {
		this.type = type;
	}

	public void load(ByteCodec codec, byte[] data, int start) {
		this.high = codec.readUnsignedInt(data, start);
		this.low = codec.readUnsignedInt(data, start + 4);
		long packed = codec.readUnsignedInt(data, start + 8) | (codec.readUnsignedInt(data, start + 12) << 32);
		int packedType = (int) (packed >>> 60);
		if (packedType >= 1 && packedType <= 3) {
			this.offset = packed & 0x0FFFFFFFFFFFFFFFL;
			this.type = packedType;
		} else {
			this.offset = codec.readUnsignedInt(data, start + 8);
			long uniqueness = codec.readUnsignedInt(data, start + 12);
			if (uniqueness == 0L) {
				this.type = 0;
			} else if (uniqueness == 0xFFFFFFFEL) {
				this.type = 1;
			} else if (uniqueness == 0xFFFFFFFFL) {
				this.type = 2;
			} else if (uniqueness == 500L) {
				this.type = 3;
			} else {
				this.type = 15;
			}
		}
	}

	/**
	 * @return Less than, equal to or greater than 0 as the given key sorts
	 *         before, with or after this one.
	 */
	public int compare(Key key) {
		int c = Long.compare(key.high, this.high);
		if (c == 0) {
			c = Long.compare(key.low, this.low);
		}
		if (c == 0) {
			c = Long.compare(key.offset, this.offset);
		}
		if (c == 0) {
			c = Integer.compare(key.type, this.type);
		}
		return c;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof Key) && compare((Key) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(this.high * 31 + this.low);
	}

	@Override
	public String toString() {
		return this.high + " " + this.low + " " + this.offset + " " + this.type;
	}
}
