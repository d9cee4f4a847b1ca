package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Verifies a disk safe: for each partition (those given, or all of the host's) it opens the partition's
 * file layer, which checks the layer's files, and checks that each finished recovery point to verify
 * (the one given, the last one, or all) has its incremental file with a readable header.
 */
public class VerifyDiskSafeWorker extends TaskWorker {

	private static Logger logger = Logger.getLogger(VerifyDiskSafeWorker.class.getName());

	private final long setID;
	private Vector partitionDevicePaths;
	private boolean verifyLastIncremental;
	private long verifyIncrementalID = -1L;

	public VerifyDiskSafeWorker(TaskSignal signal, TaskRun run, long setID) {
		super(signal, run);
		this.setID = setID;
	}

	public void doWork() throws ServerException, InterruptedException {
		PeerClientFactory peers = PeerClientFactory.getPeerClientFactory();
		Host host = run.getHost();
		Set set = peers.getSetPeerClient().doGetByPK(setID, host);
		List partitions = getPartitions(host, partitionDevicePaths);
		int done = 0;
		for (Object o : partitions) {
			signal.checkInterrupt();
			Partition partition = (Partition) o;
			List incrementals = selectIncrementals(peers.getIncrementalPeerClient(), set, partition);
			if (!incrementals.isEmpty()) {
				PartitionFileLayer layer = FileLayerFactory.getInstance().open(host, set, partition, true);
				try {
					for (Iterator i = incrementals.iterator(); i.hasNext();) {
						signal.checkInterrupt();
						Incremental inc = (Incremental) i.next();
						if (!layer.hasIncrementalFile(inc)) {
							throw new ServerException(partition.getDevicePath() + ": " + inc.getIncrementalID());
						}
						PartitionFileLayer.readHeader(inc);
						logger.info(new TaskLog4JMsg(run.getTaskRunID(), partition.getDevicePath() + ": " + inc.getIncrementalID()));
					}
				} finally {
					FileLayerFactory.getInstance().release(layer);
				}
			}
			reportProgress(++done * 100 / partitions.size());
		}
	}

	/**
	 * The partitions of the given device paths, or all of the host's when none are given.
	 */
	static List getPartitions(Host host, List devicePaths) throws ServerException {
		List partitions = new ArrayList();
		if (devicePaths != null) {
			for (Iterator i = devicePaths.iterator(); i.hasNext();) {
				partitions.add(PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK((String) i.next(), host));
			}
		} else {
			try {
				partitions.addAll(PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE));
			} catch (OMNotFoundException e) {
				// no partitions
			}
		}
		return partitions;
	}

	/**
	 * The finished recovery points of a partition to verify.
	 */
	private List selectIncrementals(IncrementalPeerClient peer, Set set, Partition partition) throws ServerException {
		List list = new ArrayList();
		try {
			if (verifyIncrementalID >= 0L) {
				list.add(peer.doGetByPK(verifyIncrementalID, set, partition));
			} else if (verifyLastIncremental) {
				list.add(peer.doGetLastFinishedSetPartition(set, partition));
			} else {
				list.addAll(peer.doGetAllSetPartition(set, partition, 0, Integer.MAX_VALUE));
			}
		} catch (OMNotFoundException e) {
			return list;
		}
		for (Iterator i = list.iterator(); i.hasNext();) {
			if (!((Incremental) i.next()).isIncrementalFinished()) {
				i.remove();
			}
		}
		return list;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}

	public void setVerifyIncrementalID(long verifyIncrementalID) {
		this.verifyIncrementalID = verifyIncrementalID;
	}
}
