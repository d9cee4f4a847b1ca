package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.ServiceRegistry;

/**
 * Hands out the crontab client: on a standalone or control server the task manager is local;
 * any other node reaches the control server's through the RPC cron service.
 */
public class CrontabClientFactory {

	private static final CrontabClient crontabClient = new CrontabClientImpl();

	private CrontabClientFactory() {
	}

	public static CrontabClient getCrontabClient() throws CronException {
		return (CrontabClient) getCronClient(crontabClient, CrontabClient.class);
	}

	/**
	 * @return the local client on a standalone or control server, elsewhere a proxy of the control
	 *         server's through the RPC cron service
	 */
	static Object getCronClient(Object localClient, Class clientInterface) throws CronException {
		if (BUServer.isStandalone() || BUServer.isControlServer()) {
			return localClient;
		}
		return ServiceRegistry.getCronService().createProxy(clientInterface);
	}
}
