package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;

import java.util.Date;

/**
 * One run of a task, with its state, progress and log messages.
 */
public class TaskRun extends BaseTaskRun {

	private static final long serialVersionUID = 1L;

	// the names of the run states (hidden); the last stands for an unknown state
	private static final String[] RUN_STATE_NAMES = { "", "", "", "", "", "", "", "" };

	public TaskRun(long taskRunID) {
		super(taskRunID);
	}

	public TaskRun(Host host, Task task, String taskDesc, int runState, String statusMsg, ScheduledTask scheduledTask) {
		super(host, task, taskDesc, runState, statusMsg, scheduledTask);
	}

	public TaskRun(Host host, Task task, String taskDesc, int runState, String statusMsg) {
		super(host, task, taskDesc, runState, statusMsg);
	}

	public TaskRun(Task task, String taskDesc, int runState, String statusMsg) {
		super(task, taskDesc, runState, statusMsg);
	}

	/**
	 * The name of a run state (one of the STATE_ constants).
	 */
	public static String runStateToString(int runState) {
		switch (runState) {
			case STATE_STARTED:
				return RUN_STATE_NAMES[0];
			case STATE_FINISHED:
				return RUN_STATE_NAMES[1];
			case STATE_QUEUED:
				return RUN_STATE_NAMES[2];
			case STATE_ERROR:
				return RUN_STATE_NAMES[3];
			case STATE_CANCELLED:
				return RUN_STATE_NAMES[4];
			case STATE_INTERRUPTED:
				return RUN_STATE_NAMES[5];
			case STATE_WARN:
				return RUN_STATE_NAMES[6];
			default:
				return RUN_STATE_NAMES[7];
		}
	}

	public String getRunStateString() {
		return runStateToString(runState);
	}

	/**
	 * Marks the run as ended now.
	 */
	public void setTimeEnded() {
		setTimeEnded(new Date());
	}

	public boolean isError() {
		return runState == STATE_ERROR;
	}

	// the warn bit may be combined with a state; the error state has every bit set
	private int stateWithoutWarn() {
		return runState & ~STATE_WARN;
	}

	public boolean isFinished() {
		return stateWithoutWarn() == STATE_FINISHED;
	}

	public boolean isQueued() {
		return stateWithoutWarn() == STATE_QUEUED;
	}

	public boolean isCancelled() {
		return stateWithoutWarn() == STATE_CANCELLED;
	}

	/**
	 * True once the run is over: finished, failed, cancelled or interrupted.
	 */
	public boolean hasEnded() {
		return isFinished() || isError() || isCancelled() || stateWithoutWarn() == STATE_INTERRUPTED;
	}

	/**
	 * Sets the progress and stores it at once.
	 */
	public void updateProgress(int progress) throws OMException, OMNotFoundException {
		setProgress(progress);
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateProgress(taskRunID, progress);
	}

	/**
	 * Sets the run state and stores it at once.
	 */
	public void updateRunState(int runState) throws OMException, OMNotFoundException {
		setRunState(runState);
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateRunState(taskRunID, runState);
	}

	/**
	 * Sets the cluster node that runs this task (none for null) and saves the run.
	 */
	public void updateClusterNode(ClusterNode clusterNode) throws OMException, OMNotFoundException {
		setClusterNode(clusterNode);
		save();
	}
}
