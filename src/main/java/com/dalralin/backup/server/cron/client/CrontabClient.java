package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;

/**
 * Starts tasks and wakes the cron thread of the server that runs the task manager.
 */
public interface CrontabClient {

	/**
	 * Submits a task to run now.
	 *
	 * @param host the host the task works on, or null
	 * @param task the task
	 * @param scheduledTask the schedule the run belongs to, or null
	 * @param runBy who started the task
	 * @param passphrase the set's passphrase for a task on an encrypted set, or null
	 * @return the id of the new task run, or -1 when it could not be started
	 */
	public long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase) throws CronException;

	/**
	 * Wakes the cron thread so it reads the schedules again.
	 */
	public void interruptCronDaemon() throws CronException;
}
