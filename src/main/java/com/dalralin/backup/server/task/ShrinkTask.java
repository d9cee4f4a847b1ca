package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Frees the space of a disk safe's recovery points marked deleted: removes each one's incremental file
 * and its record, and takes the freed bytes off the disk safe's and the host's usage.
 */
public class ShrinkTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ShrinkTask.class.getName());

	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	private final long setID;

	public ShrinkTask(long setID) {
		super();
		this.setID = setID;
	}

	public ShrinkTask(Set set) {
		this(set.getSetID());
	}

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Host host = run.getHost();
		IncrementalPeerClient peer = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		long freed = 0L;
		try {
			for (Iterator i = peer.doGetAllSet(set, 0, Integer.MAX_VALUE).iterator(); i.hasNext();) {
				signal.checkInterrupt();
				Incremental inc = (Incremental) i.next();
				if (!inc.isDeleted()) {
					continue;
				}
				File file = PartitionFileLayer.getIncrementalFile(inc, host);
				long size = file.length();
				if (file.exists() && !file.delete()) {
					throw new ServerException(file.getPath());
				}
				freed += size;
				PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(inc);
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), inc.getDevice().getDevicePath() + ": " + inc.getIncrementalID()));
			}
		} catch (OMNotFoundException e) {
			// no recovery points
		}
		if (freed > 0L) {
			set.updateUsage(-freed);
			host.syncDiskUsageWithSets();
		}
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	public long getSetID() {
		return setID;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
