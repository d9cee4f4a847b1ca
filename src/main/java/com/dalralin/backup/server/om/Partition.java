package com.dalralin.backup.server.om;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.alternate.AlternateFileSystem;
import com.dalralin.backup.server.fs.btree.TreeFileSystem;
import com.dalralin.backup.server.fs.header.BlockFileSystem;

/**
 * A partition of a host that can be backed up.
 */
public class Partition extends BasePartition {

	private static final long serialVersionUID = 1L;

	// the file system types the agent reports for a partition
	private static final int FS_TYPE_RAW = 0;
	private static final int FS_TYPE_EXT2 = 1;
	private static final int FS_TYPE_BOOT = 2;
	private static final int FS_TYPE_NTFS = 4;
	private static final int FS_TYPE_SWAP = 5;
	private static final int FS_TYPE_REISER = 6;

	public Partition(String devicePath) {
		super(devicePath);
	}

	public Partition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint) {
		super(devicePath, host, parentDevicePath, fsType, deviceMountPoint);
	}

	public boolean hasDeviceMountPoint() {
		return deviceMountPoint != null && deviceMountPoint.length() > 0;
	}

	/**
	 * True for a file system type the agent does not know.
	 */
	public boolean isUnknownUnsupportedType() {
		switch (fsType) {
			case FS_TYPE_RAW:
			case FS_TYPE_EXT2:
			case FS_TYPE_BOOT:
			case FS_TYPE_NTFS:
			case FS_TYPE_SWAP:
			case FS_TYPE_REISER:
				return false;
			default:
				return true;
		}
	}

	/**
	 * False for swap space, which a restore recreates instead of copying.
	 */
	public boolean isBackupable() {
		return fsType != FS_TYPE_SWAP;
	}

	/**
	 * A reader for the partition's file system: ext2/3, NTFS or ReiserFS.
	 * @throws FsException for a partition of another type.
	 */
	public FileSystem getFileSystem() throws FsException {
		switch (fsType) {
			case FS_TYPE_EXT2:
				return new BlockFileSystem();
			case FS_TYPE_NTFS:
				return new AlternateFileSystem();
			case FS_TYPE_REISER:
				return new TreeFileSystem();
			default:
				throw new FsException(Integer.toString(fsType));
		}
	}
}
