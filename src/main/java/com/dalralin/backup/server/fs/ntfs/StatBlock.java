package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;

/**
 * An NTFS $STANDARD_INFORMATION value: times and file attribute flags. The
 * times are stored and set as on disk (100 ns units since 1601) and read back
 * as seconds since 1970, as the file systems' inodes give them.
 */
public class StatBlock {
	protected ByteCodec record;
	protected long creationTime;
	protected long modifiedTime;
	protected long changeTime;
	protected long accessTime;
	protected long statFlags;

	/** Seconds from 1601 to 1970. */
	private static final long EPOCH_DIFFERENCE = 11644473600L;

	private static long toUnixSeconds(long fileTime) {
		return fileTime / 10000000L - EPOCH_DIFFERENCE;
	}

	public void setRecord(ByteCodec codec) {
		this.record = codec;
	}

	/**
	 * Reads the value of a $STANDARD_INFORMATION attribute.
	 */
	public void setStat(byte[] value) {
		this.creationTime = ByteCodec.readInt64(value, 0);
		this.modifiedTime = ByteCodec.readInt64(value, 8);
		this.changeTime = ByteCodec.readInt64(value, 16);
		this.accessTime = ByteCodec.readInt64(value, 24);
		this.statFlags = ByteCodec.readUInt32(value, 32);
	}

	public long getCreationTime() {
		return toUnixSeconds(this.creationTime);
	}

	public void setCreationTime(long value) {
		this.creationTime = value;
	}

	public long getModifiedTime() {
		return toUnixSeconds(this.modifiedTime);
	}

	public void setModifiedTime(long value) {
		this.modifiedTime = value;
	}

	public long getAccessTime() {
		return toUnixSeconds(this.accessTime);
	}

	public void setAccessTime(long value) {
		this.accessTime = value;
	}

	public void setChangeTime(long value) {
		this.changeTime = value;
	}

	/**
	 * @return The file attribute flags (read-only 1, hidden 2, system 4,
	 *         archive 0x20, ...).
	 */
	public long getStatFlags() {
		return this.statFlags;
	}

	public void setAttributes(int value) {
		this.statFlags = value;
	}
}
