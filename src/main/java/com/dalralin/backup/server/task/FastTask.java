package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;

import java.io.Serializable;

/**
 * A task of the fast queue (TYPE_FAST_TASK) named by its class, with nothing to clean up.
 */
public abstract class FastTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;

	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public String toString() {
		return getTaskName();
	}

	public String getTaskName() {
		return getClass().getSimpleName();
	}

	public String getTaskDescription() {
		return getTaskName();
	}

	public String getClassName() {
		return getClass().getName();
	}

	public int getTaskType() {
		return TYPE_FAST_TASK;
	}
}
