package com.dalralin.backup.server.task.worker.alternate;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.cleanup.DiskCleanupWorker;
import com.dalralin.util.ServerException;

import java.util.Vector;

/**
 * Cleans up the unfinished incrementals of the given partitions backed up by the alternate (block
 * store) partition worker: the block store writes a recovery point in one transaction, so only the
 * incremental's file and record are left to remove.
 */
public class AlternatePartitionCleanupWorker extends DiskCleanupWorker {

	public AlternatePartitionCleanupWorker(TaskSignal signal, TaskRun run, Vector partitionDevicePaths) {
		super(signal, run, partitionDevicePaths);
	}

	protected BaseDevice getDevice(String devicePath, Host host) throws ServerException {
		return PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath, host);
	}
}
