package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Cleans up the unfinished incrementals of the given disks (their partition tables) in the host's
 * active disk safe: removes each one's files and record.
 */
public class DiskCleanupWorker extends TaskWorker {

	private final Vector devicePaths;

	public DiskCleanupWorker(TaskSignal signal, TaskRun run, Vector devicePaths) {
		super(signal, run);
		this.devicePaths = devicePaths;
	}

	public void doWork() throws ServerException, InterruptedException {
		if (devicePaths == null) {
			return;
		}
		Host host = run.getHost();
		Set set = host.getActiveSet();
		QuotaTracker quota = new QuotaTracker(signal, set, true);
		try {
			File dir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
			for (Iterator i = devicePaths.iterator(); i.hasNext();) {
				signal.checkInterrupt();
				BaseDevice device;
				try {
					device = getDevice((String) i.next(), host);
				} catch (OMNotFoundException e) {
					continue;
				}
				SeedCleanupWorker.cleanupUnfinished(signal, run, set, dir, device, quota);
			}
		} finally {
			quota.close();
		}
	}

	/**
	 * The device of the given path to clean up.
	 */
	protected BaseDevice getDevice(String devicePath, Host host) throws ServerException {
		return PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(devicePath, host);
	}
}
