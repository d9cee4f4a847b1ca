/*
 * Backs up a list of disk IDs for the run's host by looking up each disk and handing it to a
 * worker picked by its type: MD or LVM volumes go to VolumeBackupWorker, partition-table disks go
 * to PartitionBackupWorker, and any other type is skipped. The device list and incremental group
 * from the constructor are shared by executeTask and cleanupTask, and cleanupTask passes the same
 * list to DiskCleanupWorker. The incremental group is transient, so it is dropped when the task is
 * serialized, while the device list is kept.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.cleanup.DiskCleanupWorker;
import com.dalralin.backup.server.task.worker.part.PartitionBackupWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.VolumeBackupWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class that does a partition based backup of MD, LVM and partition table
 * devices.
 */
public class PartBackupTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(PartBackupTask.class
			.getName());

	public static final String DESCRIPTION = decode("");
	public static final String NAME = decode("");
	public static final int TYPE = 1;

	/**
	 * Returned by getRequiredPermissions as this same array instance, so changing an element
	 * changes it for every caller.
	 */
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 8 };

	/**
	 * Raw Vector; executeTask casts each element to String and uses it as a disk primary key
	 * together with the run's host.
	 */
	protected Vector devices;

	protected transient IncrementalGroup incrementalGroup;

	/**
	 * Message pieces indexed by the numbers beside them, joined with disk IDs or exception
	 * messages to build log lines and errors.
	 */
	private static final String[] lookupStrings = {
	    /* 0 */decode(""),
	    /* 1 */decode(""),
	    /* 2 */decode(""),
	    /* 3 */decode(""),
	    /* 4 */decode(""),
	    /* 5 */decode(""),
	    /* 6 */decode(""),};

	/**
	 * Turns a string kept in scrambled form in this class back into its text.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, so
		// applying the method twice returns the input; interning makes equal results share one
		// instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 65;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public PartBackupTask(Vector devices, IncrementalGroup ig) {
		super();
		this.devices = devices;
		this.incrementalGroup = ig;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {

		if (logger.isDebugEnabled()) {
			logger.debug(lookupStrings[4]);
		}

		// A worker failure is logged as fatal, the state is set to error and the run is returned
		// rather than thrown, so the caller sees it only through the run state; the interrupt
		// checks before and after the work surface an interruption as InterruptedException.
		updateProgress(-99);
		signal.checkInterrupt();
		DiskCleanupWorker worker = new DiskCleanupWorker(getSignal(), run, devices);
		try {
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), lookupStrings[5]));
		} catch (ServerException ex) {
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), lookupStrings[6] + ex.getMessage()));
			if (logger.isDebugEnabled()) {
				logger.debug(lookupStrings[6], ex);
			}
			setStateError();
			return run;
		}
		signal.checkInterrupt();
		return run;
	}

	/**
	 * @return the TaskRun
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Iterator iter = devices.iterator();

		while (iter.hasNext()) {
			String diskID = (String) iter.next();
			signal.checkInterrupt();
			try {
				// An OMException becomes a ServerException that ends the whole loop, while a disk
				// that is not found is only logged as a warning and the loop moves on to the next
				// ID.
				Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(diskID,run.getHost());
				TaskWorker worker = null;
				// MD and LVM are tested first, so a disk that also reports a partition-table type
				// goes to the volume worker.
				if (disk.isMD() || disk.isLVM()) {
					worker = new VolumeBackupWorker(getSignal(), run, disk, incrementalGroup);
				}
				else if (disk.isPartTableType()) {
					worker = new PartitionBackupWorker(getSignal(), run, disk, incrementalGroup);
				}
				if (worker != null) {
					try {
						worker.doWork();
					} catch (ServerException ex) {
						// A worker's ServerException is handed to fatalError instead of
						// propagating from here.
						fatalError(ex);
					}
				}

			} catch (OMException e) {
				throw new ServerException(lookupStrings[3] + diskID + lookupStrings[1], e);
			} catch (OMNotFoundException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), lookupStrings[0] + diskID + lookupStrings[2] + lookupStrings[1]));
			}
		}

		// A run state of -1 is left as it is; any other state is marked finished OK, even when
		// disks were skipped as not found or of another type.
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	@Override
    public String getTaskName() {
		return NAME;
	}

	@Override
    public int getTaskType() {
		return TYPE;
	}

	@Override
    public boolean needsTaskLock() {
		return true;
	}

	@Override
    public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
    public String getClassName() {
		return PartBackupTask.class.getName();
	}

	@Override
    public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
    public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

}
