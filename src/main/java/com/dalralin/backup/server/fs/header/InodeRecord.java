package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;

/**
 * An ext2/3/4 inode.
 */
public class InodeRecord implements Inode, FsObject {
	/** The number of direct block pointers. */
	public static final int DIRECT_BLOCKS = 12;
	/** The inode flag of files mapped by an extent tree. */
	public static final long EXTENTS_FLAG = 0x80000L;

	protected final int inodeSize;
	protected int mode;
	protected long uid;
	protected long gid;
	protected long size;
	protected long accessTime;
	protected long changeTime;
	protected long modifiedTime;
	protected long creationTime;
	protected long sectorCount;
	protected long flags;
	protected byte[] blockArray;
	protected long extendedAttributeBlock;

	public InodeRecord(long inodeSize) {
		this.inodeSize = (int) inodeSize;
	}

	@Override
	public int getLength() {
		return this.inodeSize;
	}

	@Override
	public void parse(byte[] data, int offset) throws FsException {
		if (offset + 128 > data.length) {
			throw new FsException("");
		}
		this.mode = ByteCodec.readUInt16(data, offset);
		this.uid = ByteCodec.readUInt16(data, offset + 2) | (ByteCodec.readUInt16(data, offset + 120) << 16);
		this.size = ByteCodec.readUInt32(data, offset + 4);
		this.accessTime = ByteCodec.readUInt32(data, offset + 8);
		this.changeTime = ByteCodec.readUInt32(data, offset + 12);
		this.modifiedTime = ByteCodec.readUInt32(data, offset + 16);
		this.gid = ByteCodec.readUInt16(data, offset + 24) | (ByteCodec.readUInt16(data, offset + 122) << 16);
		this.sectorCount = ByteCodec.readUInt32(data, offset + 28) | (((long) ByteCodec.readUInt16(data, offset + 116)) << 32);
		this.flags = ByteCodec.readUInt32(data, offset + 32);
		this.blockArray = new byte[60];
		System.arraycopy(data, offset + 40, this.blockArray, 0, 60);
		this.extendedAttributeBlock = ByteCodec.readUInt32(data, offset + 104)
				| (((long) ByteCodec.readUInt16(data, offset + 118)) << 32);
		if ((this.mode & 0xF000) == 0x8000) {
			this.size |= ByteCodec.readUInt32(data, offset + 108) << 32;
		}
		// i_crtime lies in the extra part of large inodes
		if (this.inodeSize >= 148 && offset + 148 <= data.length
				&& ByteCodec.readUInt16(data, offset + 128) >= 20) {
			this.creationTime = ByteCodec.readUInt32(data, offset + 144);
		}
	}

	@Override
	public int getMode() {
		return this.mode;
	}

	@Override
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public long getUid() {
		return this.uid;
	}

	@Override
	public long getGid() {
		return this.gid;
	}

	@Override
	public long getSize() {
		return this.size;
	}

	@Override
	public long getAccessTime() {
		return this.accessTime;
	}

	@Override
	public long getModifiedTime() {
		return this.modifiedTime;
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	/**
	 * @return The number of 512-byte sectors the file takes.
	 */
	public long getSectorCount() {
		return this.sectorCount;
	}

	public long getFlags() {
		return this.flags;
	}

	/**
	 * @return The 60 bytes of i_block: block pointers, an extent tree root,
	 *         a fast link target or a device number.
	 */
	public byte[] getBlockArray() {
		return this.blockArray;
	}

	/**
	 * @return The i-th pointer of i_block.
	 */
	public long getBlock(int i) {
		return ByteCodec.readUInt32(this.blockArray, i * 4);
	}

	public long getIndirectBlock() {
		return getBlock(DIRECT_BLOCKS);
	}

	public long getDoubleIndirectBlock() {
		return getBlock(DIRECT_BLOCKS + 1);
	}

	public long getTripleIndirectBlock() {
		return getBlock(DIRECT_BLOCKS + 2);
	}
}
