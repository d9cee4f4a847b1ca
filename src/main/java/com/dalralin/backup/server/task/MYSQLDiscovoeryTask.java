package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;

import java.io.Serializable;

/**
 * Asks the host's agent about a MySQL instance (its data directories and the partition they are on).
 * The agent's request for it is not in the code: the task stops with an error.
 */
public class MYSQLDiscovoeryTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	private final transient MYSQLInstance instance;

	public MYSQLDiscovoeryTask(MYSQLInstance instance) {
		super();
		this.instance = instance;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		throw new ServerException(getTaskName() + ": " + instance.getMysqlSocket());
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
