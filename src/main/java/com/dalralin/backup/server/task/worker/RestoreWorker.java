package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Restores partitions from their recovery points to the target host's agent. For each partition it
 * finds the finished recovery point and opens the partition's file layer; then it connects to the
 * target agent. The agent's request for writing a partition's blocks is not in the code, so the worker
 * stops there with an error.
 */
public class RestoreWorker extends TaskWorker {

	private static Logger logger = Logger.getLogger(RestoreWorker.class.getName());

	private final long setID;
	private final Vector restorePartitions;
	private final String passphrase;

	private boolean toSameHost = true;
	private UUID altHostID;
	private String altHostName;
	private boolean dryRun;
	private boolean verifyOnly;

	public RestoreWorker(TaskSignal signal, TaskRun run, long setID, Vector restorePartitions, String passphrase) {
		super(signal, run);
		this.setID = setID;
		this.restorePartitions = restorePartitions;
		this.passphrase = passphrase;
	}

	public void setTarget(boolean toSameHost, UUID altHostID, String altHostName) {
		this.toSameHost = toSameHost;
		this.altHostID = altHostID;
		this.altHostName = altHostName;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	public void setVerifyOnly(boolean verifyOnly) {
		this.verifyOnly = verifyOnly;
	}

	public void doWork() throws ServerException, InterruptedException {
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		Host host = run.getHost();
		Set set = peers.getSetPeerClient().doGetByPK(setID, host);
		if (set.isUsingEncryption() && passphrase == null) {
			throw new ServerException(String.valueOf(setID));
		}
		for (Iterator i = restorePartitions.iterator(); i.hasNext();) {
			signal.checkInterrupt();
			RestoreDevices devices = (RestoreDevices) i.next();
			Partition partition = peers.getPartitionPeerClient().doGetByPK(devices.getFromDev(), host);
			Incremental incremental = peers.getIncrementalPeerClient().doGetByPK(devices.getIncrementalID(), set, partition);
			if (!incremental.isIncrementalFinished()) {
				throw new ServerException(partition.getDevicePath() + ": " + incremental.getIncrementalID());
			}
			PartitionFileLayer layer = FileLayerFactory.getInstance().open(host, set, partition, true);
			try {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), devices.getFromDev() + " -> " + devices.getToDev()));
				AgentSocket socket = PartitionRestoreWorker.connectToTarget(run, host, toSameHost, altHostID, altHostName);
				try {
					throw new ServerException(RestoreWorker.class.getSimpleName() + ": " + devices.getToDev());
				} finally {
					socket.sendDisconnect();
				}
			} finally {
				FileLayerFactory.getInstance().release(layer);
			}
		}
	}
}
