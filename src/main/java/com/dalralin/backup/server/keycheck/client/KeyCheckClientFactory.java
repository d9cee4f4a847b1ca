package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.ServiceRegistry;
import com.dalralin.util.key.KeyException;

/**
 * Hands out the key check client: on a standalone or control server the
 * licence is this server's own, so the local impl answers; any other node asks
 * the control server through its key service.
 */
public class KeyCheckClientFactory {

	private static final KeyCheckClient keyCheckClient = new KeyCheckClientImpl();

	private KeyCheckClientFactory() {
	}

	public static KeyCheckClient getKeyCheckClient() throws KeyException {
		if (BUServer.isStandalone() || BUServer.isControlServer()) {
			return keyCheckClient;
		}
		return (KeyCheckClient) ServiceRegistry.getKeyService().createProxy(KeyCheckClient.class);
	}
}
