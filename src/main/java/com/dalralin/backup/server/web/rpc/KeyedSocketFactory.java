package com.dalralin.backup.server.web.rpc;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a peer only when the certificate it shows carries the public key this
 * server holds for it (ClusterNode.getPublicKey()).
 */
public class KeyedSocketFactory implements X509TrustManager {

	private final PublicKey publicKey;

	/**
	 * @param first a number the callers pass (6) with no use they show
	 * @param publicKey the key the peer must show
	 */
	public KeyedSocketFactory(int first, PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain);
	}

	private void check(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0 || publicKey == null || !publicKey.equals(chain[0].getPublicKey())) {
			throw new CertificateException("the peer's certificate does not carry its known key");
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
