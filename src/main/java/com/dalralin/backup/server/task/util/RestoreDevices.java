package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/**
 * One device to restore: the device backed up, the device to restore it to, and the recovery point
 * (incremental) to restore.
 */
public class RestoreDevices implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fromDev;
	private final String toDev;
	private final long incrementalID;

	public RestoreDevices(String fromDev, String toDev, long incrementalID) {
		this.fromDev = fromDev;
		this.toDev = toDev;
		this.incrementalID = incrementalID;
	}

	public String getFromDev() {
		return fromDev;
	}

	public String getToDev() {
		return toDev;
	}

	public long getIncrementalID() {
		return incrementalID;
	}
}
