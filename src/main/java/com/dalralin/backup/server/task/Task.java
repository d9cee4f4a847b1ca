/*
 * Runs one unit of server work on its own thread and records its lifecycle in a TaskRun.
 * setTaskRun must be called before the thread starts, because run() returns early without a run
 * and a valid ID. run() marks the TaskRun started, calls the subclass's executeTask, and maps each
 * exception to a logged message or an error state. If the run failed or a signal is set, and the
 * signal is not a kill, run() then calls cleanupTask. A DirtyException that carries a partition
 * key submits a RepairDiskSafeTask and retries the failed step once. At the end, the progress is
 * closed and the task is removed from the TaskManager queue.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.backup.server.cron.TaskManager;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.apache.log4j.Logger;

public abstract class Task extends Thread implements Serializable, Cloneable {
	/**
	 * Assigned at the end of the static initializer, after the message table is built.
	 */
	private static org.apache.log4j.Logger logger;

	private static final long serialVersionUID = 1L;

	public static final int TYPE_INVALID = -1;
	public static final int TYPE_FAST_TASK = 0;
	public static final int TYPE_BACKUP_TASK = 1;
	public static final int TYPE_RESTORE_TASK = 2;
	public static final int TYPE_MAKE_FILE_LIST_TASK = 3;
	public static final int TYPE_SEED_BACKUP_TASK = 4;
	public static final int TYPE_RESTORE_FILES_TASK = 5;

	public static final String NAME;

	public static final String DESCRIPTION;
	/**
	 * Equal to TYPE_FAST_TASK.
	 */
	public static final int TYPE = 0;
	/**
	 * The transient fields are dropped by serialization, so a clone() copy has no run, a zero ID
	 * and no signal until setTaskRun and getSignal are called.
	 */
	protected transient TaskRun run;
	protected transient long taskRunID;
	protected transient TaskSignal signal;
	protected transient boolean runCleanup;
	
	/**
	 * Not transient, so this flag survives clone().
	 */
	private boolean isSeconaryTask;

	private static final String[] messages;

	public Task() {
		super();
		init();
	}

	public void init() {
		run = null;
		// -1 means no TaskRun is assigned yet; run() refuses to execute in that case.
		taskRunID = -1L;
		runCleanup = false;
	}

	/**
	 * Persistence failures are only logged, so progress updates never abort the task.
	 */
	protected void updateProgress(int progress) {
		try {
			run.updateProgress(progress);
		} catch (OMException e) {
			logger.error(messages[25], e);
		} catch (OMNotFoundException e) {
			logger.error(messages[25], e);
		}
	}

	protected void saveTaskRun() {
		try {
			run.save();
		} catch (OMException e) {
			logger.error(messages[20], e);
		}
	}

	/**
	 * Each setState method writes a numeric state and a status message to the TaskRun, then
	 * persists it through saveTaskRun, where a failed save is logged but not thrown.
	 */
	protected void setStateQueued() {
		run.setRunState(2);
		run.setStatusMessage(messages[27]);
		run.setTimeEnded(null);
		saveTaskRun();
	}

	protected void setStateError() {
		run.setRunState(-1);
		run.setStatusMessage(messages[14]);
		saveTaskRun();
	}

	protected void setStateStarted() {
		run.setRunState(0);
		run.setStatusMessage(messages[26]);
		run.setTimeEnded(null);
		saveTaskRun();
	}

	protected void setStateFinishedOK() {
		run.setRunState(1);
		run.setStatusMessage(messages[15]);
		saveTaskRun();
	}

	protected void setProgressFinished() {
		run.setTimeEnded();
		run.setProgress(100);
		saveTaskRun();
	}

	public void setTaskRun(TaskRun run) {
		// The check runs only with assertions enabled. It lets the run be replaced when none is
		// set or the current ID is -1; otherwise the new run must have the same ID.
		assert ((this.run == null) || (this.run.getTaskRunID() == -1L) || (this.run
				.getTaskRunID() == run.getTaskRunID())) : (this.run.getTaskRunID() + messages[23] + run
				.getTaskRunID());

		this.run = run;
		this.taskRunID = this.run.getTaskRunID();
	}

	public void setRunCleanup(boolean runCleanup) {
		this.runCleanup = runCleanup;
	}

	public boolean isRunCleanup() {
		return runCleanup;
	}

	public void run() {
		// The thread is named from the task name and run ID, for example "Backup" and 42 give
		// "Backup42".
		this.setName(getTaskName() + "" + this.taskRunID);
		if (logger.isDebugEnabled()) {
			logger.debug(messages[2] + this.taskRunID + messages[7]);
		}
		// Creates the signal up front, because both finally blocks below read it even on the
		// early-return path.
		getSignal();
		try {
			if ((run == null) || (this.taskRunID == -1L)) {
				/* invalid use of Task object */
				logger.fatal(messages[2] + this.taskRunID + messages[10]);
				// This return still passes through the outer finally, which skips
				// setProgressFinished but calls deleteFromRunQueue with ID -1.
				return;
			}
			if(run.getHostID() != null){
				try {
					Host host = run.getHost();
					TaskLog4JMsg logMsg = new TaskLog4JMsg(run.getTaskRunID(), messages[6] + run.getTaskName() + messages[5] +
							host.getHostName() + messages[3] + host.getHostID()+"");
					logger.info(logMsg);
				}catch (OMException e){
					// If the host cannot be loaded, the run is marked as an error and the task
					// body is skipped.
					fatalError(e);
					return;
				}
			}
			if (runCleanup) {
				// On the cleanup-only path, the run is marked as an error when no signal is set or
				// the quota is exceeded. Other signals keep the current state.
				if ((!signal.isSignalSet()) || (signal.isQuotaExceeded())) {
					setStateError();
				}
				tryDoRunCleanup();
				return;
			}
			try {

				if (logger.isDebugEnabled()) {
					logger.debug(messages[2] + this.taskRunID + messages[11]);
				}
				setStateStarted();
				if (logger.isDebugEnabled()) {
					logger.debug(messages[2] + this.taskRunID + messages[9]);
				}
				tryExecuteTask();
			} catch (GlobalTaskSignalInterruptedException e) {
				//Global task signal was interrupted
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), TaskSignal.getGlobalTaskSignal().getMessage()));
				// Copying the global signal into this task's signal makes the finally block see a
				// set signal and run the cleanup.
				TaskSignal.getGlobalTaskSignal().copyTo(signal);
			} catch (UncheckedInterruptedException e) {
				// Interruptions only log here; the finally block decides whether cleanup follows.
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), signal.getMessage()));
			} catch (InterruptedException e) {
				logger.error(new TaskLog4JMsg(run.getTaskRunID(), signal.getMessage()));
			} catch (OutOfMemoryError e) {
				// The stack trace is logged only in debug mode.
				if (PlatformUtil.isDebugMode()) {
					logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), messages[8]), e);
				} else {
					logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), messages[8]));
				}
				setStateError();
			} catch (Throwable e) {
				fatalError(e);
			} finally {
				if (logger.isDebugEnabled()) {
					logger.debug(messages[2] + this.taskRunID + messages[4] + run.isError());
				}
				// The signal is reset before the cleanup so that cleanupTask starts without a
				// pending signal. A kill skips the cleanup entirely.
				if (run.isError() || signal.isSignalSet()) {
					if (!signal.isKill()) {
						if (signal.isQuotaExceeded()) {
							setStateError();
						}
						signal.reset();
						tryDoRunCleanup();
					}
				}
			}
		} finally {
			// A kill leaves the end time and progress untouched, but the task is always removed
			// from the queue.
			if ((!signal.isKill())
					&& (run != null)
					&& (this.taskRunID != -1L)) {
				this.setProgressFinished();
			}
			deleteFromRunQueue(this.taskRunID);
		}
	}

	private void tryExecuteTask() throws ServerException, InterruptedException {
		try {
			executeTask();
		} catch (DirtyException dex) {
			PartitionKey diskSafeID = dex.getDiskSafeID();
			// Only one retry is made: a second DirtyException, or one without a key, reaches
			// run()'s Throwable handler and marks the run as an error.
			if ((diskSafeID != null)) {
				TaskManager.getInstance().submitScheduled(
						run.getHost(),
						new RepairDiskSafeTask(diskSafeID.getSetId(), diskSafeID.getDevicePath()), run.getScheduledTask(), true, run.getRunBy());
				
				//retry executeTask
				executeTask();
			} else {
				throw dex;
			}
		} 
	}

	private void tryDoRunCleanup() {
		try {
			doRunCleanup();
		} catch (DirtyException dex) {
			//Execute Repair Task and try again
			try {
				PartitionKey diskSafeID = dex.getDiskSafeID();
				// Unlike tryExecuteTask, a keyless DirtyException is dropped here, and any failure
				// while submitting the repair or retrying is only logged.
				if ((diskSafeID != null)) {
					TaskManager.getInstance().submitScheduled(
							run.getHost(),
							new RepairDiskSafeTask(diskSafeID.getSetId(), diskSafeID.getDevicePath()), run.getScheduledTask(), true, run.getRunBy());
					//retry doRunCleanup
					doRunCleanup();
				} 
			} catch (Exception rex) {
				logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), rex.getMessage()));
			}
		} 
	}

	private void doRunCleanup() throws DirtyException {
		// Only DirtyException leaves this method, so tryDoRunCleanup can retry. An interruption is
		// logged at debug level, and any other failure marks the run as an error.
		try {
			cleanupTask();
		} catch (DirtyException e) {
			throw e;
		} catch (InterruptedException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[2] + this.taskRunID + messages[22] + this.taskRunID + messages[21] + signal + "", e);
			}
		} catch (Throwable e) {
			fatalError(e);
		}
	}

	private void deleteFromRunQueue(long taskRunID) {
		if (logger.isDebugEnabled()) {
			logger.debug(messages[2] + taskRunID + messages[0]);
		}
		// Called from the outer finally on every exit from run().
		TaskManager.getInstance().removeTask(taskRunID);
		if (logger.isDebugEnabled()) {
			logger.debug(messages[2] + taskRunID + messages[1]);
		}
	}

	public TaskRun getTaskRun() {
		return run;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	/**
	 * Synchronized so that concurrent callers share a single lazily created signal.
	 */
	public synchronized TaskSignal getSignal() {
		if (signal == null) {
			signal = new TaskSignal();
		}
		return signal;
	}

	public void doCriticalCleanup() {
	}

	protected abstract TaskRun executeTask() throws ServerException, InterruptedException;

	protected abstract TaskRun cleanupTask() throws ServerException, InterruptedException;

	public abstract String toString();

	public abstract String getTaskName();

	public abstract String getTaskDescription();

	public abstract String getClassName();

	public abstract int getTaskType();

	public abstract boolean needsTaskLock();

	protected TaskRun runSecondaryTask(Host node, Task task) throws OMException, InterruptedException {
		// The secondary run inherits the scheduled task, the runner and the cluster node of this
		// run, so setTaskRun must have been called first.
		TaskRun root = TaskManager.getInstance().runTaskOnNode(node, task, run.getScheduledTask(), run.getRunBy(), run.getClusterNodeID());
		if(logger.isDebugEnabled()) {
			logger.debug(messages[2] + this.taskRunID + messages[19]
					+ getTaskName() +  messages[17] + task.getTaskName()
					+ messages[18] + root.getTaskRunID() + "");
		}
		return root;
	}

	protected void fatalError(Throwable e) {
		// Logs at fatal level with the stack trace; taskError below does the same at error level.
		// Both mark the run as an error.
		logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), messages[24] + getUsefulMessage(e)), e);

		setStateError();
	}

	protected void taskError(ServerException e) {
		logger.error(new TaskLog4JMsg(run.getTaskRunID(), getUsefulMessage(e)), e);
		setStateError();
	}

	protected String getMessage(Throwable e) {
		return getMessage(e, messages[16]);
	}

	protected String getMessage(Throwable e, String prefix) {
		return prefix + ExceptionFormatter.format(e);
	}

	protected String getUsefulMessage(Throwable e) {
		return ExceptionFormatter.formatUsefulMessage(e);
	}

	public Object clone() throws CloneNotSupportedException {
		// The copy is made through serialization, so only non-transient state is carried over.
		return SerializationUtils.clone(this);
	}

	public abstract int[] getRequiredPermissions();

	public final boolean isSeconaryTask() {
		return isSeconaryTask;
	}

	public final void setSeconaryTask(boolean isSeconaryTask) {
		this.isSeconaryTask = isSeconaryTask;
	}
	
	/**
	 * These defaults return false and true; subclasses may override them.
	 */
	public boolean isSystemTask(){
		return false;
	}
	public boolean isDeletableTask(){
		return true;
	}

	static {
		// Messages are referenced by index throughout the class, so the order of the encoded array
		// matters.
		NAME = decode("");
		DESCRIPTION = decode("");
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		messages = decoded;
		logger = Logger.getLogger(Task.class.getName());
	}

	// Reverses the per-character XOR applied to the encoded string literals
	private static String decode(String encoded) {
		// The key repeats with a period of five, so character i uses the key chosen by i % 5.
		// Interning makes equal results share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 126;
				break;
			case 1:
				key = 52;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 48;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns false unless a subclass overrides it.
	 */
	public boolean canRunForDisabledHost() {
		return false;
	}

	public Map toMapForApi() {
		// Subclasses that support API export must override this method.
		throw new UnsupportedOperationException(messages[13] + getTaskName() + messages[12]);
	}
}
