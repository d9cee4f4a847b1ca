/*
 * Runs a disk safe repair for one set, optionally narrowed to a device ID, by handing both to a
 * single RepairDiskSafeWorker. It has no cleanup work, and a worker failure is passed to
 * fatalError instead of being thrown from executeTask.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.RepairDiskSafeWorker;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

/**
 * Task that runs a disk safe repair for a set.
 */
public class RepairDiskSafeTask extends Task {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(RepairDiskSafeTask.class
			.getName());

	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 8 };

	private long setID;

	/**
	 * Left null by the one-argument constructor and passed to the worker as it is.
	 */
	private String deviceID;

	/**
	 * Turns a string kept in scrambled form in this class back into its text.
	 */
	private static String decode(String encoded) {
		// Same XOR scheme as in the other task classes, with this class's own five keys cycling by
		// position.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public RepairDiskSafeTask(long setID) {
		super();
		this.setID = setID;
	}

	public RepairDiskSafeTask(long setID, String deviceID) {
		super();
		this.setID = setID;
		this.deviceID = deviceID;
	}

	public long getSetID() {
		return setID;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		// Returns null rather than the run, since there is nothing to clean up.
		return null;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// The worker is built before the interrupt check, so an interruption there stops the task
		// before doWork runs.
		TaskWorker worker = new RepairDiskSafeWorker(getSignal(), run, setID, deviceID);
		updateProgress(-99);
		signal.checkInterrupt();
		try {
			worker.doWork();
		} catch (ServerException ex) {
			fatalError(ex);
		}

		// A run state of -1 is left as it is; any other state is marked finished OK.
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	@Override
    public String getClassName() {
		return this.getClass().getName();
	}

	@Override
    public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
    public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
    public String getTaskName() {
		return DESCRIPTION;
	}

	@Override
    public int getTaskType() {
		// Returns a fixed type of 0, with no TYPE constant as in the partition tasks.
		return 0;
	}

	@Override
    public boolean needsTaskLock() {
		return true;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(DESCRIPTION);
		return sb.toString();
	}

}
