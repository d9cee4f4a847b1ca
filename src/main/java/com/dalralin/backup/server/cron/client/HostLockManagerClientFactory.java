package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;

/**
 * Hands out the host lock manager: on a standalone or control server the locks are local; a worker
 * reaches the control server's locks through the RPC cron service.
 */
public class HostLockManagerClientFactory {

	private static final HostLockManagerClient hostLockManagerClient = new HostLockManagerClientImpl();

	private HostLockManagerClientFactory() {
	}

	public static HostLockManagerClient getHostLockManagerClient() throws CronException {
		return (HostLockManagerClient) CrontabClientFactory.getCronClient(hostLockManagerClient, HostLockManagerClient.class);
	}
}
