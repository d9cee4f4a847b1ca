package com.dalralin.util.xmlrpc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name: the peers of a cluster are trusted by their keys,
 * not by the names in their certificates.
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {

	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
