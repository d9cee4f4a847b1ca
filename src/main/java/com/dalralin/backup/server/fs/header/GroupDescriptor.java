package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;

/**
 * An entry of the block group descriptor table (32 bytes).
 */
public class GroupDescriptor implements FsObject {
	protected long blockBitmap;
	protected long inodeBitmap;
	protected long inodeTable;
	protected int flags;

	@Override
	public int getLength() {
		return 32;
	}

	@Override
	public void parse(byte[] data, int offset) throws FsException {
		if (offset + getLength() > data.length) {
			throw new FsException("");
		}
		this.blockBitmap = ByteCodec.readUInt32(data, offset);
		this.inodeBitmap = ByteCodec.readUInt32(data, offset + 4);
		this.inodeTable = ByteCodec.readUInt32(data, offset + 8);
		this.flags = ByteCodec.readUInt16(data, offset + 18);
	}

	/**
	 * @return The block holding the group's block bitmap.
	 */
	public long getBlockBitmap() {
		return this.blockBitmap;
	}

	/**
	 * @return The block holding the group's inode bitmap.
	 */
	public long getInodeBitmap() {
		return this.inodeBitmap;
	}

	/**
	 * @return The first block of the group's inode table.
	 */
	public long getInodeTable() {
		return this.inodeTable;
	}

	public int getFlags() {
		return this.flags;
	}
}
