package com.dalralin.backup.server.om;

/**
 * A partition of a host as PartitionPeer stores it: its file system type, the disk it lies on
 * and where it is mounted.
 */
public class BasePartition extends BaseDevice {

	private static final long serialVersionUID = 1L;

	public PartitionPeer peer;

	protected int fsType;
	protected String parentDevicePath;
	protected String deviceMountPoint;

	public BasePartition(String devicePath) {
		super(devicePath, PARTITION_TYPE);
		init();
	}

	public BasePartition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint) {
		super(devicePath, host, PARTITION_TYPE);
		init();
		this.parentDevicePath = parentDevicePath;
		this.fsType = fsType;
		this.deviceMountPoint = deviceMountPoint;
	}

	private void init() {
		peer = new PartitionPeer();
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	public int getFSType() {
		return fsType;
	}

	public void setFSType(int fsType) {
		this.fsType = fsType;
		setModified(true);
	}

	public String getParentDevicePath() {
		return parentDevicePath;
	}

	public void setParentDevicePath(String parentDevicePath) {
		this.parentDevicePath = parentDevicePath;
		setModified(true);
	}

	public String getDeviceMountPoint() {
		return deviceMountPoint;
	}

	public void setDeviceMountPoint(String deviceMountPoint) {
		this.deviceMountPoint = deviceMountPoint;
		setModified(true);
	}
}
