package com.dalralin.backup.server.cron;

import Ra.Ra.Ra.Ra.Ra.Ra.Rx;

import com.dalralin.backup.server.task.Task;

import org.apache.log4j.Logger;

/**
 * Takes the tasks of one type off their queue and has the task manager start them while the type
 * has a free slot. A task whose host is locked by another task goes back to the end of the queue and
 * waits there, so the tasks behind it can start.
 */
public class QueueWorker extends Thread {

	private static Logger log = Logger.getLogger(QueueWorker.class);

	/** How long the worker waits before it looks at the queue again when it could start nothing. */
	static long idleMillis = 500L;

	protected final TaskController controller;
	protected final Rx channel;
	protected final TaskQueue queue;
	private volatile boolean shutdown = false;

	/**
	 * @param controller the task manager that starts the tasks
	 * @param channel the queue of tasks waiting to start
	 * @param queue the slots of the task type
	 */
	public QueueWorker(TaskController controller, Rx channel, TaskQueue queue) {
		this.controller = controller;
		this.channel = channel;
		this.queue = queue;
		setDaemon(true);
	}

	public void run() {
		while (!shutdown) {
			try {
				if (!startNext()) {
					Thread.sleep(idleMillis);
				}
			} catch (InterruptedException e) {
				// shutdown() interrupts the worker
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Takes the next task off the queue and has it started if a slot is free.
	 *
	 * @return true when the queue moved on (a task was started or dropped), false when the worker
	 *         should wait
	 */
	protected boolean startNext() throws InterruptedException, CronException {
		if (!hasCapacity()) {
			return false;
		}
		// The queue is locked while its head is out, so a task being cancelled is always found in it
		synchronized (channel) {
			Task task = (Task) channel.Ra(0L);
			if (task == null) {
				return false;
			}
			if (controller.tryRunTask(task)) {
				return true;
			}
			channel.Ra(task);
			return false;
		}
	}

	/**
	 * @return true when a task of this queue may start
	 */
	protected boolean hasCapacity() {
		return queue.hasCapacity();
	}

	/**
	 * Stops the worker; queued tasks stay in the queue.
	 */
	public void shutdown() {
		shutdown = true;
		interrupt();
	}
}
