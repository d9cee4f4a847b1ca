package com.dalralin.backup.server.task.worker.alternate;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.cleanup.SeedCleanupWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Cleans up the unfinished incrementals of the given partitions backed up by the alternate (block
 * store) partition worker: the block store writes a recovery point in one transaction, so only the
 * incremental's file and record are left to remove.
 */
public class AlternatePartitionCleanupWorker extends TaskWorker {

	private final Vector partitionDevicePaths;

	public AlternatePartitionCleanupWorker(TaskSignal signal, TaskRun run, Vector partitionDevicePaths) {
		super(signal, run);
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public void doWork() throws ServerException, InterruptedException {
		if (partitionDevicePaths == null) {
			return;
		}
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		Host host = run.getHost();
		Set set = host.getActiveSet();
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			File dir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
			for (Iterator i = partitionDevicePaths.iterator(); i.hasNext();) {
				signal.checkInterrupt();
				Partition partition;
				try {
					partition = peers.getPartitionPeerClient().doGetByPK((String) i.next(), host);
				} catch (OMNotFoundException e) {
					continue;
				}
				SeedCleanupWorker.cleanupUnfinished(signal, run, set, dir, partition, quota);
			}
		} finally {
			quota.close();
		}
	}
}
