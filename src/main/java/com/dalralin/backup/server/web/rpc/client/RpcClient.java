package com.dalralin.backup.server.web.rpc.client;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/**
 * The client of the outside licence service. That service can't be had, so it
 * refuses every request: no activation is ever fetched.
 */
public class RpcClient {

	private static final RpcClient instance = new RpcClient();

	/**
	 * The licence service's calls.
	 */
	public interface LicenseService {

		byte[] activateV2(UUID uuid, String macAddress, PublicKey publicKey, String licenseKey, long keyVersion,
				String serverVersion, long productCode) throws KeyException, ServerException, CryptoException;
	}

	private RpcClient() {
	}

	public static RpcClient getInstance() {
		return instance;
	}

	/**
	 * @throws ServerException always: the licence service can't be reached
	 */
	public LicenseService getLicenseService() throws ServerException {
		throw new ServerException("the licence service is not available");
	}
}
