package com.dalralin.backup.server.task.worker.part;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

/**
 * Backs up the partition table of a disk into the host's active disk safe, as one recovery point of
 * the incremental group. It connects to the host's agent; the agent's request for reading a partition
 * table is not in the code, so the worker stops there with an error.
 */
public class PartitionBackupWorker extends TaskWorker {

	protected final Disk disk;
	protected final IncrementalGroup group;

	public PartitionBackupWorker(TaskSignal signal, TaskRun run, Disk disk, IncrementalGroup group) {
		super(signal, run);
		this.disk = disk;
		this.group = group;
	}

	public void doWork() throws ServerException, InterruptedException {
		signal.checkInterrupt();
		AgentSocket socket;
		try {
			socket = new AgentSocket(run.getTask(), run.getHost());
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		try {
			throw new ServerException(getClass().getSimpleName() + ": " + disk.getDevicePath());
		} finally {
			socket.sendDisconnect();
		}
	}
}
