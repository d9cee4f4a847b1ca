package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

import java.io.Serializable;

/**
 * Deletes the task runs of one host older than the days to keep. New hosts get a weekly schedule of it
 * when createLogCleanupTaskForNewHosts is set.
 */
public class HostLogCleanupTask extends LogCleanupTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private static boolean createLogCleanupTaskForNewHosts = true;

	public static boolean getCreateLogCleanupTaskForNewHosts() {
		return createLogCleanupTaskForNewHosts;
	}

	public static void setCreateLogCleanupTaskForNewHosts(boolean create) {
		createLogCleanupTaskForNewHosts = create;
	}

	protected int deleteOlderThan(int days) throws ServerException {
		return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllOlderThanByHost(run.getHostID(), days);
	}

	public int[] getRequiredPermissions() {
		return DeleteTask.REQUIRED_PERMISSIONS;
	}

	public boolean isSystemTask() {
		return false;
	}

	public boolean isDeletableTask() {
		return true;
	}
}
