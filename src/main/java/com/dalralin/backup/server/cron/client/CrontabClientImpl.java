package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.Cron;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.TaskManager;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;

/**
 * The crontab client of the server that runs the task manager: it submits to the local task manager.
 */
public class CrontabClientImpl implements CrontabClient {

	public long newTask(Host host, Task task, ScheduledTask scheduledTask, String runBy, String passphrase) throws CronException {
		if ((passphrase != null) && (task instanceof TaskForSet)) {
			((TaskForSet) task).setPassphrase(passphrase);
		}
		return TaskManager.getInstance().submitScheduled(host, task, scheduledTask, false, runBy);
	}

	public void interruptCronDaemon() throws CronException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof Cron) {
				((Cron) thread).wakeUp();
			}
		}
	}
}
