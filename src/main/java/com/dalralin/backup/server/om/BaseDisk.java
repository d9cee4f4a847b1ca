package com.dalralin.backup.server.om;

/**
 * A whole disk of a host (plain, MD, LVM, loop or LDM) as DiskPeer stores it.
 */
public class BaseDisk extends BaseDevice {

	private static final long serialVersionUID = 1L;

	public DiskPeer peer;

	public BaseDisk(String devicePath) {
		this(devicePath, DISK_TYPE);
	}

	public BaseDisk(String devicePath, int deviceType) {
		super(devicePath, deviceType);
		init();
	}

	public BaseDisk(String devicePath, Host host) {
		this(devicePath, host, DISK_TYPE);
	}

	public BaseDisk(String devicePath, Host host, int deviceType) {
		super(devicePath, host, deviceType);
		init();
	}

	public BaseDisk(String devicePath, Host host, int deviceType, boolean enabled) {
		super(devicePath, host, deviceType, enabled);
		init();
	}

	private void init() {
		peer = new DiskPeer();
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}
}
