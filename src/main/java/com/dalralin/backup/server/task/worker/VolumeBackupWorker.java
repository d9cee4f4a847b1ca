package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.part.PartitionBackupWorker;

/**
 * Backs up the layout of an MD raid or LVM volume into the host's active disk safe; it stops where
 * the disk's partition table backup does.
 */
public class VolumeBackupWorker extends PartitionBackupWorker {

	public VolumeBackupWorker(TaskSignal signal, TaskRun run, Disk disk, IncrementalGroup group) {
		super(signal, run, disk, group);
	}
}
