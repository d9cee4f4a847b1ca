package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps at most the given number of finished recovery points of each device of a disk safe: the oldest
 * above that number are marked deleted (a shrink then frees their space).
 */
public class EnforceMaxIncrementalsTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EnforceMaxIncrementalsTask.class.getName());

	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	private final long setID;
	private final int maxIncrementals;

	public EnforceMaxIncrementalsTask(Set set, int maxIncrementals) {
		super();
		this.setID = set.getSetID();
		this.maxIncrementals = maxIncrementals;
	}

	/**
	 * A maximum of zero or less keeps every recovery point.
	 */
	public static boolean isUnlimitedIncrementals(int maxIncrementals) {
		return maxIncrementals <= 0;
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		if (!isUnlimitedIncrementals(maxIncrementals)) {
			IncrementalPeerClient peer = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient();
			Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, run.getHost());
			List all = new ArrayList();
			try {
				all.addAll(peer.doGetAllSet(set, 0, Integer.MAX_VALUE));
			} catch (OMNotFoundException e) {
				// no recovery points
			}
			List expired = selectExpired(all, maxIncrementals);
			for (Iterator i = expired.iterator(); i.hasNext();) {
				signal.checkInterrupt();
				Incremental inc = (Incremental) i.next();
				peer.doSetIncrementalIsDeleted(inc, true);
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), inc.getDevice().getDevicePath() + ": " + inc.getIncrementalID()));
			}
		}
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	/**
	 * The finished, not yet deleted recovery points above the maximum for their device, oldest first
	 * (a device's recovery points are ordered by id).
	 */
	static List selectExpired(List incrementals, int maxIncrementals) {
		Map byDevice = new LinkedHashMap();
		for (Iterator i = incrementals.iterator(); i.hasNext();) {
			Incremental inc = (Incremental) i.next();
			if (!inc.isIncrementalFinished() || inc.isDeleted()) {
				continue;
			}
			String device = inc.getDevice().getDevicePath();
			List list = (List) byDevice.get(device);
			if (list == null) {
				list = new ArrayList();
				byDevice.put(device, list);
			}
			list.add(inc);
		}
		List expired = new ArrayList();
		for (Iterator i = byDevice.values().iterator(); i.hasNext();) {
			List list = (List) i.next();
			list.sort((a, b) -> Long.compare(((Incremental) a).getIncrementalID(), ((Incremental) b).getIncrementalID()));
			if (list.size() > maxIncrementals) {
				expired.addAll(list.subList(0, list.size() - maxIncrementals));
			}
		}
		return expired;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
