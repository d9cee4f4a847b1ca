package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * A task that deletes stored backup data and the records that describe it. When the storage is out of
 * reach (its worker is disconnected), a task that supports it deletes the records only.
 */
public abstract class DeleteTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	private boolean onlyDeleteFromDB;

	/**
	 * Whether this task can do its work on the records alone.
	 */
	public boolean supportsOnlyDeleteFromDB() {
		return false;
	}

	public boolean isOnlyDeleteFromDB() {
		return onlyDeleteFromDB;
	}

	public void setOnlyDeleteFromDB(boolean onlyDeleteFromDB) {
		this.onlyDeleteFromDB = onlyDeleteFromDB;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
