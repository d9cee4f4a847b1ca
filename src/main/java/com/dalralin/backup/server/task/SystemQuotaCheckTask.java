package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The system task that recounts each host's disk usage from its disk safes and warns of the hosts whose
 * usage is over their quota.
 */
public class SystemQuotaCheckTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SystemQuotaCheckTask.class.getName());

	public static final int[] REQUIRED_PERMISSIONS = { -1 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		int over = 0;
		try {
			for (Iterator i = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE).iterator(); i.hasNext();) {
				signal.checkInterrupt();
				Host host = (Host) i.next();
				host.syncDiskUsageWithSets();
				if (isOverQuota(host.getQuota(), host.getUsage())) {
					over++;
					logger.warn(new TaskLog4JMsg(run.getTaskRunID(), host.getHostName() + ": " + Quota.getFriendlyString(host.getUsage()) + " > " + host.getQuota()));
				}
			}
		} catch (OMNotFoundException e) {
			// no hosts
		}
		if (run.getRunState() != -1) {
			if (over > 0) {
				run.setRunState(TaskRun.STATE_FINISHED | TaskRun.STATE_WARN);
				saveTaskRun();
			} else {
				setStateFinishedOK();
			}
		}
		return run;
	}

	/**
	 * Whether a usage is over a quota: never for no quota or an unlimited one.
	 */
	public static boolean isOverQuota(Quota quota, long usage) {
		return (quota != null) && !quota.isUnlimited() && (usage > quota.getQuota());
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
