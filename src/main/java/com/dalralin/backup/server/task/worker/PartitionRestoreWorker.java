package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

/**
 * Restores the partition table of a plain disk from a recovery point to the target host's agent.
 * It finds the disk's recovery point in the disk safe and connects to the target agent; the agent's
 * request for writing a partition table is not in the code, so the worker stops there with an error.
 */
public class PartitionRestoreWorker extends TaskWorker {

	private static Logger logger = Logger.getLogger(PartitionRestoreWorker.class.getName());

	protected final long setID;
	protected final Disk disk;
	protected final int workerNumber;
	protected final RestoreDevices devices;

	private boolean toSameHost = true;
	private UUID altHostID;
	private String altHostName;

	public PartitionRestoreWorker(TaskSignal signal, TaskRun run, long setID, Disk disk, int workerNumber, RestoreDevices devices) {
		super(signal, run);
		this.setID = setID;
		this.disk = disk;
		this.workerNumber = workerNumber;
		this.devices = devices;
	}

	/**
	 * Restores to the task's host, or to another host given by id or, failing that, by name.
	 */
	public void setTargetHost(boolean toSameHost, UUID altHostID, String altHostName) {
		this.toSameHost = toSameHost;
		this.altHostID = altHostID;
		this.altHostName = altHostName;
	}

	public void doWork() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		Incremental incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(devices.getIncrementalID(), set, disk);
		if (!incremental.isIncrementalFinished()) {
			throw new ServerException(disk.getDevicePath() + ": " + incremental.getIncrementalID());
		}
		signal.checkInterrupt();
		AgentSocket socket = connectToTarget(run, host, toSameHost, altHostID, altHostName);
		try {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), workerNumber + ": " + devices.getFromDev() + " -> " + devices.getToDev()));
			throw new ServerException(getClass().getSimpleName() + ": " + devices.getToDev());
		} finally {
			socket.sendDisconnect();
		}
	}

	/**
	 * Connects to the agent of the host to restore to: the task's host, or another host given by id or,
	 * failing that, by name.
	 */
	static AgentSocket connectToTarget(TaskRun run, Host host, boolean toSameHost, UUID altHostID, String altHostName) throws ServerException {
		Host target = host;
		boolean created = false;
		if (!toSameHost) {
			if (altHostID != null) {
				target = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(altHostID);
			} else {
				target = new Host(null, altHostName, -1, new Quota(-1L));
				created = true;
			}
		}
		try {
			return new AgentSocket(run.getTask(), target, true, created);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
	}
}
