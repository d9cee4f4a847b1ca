package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Repairs the file layers of a disk safe: of the one partition given, or of every partition of the host.
 */
public class RepairDiskSafeWorker extends TaskWorker {

	private static Logger logger = Logger.getLogger(RepairDiskSafeWorker.class.getName());

	private final long setID;
	private final String deviceID;

	public RepairDiskSafeWorker(TaskSignal signal, TaskRun run, long setID, String deviceID) {
		super(signal, run);
		this.setID = setID;
		this.deviceID = deviceID;
	}

	public void doWork() throws ServerException, InterruptedException {
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		List partitions = VerifyDiskSafeWorker.getPartitions(host, (deviceID == null) ? null : Collections.singletonList(deviceID));
		int done = 0;
		for (Object o : partitions) {
			signal.checkInterrupt();
			Partition partition = (Partition) o;
			PartitionFileLayer layer = FileLayerFactory.getInstance().open(host, set, partition, false);
			try {
				layer.repair();
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), partition.getDevicePath()));
			} finally {
				FileLayerFactory.getInstance().release(layer);
			}
			reportProgress(++done * 100 / partitions.size());
		}
	}
}
