package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

/**
 * The host locks of the server that runs the task manager: a task that needs its host to itself
 * holds the host's lock while it runs, and a second such task on the same host waits.
 */
public interface HostLockManagerClient {

	/**
	 * Locks the host for a task run.
	 *
	 * @return true when the lock was taken (or the run holds it already), false when another run holds it
	 */
	public boolean addLock(UUID hostID, long taskRunID) throws CronException;

	/**
	 * Gives back the host's lock if the task run holds it.
	 *
	 * @return true when the run held the lock
	 */
	public boolean removeLock(UUID hostID, long taskRunID) throws CronException;
}
