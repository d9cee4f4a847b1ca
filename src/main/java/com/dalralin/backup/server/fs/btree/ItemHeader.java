package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.ByteCodec;

/**
 * The header of an item of a ReiserFS leaf (24 bytes): key, entry count (of
 * directory items), item length, item location in the block, key format.
 */
public class ItemHeader {
	protected FileHeader header;
	protected int offset;
	protected Key key;
	protected int entryCount;
	protected int itemLength;
	protected int location;
	protected int version;

	public int getSize() {
		return 24;
	}

	public void setHeader(FileHeader header) {
		this.header = header;
	}

	/**
	 * @param offset The offset of the item headers in the block.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return this.offset;
	}

	public void load(byte[] data, int start) {
		ByteCodec codec = this.header.getMetadata();
		this.key = new Key();
		this.key.load(codec, data, start);
		this.entryCount = codec.readUnsignedShort(data, start + 16);
		this.itemLength = codec.readUnsignedShort(data, start + 18);
		this.location = codec.readUnsignedShort(data, start + 20);
		this.version = codec.readUnsignedShort(data, start + 22);
	}

	public Key getKey() {
		return this.key;
	}

	public int getEntryCount() {
		return this.entryCount;
	}

	public int getItemLength() {
		return this.itemLength;
	}

	/**
	 * @return The position of the item body from the start of the block.
	 */
	public int getLocation() {
		return this.location;
	}

	public int getVersion() {
		return this.version;
	}
}
