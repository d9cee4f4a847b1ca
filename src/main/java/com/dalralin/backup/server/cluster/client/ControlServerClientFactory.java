package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.ServiceRegistry;
import com.dalralin.util.ServerException;

/**
 * Hands out the control server client: on a standalone or control server it is this server's own;
 * any other node reaches the control server over RPC.
 */
public class ControlServerClientFactory {

	/** Opaque flags read by the cluster clients. */
	public static int branchFlag;
	public static int controlFlag;

	private static final ControlServerClient controlServerClient = new ControlServerClientImpl();

	private ControlServerClientFactory() {
	}

	public static ControlServerClient getControlServerClient() throws ServerException {
		if (BUServer.isStandalone() || BUServer.isControlServer()) {
			return controlServerClient;
		}
		return (ControlServerClient) ServiceRegistry.getDefaultService().createProxy(ControlServerClient.class);
	}
}
