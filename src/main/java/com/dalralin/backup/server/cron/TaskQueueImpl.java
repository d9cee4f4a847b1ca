package com.dalralin.backup.server.cron;

import org.apache.log4j.Logger;

/**
 * Counts the running tasks of one task type against its limit.
 */
public class TaskQueueImpl implements TaskQueue {

	private static Logger log = Logger.getLogger(TaskQueueImpl.class);

	private final int type;
	private final String name;
	private final int maxSize;
	private int size;

	/**
	 * @param type the task type (Task.TYPE_*) the queue runs
	 * @param name the name of the queue
	 * @param limit the number of tasks that may run at once
	 */
	public TaskQueueImpl(int type, String name, int limit) {
		this.type = type;
		this.name = name;
		this.maxSize = limit;
	}

	public synchronized void reserve() {
		size++;
		if (log.isDebugEnabled())
			log.debug(name + type + ": " + size + "/" + maxSize);
	}

	public synchronized void release() {
		size--;
		if (log.isDebugEnabled())
			log.debug(name + type + ": " + size + "/" + maxSize);
	}

	public synchronized int getSize() {
		return size;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public synchronized boolean hasCapacity() {
		return size < maxSize;
	}

	public boolean hasSharedCapacity(TaskQueue other, String name, int limit) {
		int shared = getSize() + other.getSize();
		if (log.isDebugEnabled())
			log.debug(name + ": " + shared + "/" + limit);
		return hasCapacity() && shared < limit;
	}
}
