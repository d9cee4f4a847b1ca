package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;

/**
 * Restores an MD raid or LVM volume's layout from a recovery point to the target host's agent, after
 * the plain disks; it stops where the partition restore does.
 */
public class VolumeRestoreWorker extends PartitionRestoreWorker {

	public VolumeRestoreWorker(TaskSignal signal, TaskRun run, long setID, Disk disk, int workerNumber, RestoreDevices devices) {
		super(signal, run, setID, disk, workerNumber, devices);
	}
}
