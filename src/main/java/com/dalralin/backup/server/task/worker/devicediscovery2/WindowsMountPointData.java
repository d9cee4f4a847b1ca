package com.dalralin.backup.server.task.worker.devicediscovery2;

import java.io.Serializable;

/**
 * A Windows volume mounted on a directory: the volume's name and the mount point directory.
 */
public class WindowsMountPointData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String windowsVolumeName;
	private String mountPointDir;

	public WindowsMountPointData() {
	}

	public WindowsMountPointData(String windowsVolumeName, String mountPointDir) {
		this.windowsVolumeName = windowsVolumeName;
		this.mountPointDir = mountPointDir;
	}

	public String getWindowsVolumeName() {
		return windowsVolumeName;
	}

	public void setWindowsVolumeName(String windowsVolumeName) {
		this.windowsVolumeName = windowsVolumeName;
	}

	public String getMountPointDir() {
		return mountPointDir;
	}

	public void setMountPointDir(String mountPointDir) {
		this.mountPointDir = mountPointDir;
	}
}
