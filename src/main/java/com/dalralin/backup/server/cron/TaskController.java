package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.task.Task;

/**
 * What a queue worker asks of the task manager: to start a task it has taken off its queue.
 */
public interface TaskController {

	/**
	 * Starts the task unless its host is locked by another task; a started task holds a slot of its
	 * queue until it ends.
	 *
	 * @return false when the host is locked and the task must wait, true when the task was started or
	 *         could not be started at all
	 */
	public boolean tryRunTask(Task task) throws CronException;
}
