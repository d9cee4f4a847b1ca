// org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory: not part of xmlrpc-client 3.1.3, written from
// its callers. An XmlRpcSunHttpTransportFactory whose HTTPS connections use the given HostnameVerifier
// and SSLSocketFactory instead of the JVM-wide defaults.
package org.apache.xmlrpc.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class XmlRpcSunHttpsTransportFactory extends XmlRpcSunHttpTransportFactory {

	private final HostnameVerifier hostnameVerifier;
	private final SSLSocketFactory socketFactory;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier hostnameVerifier, SSLSocketFactory socketFactory) {
		super(client);
		this.hostnameVerifier = hostnameVerifier;
		this.socketFactory = socketFactory;
	}

	@Override
	public XmlRpcTransport getTransport() {
		return new XmlRpcSunHttpTransport(getClient()) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection conn = super.newURLConnection(url);
				if (conn instanceof HttpsURLConnection) {
					HttpsURLConnection https = (HttpsURLConnection) conn;
					https.setHostnameVerifier(hostnameVerifier);
					https.setSSLSocketFactory(socketFactory);
				}
				return conn;
			}
		};
	}
}
