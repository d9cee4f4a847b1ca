package com.dalralin.backup.server.task.worker;

import java.io.Serializable;

/**
 * One device as the agent lists it: a whole disk, or a partition on a parent disk.
 */
public class GetPartitionsListData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String devicePath;
	private final String mountPoint;
	private final String parentDiskPath;
	private final boolean mounted;
	private final boolean deleted;
	private final boolean enabled;
	private final long sizeInBlocks;
	private final int type;
	private final long major;
	private final long minor;
	private final int hostType;
	private int parentType;

	public GetPartitionsListData(String devicePath, String mountPoint, String parentDiskPath, boolean mounted, boolean deleted,
			boolean enabled, long sizeInBlocks, int type, long major, long minor, int hostType) {
		this.devicePath = devicePath;
		this.mountPoint = mountPoint;
		this.parentDiskPath = parentDiskPath;
		this.mounted = mounted;
		this.deleted = deleted;
		this.enabled = enabled;
		this.sizeInBlocks = sizeInBlocks;
		this.type = type;
		this.major = major;
		this.minor = minor;
		this.hostType = hostType;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public String getParentDiskPath() {
		return parentDiskPath;
	}

	public boolean isMounted() {
		return mounted;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getSizeInBlocks() {
		return sizeInBlocks;
	}

	/**
	 * The device type code for a whole disk, the file system type code for a partition.
	 */
	public int getType() {
		return type;
	}

	public long getMajor() {
		return major;
	}

	public long getMinor() {
		return minor;
	}

	public int getHostType() {
		return hostType;
	}

	public int getParentType() {
		return parentType;
	}

	public void setParentType(Integer parentType) {
		this.parentType = (parentType == null) ? 0 : parentType.intValue();
	}

	/**
	 * True for a whole disk: a device with no parent disk of its own.
	 */
	public boolean isEntireDisk() {
		return (parentDiskPath == null) || parentDiskPath.isEmpty() || parentDiskPath.equals(devicePath);
	}
}
