package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;

/**
 * A ReiserFS stat data item: the 32-byte 3.5 form or the 44-byte 3.6 form.
 */
public class InodeEntry extends Entry implements Inode {
	/** The length of 3.5 stat data. */
	public static final int V1_SIZE = 32;

	protected int mode;
	protected long uid;
	protected long gid;
	protected long size;
	protected long accessTime;
	protected long modifiedTime;

	public InodeEntry(byte[] b, int start, IndexNode node, ItemHeader ref) throws FsException {
		super(b, start, node, ref);
		ByteCodec codec = node.header.getMetadata();
		int at = getStart();
		this.mode = codec.readUnsignedShort(b, at);
		if (ref.getItemLength() == V1_SIZE) {
			this.uid = codec.readUnsignedShort(b, at + 4);
			this.gid = codec.readUnsignedShort(b, at + 6);
			this.size = codec.readUnsignedInt(b, at + 8);
			this.accessTime = codec.readUnsignedInt(b, at + 12);
			this.modifiedTime = codec.readUnsignedInt(b, at + 16);
		} else if (ref.getItemLength() >= 44) {
			this.size = codec.readUnsignedInt(b, at + 8) | (codec.readUnsignedInt(b, at + 12) << 32);
			this.uid = codec.readUnsignedInt(b, at + 16);
			this.gid = codec.readUnsignedInt(b, at + 20);
			this.accessTime = codec.readUnsignedInt(b, at + 24);
			this.modifiedTime = codec.readUnsignedInt(b, at + 28);
		} else {
			throw new FsException("");
		}
	}

	public static InodeEntry create(byte[] b, int start, IndexNode node, ItemHeader ref) throws FsException {
		return new InodeEntry(b, start, node, ref);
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

	/**
	 * @return 0: ReiserFS keeps no creation time.
	 */
	@Override
	public long getCreationTime() {
		return 0L;
	}
}
