package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ScheduledTask;

/**
 * One point of the cron schedule: the time a scheduled task is due, or, with no task, the time the
 * schedule is read again.
 */
public class CronEntry {

	/** Position of the scheduled task in the list the schedule was built from. */
	private int index;

	/** When the entry is due, in milliseconds since the epoch. */
	private long timeMillis;

	/** The scheduled task to run, or null for the entry that ends the schedule. */
	private ScheduledTask task;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	public ScheduledTask getTask() {
		return task;
	}

	public void setTask(ScheduledTask task) {
		this.task = task;
	}
}
