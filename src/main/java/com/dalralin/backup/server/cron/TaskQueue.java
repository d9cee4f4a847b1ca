package com.dalralin.backup.server.cron;

/**
 * The slots of one type of task: how many run at once and how many may.
 */
public interface TaskQueue {

	/**
	 * Takes a slot for a task that has started.
	 */
	public void reserve();

	/**
	 * Gives back the slot of a task that has ended.
	 */
	public void release();

	/**
	 * @return the number of slots taken
	 */
	public int getSize();

	/**
	 * @return the number of tasks that may run at once
	 */
	public int getMaxSize();

	/**
	 * @return true when another task may start
	 */
	public boolean hasCapacity();

	/**
	 * Tells whether another task may start when this queue and another one share a limit.
	 *
	 * @param other the queue that shares the limit
	 * @param name the name of the shared limit
	 * @param limit the number of tasks both queues may run at once
	 * @return true when this queue has a free slot and both together run fewer than limit tasks
	 */
	public boolean hasSharedCapacity(TaskQueue other, String name, int limit);
}
