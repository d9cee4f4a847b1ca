package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Deletes a host marked deleted: the stored data and records of each of its disk safes, its schedules,
 * its task runs with their log messages, and the host record.
 */
public class DeleteHostTask extends DeleteTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long hostIDMost;
	private final long hostIDLeast;

	public DeleteHostTask(Host host) {
		super();
		this.hostIDMost = host.getHostID().getMostSignificantBits();
		this.hostIDLeast = host.getHostID().getLeastSignificantBits();
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		UUID hostID = new UUID(hostIDMost, hostIDLeast);
		Host host = peers.getHostPeerClient().doGetByPKIncludeDeleted(hostID);
		try {
			for (Iterator i = peers.getSetPeerClient().doGetAllHostIncludeDeleted(host, 0, Integer.MAX_VALUE).iterator(); i.hasNext();) {
				DeleteSafeSetTask.deleteSet(this, host, (Set) i.next(), isOnlyDeleteFromDB());
			}
		} catch (OMNotFoundException e) {
			// no disk safes
		}
		signal.checkInterrupt();
		try {
			for (Iterator i = peers.getScheduledTaskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE).iterator(); i.hasNext();) {
				ScheduledTask st = (ScheduledTask) i.next();
				peers.getTaskRunPeerClient().doRemoveAllFromScheduledTask(st);
				peers.getPeerClient().doDelete(st);
			}
		} catch (OMNotFoundException e) {
			// no schedules
		}
		peers.getTaskRunPeerClient().doDeleteAllTaskLogMsgsByHost(hostID);
		peers.getTaskRunPeerClient().doDeleteAllByHost(hostID);
		peers.getPeerClient().doDelete(host);
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	public long getHostIDMost() {
		return hostIDMost;
	}

	public long getHostIDLeast() {
		return hostIDLeast;
	}

	public boolean supportsOnlyDeleteFromDB() {
		return true;
	}

	public boolean canRunForDisabledHost() {
		return true;
	}
}
