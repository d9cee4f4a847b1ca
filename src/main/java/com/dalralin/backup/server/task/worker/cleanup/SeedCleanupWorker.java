package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Cleans up after a seed (first, full) backup of a partition that did not finish: removes the
 * unfinished seed's incremental file. Also removes unfinished incrementals with their files.
 */
public class SeedCleanupWorker extends TaskWorker {

	private static Logger logger = Logger.getLogger(SeedCleanupWorker.class.getName());

	/** When set, the cleanup loops check one item each and missing files do not end a step. */
	public static boolean MODEL_CHECKS;

	private final Set set;
	private final Partition partition;

	public SeedCleanupWorker(TaskSignal signal, TaskRun run, Set set, Partition partition) {
		super(signal, run);
		this.set = set;
		this.partition = partition;
	}

	public void doWork() throws ServerException, InterruptedException {
		Incremental incremental;
		try {
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetPartition(set, partition);
		} catch (OMNotFoundException e) {
			return;
		}
		if (incremental.isIncrementalFinished() || !incremental.isSeed()) {
			return;
		}
		File file = PartitionFileLayer.getIncrementalFile(incremental, set.getHost());
		deleteFile(run, file, null);
	}

	/**
	 * Removes the incremental file of an incremental being deleted from the given set directory,
	 * counting the freed bytes.
	 */
	public static void cleanupIncremental(TaskSignal signal, TaskRun run, Set set, File dir, Incremental incremental, QuotaTracker quota)
			throws ServerException, InterruptedException {
		signal.checkInterrupt();
		File file = new File(dir, PartitionFileLayer.getIncrementalFile(incremental, set.getHost()).getName());
		deleteFile(run, file, quota);
	}

	/**
	 * Removes the unfinished incrementals of a device, last first, with their files.
	 */
	public static void cleanupUnfinished(TaskSignal signal, TaskRun run, Set set, File dir, BaseDevice device, QuotaTracker quota)
			throws ServerException, InterruptedException {
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		while (true) {
			Incremental incremental;
			try {
				incremental = peers.getIncrementalPeerClient().doGetLastSetBaseDevice(set, device);
			} catch (OMNotFoundException e) {
				return;
			}
			if (incremental.isIncrementalFinished()) {
				return;
			}
			cleanupIncremental(signal, run, set, dir, incremental, quota);
			peers.getPeerClient().doDelete(incremental);
		}
	}

	private static void deleteFile(TaskRun run, File file, QuotaTracker quota) throws ServerException {
		if (!file.exists()) {
			return;
		}
		long size = file.length();
		if (!file.delete()) {
			throw new ServerException(file.getAbsolutePath());
		}
		if (quota != null) {
			quota.writeUsed(-size);
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), file.getAbsolutePath()));
	}
}
