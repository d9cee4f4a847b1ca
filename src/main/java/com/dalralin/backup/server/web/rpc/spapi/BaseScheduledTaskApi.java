package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import edu.columbia.cpl.Recurrence;

/**
 * What the API handlers of scheduled tasks share: loading, storing and running
 * a scheduled task of one of the handler's task types.
 */
public abstract class BaseScheduledTaskApi extends BaseApi {

	protected ScheduledTask scheduledTask;

	private final String[] supportedTaskTypes;

	protected BaseScheduledTaskApi(String[] supportedTaskTypes) {
		this.supportedTaskTypes = supportedTaskTypes;
	}

	/** The name the handler is served under. */
	protected abstract String getHandlerName();

	/**
	 * Loads the scheduled task with this id and its host; the task must be of
	 * one of this handler's types.
	 */
	protected void loadScheduledTask(String scheduledTaskID) throws ServerException {
		UUID id;
		try {
			id = new UUID(scheduledTaskID);
		} catch (UUIDFormatException e) {
			throw new ServerException("not an id: " + scheduledTaskID, e);
		}
		ScheduledTask task = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(id);
		if (!isSupportedTaskType(task.getTaskType())) {
			throw new ServerException(getHandlerName() + ": no such task " + scheduledTaskID);
		}
		scheduledTask = task;
		host = task.getHost();
	}

	protected boolean isSupportedTaskType(String taskType) {
		for (String type : supportedTaskTypes) {
			if (type.equals(taskType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuses a frequency the host's volume does not allow for this task type.
	 */
	protected void checkFrequency(String taskType, int frequency) throws ServerException {
		if (host.getVolume() != null && !host.getVolume().isScheduleAllowed(taskType, frequency)) {
			throw new ServerException(host.getVolume().getVolumeName() + ": frequency " + frequency + " not allowed, allowed: "
					+ host.getVolume().getAllowedScheduleFrequenciesAsString());
		}
	}

	protected Recurrence createRecurrence(int frequency, int interval, Object[] weekdays, Object[] monthdays)
			throws ServerException {
		return ApiRecurrenceUtil.createRecurrence(frequency, interval, weekdays, monthdays);
	}

	/**
	 * Saves the task as edited by the caller and has the scheduler read the
	 * schedules again.
	 */
	protected void storeScheduledTask(ScheduledTask task) throws ServerException {
		if (task.getCreatedBy() == null) {
			task.setCreatedBy(user.getUsername());
		}
		task.setLastEditedBy(user.getUsername());
		task.save();
		CrontabClientFactory.getCrontabClient().interruptCronDaemon();
	}

	/**
	 * Runs the scheduled task now.
	 * 
	 * @return the id of its task run
	 */
	protected double runNow(String scheduledTaskID, String passphrase) throws ServerException {
		loadScheduledTask(scheduledTaskID);
		if (!user.canBackupHost(host)) {
			throw new ServerException(user.getUsername() + " may not run tasks of " + host.getHostName());
		}
		return CrontabClientFactory.getCrontabClient().newTask(host, scheduledTask.getClonedTask(), scheduledTask,
				user.getUsername(), passphrase);
	}
}
