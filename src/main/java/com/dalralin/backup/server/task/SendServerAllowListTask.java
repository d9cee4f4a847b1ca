package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

/**
 * Sends the host's agent the list of cluster servers allowed to connect to it (all of them, or the
 * one server given). The agent's request for it is not in the code: the task stops with an error.
 */
public class SendServerAllowListTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int[] REQUIRED_PERMISSIONS = { -1 };

	private final UUID destServerID;

	public SendServerAllowListTask() {
		this(null);
	}

	public SendServerAllowListTask(UUID destServerID) {
		super();
		this.destServerID = destServerID;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		throw new ServerException(getTaskName() + ": " + destServerID);
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
