package com.dalralin.backup.server.cron;

import Ra.Ra.Ra.Ra.Ra.Ra.Rx;

/**
 * A queue worker whose queue shares a limit with a second queue: a task starts only while its own
 * queue has a free slot and both queues together run fewer tasks than the shared limit.
 */
public class CoordinatedQueueWorker extends QueueWorker {

	/** Held while a coordinated worker checks the shared limit and starts a task. */
	private static final Object sharedLock = new Object();

	private final TaskQueue sharedQueue;
	private final String sharedName;
	private final int sharedLimit;

	/**
	 * @param controller the task manager that starts the tasks
	 * @param channel the queue of tasks waiting to start
	 * @param queue the slots of the task type
	 * @param sharedQueue the queue that shares the limit
	 * @param sharedName the name of the shared limit
	 * @param sharedLimit the number of tasks both queues may run at once
	 */
	public CoordinatedQueueWorker(TaskController controller, Rx channel, TaskQueue queue, TaskQueue sharedQueue, String sharedName, int sharedLimit) {
		super(controller, channel, queue);
		this.sharedQueue = sharedQueue;
		this.sharedName = sharedName;
		this.sharedLimit = sharedLimit;
	}

	protected boolean startNext() throws InterruptedException, CronException {
		synchronized (sharedLock) {
			return super.startNext();
		}
	}

	protected boolean hasCapacity() {
		return queue.hasSharedCapacity(sharedQueue, sharedName, sharedLimit);
	}
}
