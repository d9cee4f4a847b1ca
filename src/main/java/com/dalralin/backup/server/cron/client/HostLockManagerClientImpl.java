package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The host locks kept on this server (a standalone or control server), one run per host. The RPC
 * servlet makes a new instance for each call, so the locks are shared by all instances.
 */
public class HostLockManagerClientImpl implements HostLockManagerClient {

	private static Logger log = Logger.getLogger(HostLockManagerClientImpl.class);

	/** The task run that holds the lock of each host. */
	private static final Map locks = new HashMap();

	public boolean addLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (locks) {
			Long holder = (Long) locks.get(hostID);
			if (holder != null && holder.longValue() != taskRunID) {
				if (log.isDebugEnabled())
					log.debug(hostID + " " + holder + " " + taskRunID);
				return false;
			}
			locks.put(hostID, Long.valueOf(taskRunID));
			return true;
		}
	}

	public boolean removeLock(UUID hostID, long taskRunID) throws CronException {
		synchronized (locks) {
			Long holder = (Long) locks.get(hostID);
			if (holder == null || holder.longValue() != taskRunID) {
				return false;
			}
			locks.remove(hostID);
			return true;
		}
	}
}
