package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;

/**
 * Hands out the host lock manager: on a standalone or control server the locks are local. A worker
 * would reach the control server's locks through the RPC cron service, which is not in the build
 * yet: until it is, a worker is refused with a CronException.
 */
public class HostLockManagerClientFactory {

	private static final HostLockManagerClient hostLockManagerClient = new HostLockManagerClientImpl();

	private HostLockManagerClientFactory() {
	}

	public static HostLockManagerClient getHostLockManagerClient() throws CronException {
		if (BUServer.isStandalone() || BUServer.isControlServer()) {
			return hostLockManagerClient;
		}
		throw new CronException("The control server's host locks can't be reached from " + BUServer.getServerTypeName(BUServer.getServerType()) + ".");
	}
}
