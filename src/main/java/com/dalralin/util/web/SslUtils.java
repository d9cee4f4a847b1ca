package com.dalralin.util.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * SSL helpers of the web and RPC clients.
 */
public class SslUtils {

	private SslUtils() {
	}

	/**
	 * An SSLSocketFactory that makes its sockets with the factory of an
	 * SSLContext set up with the caller's own key and trust managers (so the
	 * trust is the caller's, not the JVM's); with debug on, it logs each socket
	 * it opens.
	 */
	public static class TrustingSocketFactory extends SSLSocketFactory {
		private static Logger log = Logger.getLogger(TrustingSocketFactory.class.getName());

		private final SSLSocketFactory factory;
		private final boolean debug;

		public TrustingSocketFactory(SSLSocketFactory factory, boolean debug) {
			this.factory = factory;
			this.debug = debug;
		}

		private Socket opened(Socket socket) {
			if (debug && log.isDebugEnabled()) {
				log.debug(String.valueOf(socket));
			}
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return opened(factory.createSocket());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return opened(factory.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return opened(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return opened(factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return opened(factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return opened(factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
