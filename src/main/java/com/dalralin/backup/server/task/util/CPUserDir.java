package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/**
 * A directory a control panel user may browse, as the agent reports it at login: the
 * directory's path, the mount point (drive) it lies on, the device of that mount point
 * and the device's file system type.
 */
public class CPUserDir implements Serializable {

	private static final long serialVersionUID = 1L;

	public static boolean stopFlag;

	private final String name;
	private final String mountPoint;
	private final String device;
	private final String type;

	public CPUserDir(String name, String mountPoint, String device, String type) {
		this.name = name;
		this.mountPoint = mountPoint;
		this.device = device;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getDevice() {
		return device;
	}

	/**
	 * The directory's path inside its device: the path after the mount point, with '/' separators.
	 */
	public String getPathInDevice() {
		String path = name;
		if (mountPoint != null && path.startsWith(mountPoint)) {
			path = path.substring(mountPoint.length());
		}
		path = path.replace('\\', '/');
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		return path;
	}
}
