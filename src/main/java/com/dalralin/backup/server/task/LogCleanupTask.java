package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * The system task that deletes the task runs, with their log messages, older than the days to keep.
 */
public class LogCleanupTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(LogCleanupTask.class.getName());

	public static final int[] REQUIRED_PERMISSIONS = { -1 };
	public static final int DEFAULT_DAYS_TO_KEEP = 30;

	private int daysToKeep = DEFAULT_DAYS_TO_KEEP;

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		int deleted = deleteOlderThan(daysToKeep);
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), String.valueOf(deleted)));
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	/**
	 * Deletes the task runs older than the given days.
	 *
	 * @return how many were deleted
	 */
	protected int deleteOlderThan(int days) throws ServerException {
		return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllOlderThan(days);
	}

	public int getDaysToKeep() {
		return daysToKeep;
	}

	public void setDaysToKeep(int daysToKeep) {
		this.daysToKeep = daysToKeep;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public boolean isSystemTask() {
		return true;
	}

	public boolean isDeletableTask() {
		return false;
	}
}
