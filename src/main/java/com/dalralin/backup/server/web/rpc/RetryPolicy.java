package com.dalralin.backup.server.web.rpc;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust of a connection between cluster peers (and of the API's SSL
 * listener): the peers use self-signed keys, so any certificate chain is
 * accepted; a peer that must be one known machine is checked by its key with a
 * {@link KeyedSocketFactory} instead.
 */
public class RetryPolicy implements X509TrustManager {

	/**
	 * The two numbers the callers pass (4 and 2 for the control server, 2 and 0
	 * for an agent, 0 and 0 for the API listener) have no use the callers show.
	 */
	public RetryPolicy(int first, int second) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
