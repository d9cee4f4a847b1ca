package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.SslUtil;

import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

/**
 * An embedded web server of its own (Jetty) that serves one servlet handler
 * over plain HTTP and, when a subclass makes one, over SSL with the server's key
 * store. Subclasses give the handler and the listeners through the create*
 * hooks and build the listeners with newHttpListener/newSslListener.
 * <p>
 * The system property {@value #HOST_PROPERTY}, when set, is the address the
 * listeners bind (e.g. 127.0.0.1 to keep a run on this machine); unset, they
 * bind every address.
 */
public abstract class KeystoreLocator {

	/** The system property naming the address the listeners bind. */
	public static final String HOST_PROPERTY = "backup.rpc.host";

	private final String keystorePath;
	private Rhb httpServer;

	protected KeystoreLocator(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	/**
	 * The key store that holds this server's SSL key and certificate.
	 */
	public static String getKeystorePath() {
		return SslUtil.getKeystore();
	}

	protected abstract Rs createServletHandler();

	protected abstract Rib createHttpListener();

	/**
	 * @return the SSL listener, or null for none
	 */
	protected abstract Rmb createSslListener();

	public synchronized void start() throws Exception {
		Rhb server = new Rhb();
		Rib httpListener = createHttpListener();
		if (httpListener != null) {
			server.Ra(httpListener);
		}
		Rmb sslListener = createSslListener();
		if (sslListener != null) {
			server.Ra(sslListener);
		}
		Rgb context = server.Rb("/");
		context.Ra(createServletHandler());
		server.Ra();
		httpServer = server;
	}

	public synchronized void stop() throws InterruptedException {
		if (httpServer != null) {
			httpServer.Rb_3();
			httpServer = null;
		}
	}

	protected Rib newHttpListener(int port) {
		Rib listener = new Rib();
		listener.Ra(port);
		bindHost(listener);
		return listener;
	}

	/**
	 * An SSL listener with this server's key (read as the cluster's clients read
	 * it, ServiceRegistry.createDefaultKeyManagerFactory), trusting its clients
	 * by the given trust manager.
	 * 
	 * @param keystorePath the key store the listener names (null: the one this
	 *        locator was made with)
	 * @param needClientAuth whether each client must show a certificate
	 */
	protected Rmb newSslListener(int port, String keystorePath, TrustManager trustManager, boolean needClientAuth) {
		Rmb listener = new Rmb() {
			@Override
			protected SSLServerSocketFactory createFactory() throws Exception {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(ServiceRegistry.createDefaultKeyManagerFactory().getKeyManagers(),
						new TrustManager[] { trustManager }, new SecureRandom());
				return context.getServerSocketFactory();
			}
		};
		listener.Ra(port);
		listener.Ri(keystorePath != null ? keystorePath : this.keystorePath);
		listener.setNeedClientAuth(needClientAuth);
		bindHost(listener);
		return listener;
	}

	private static void bindHost(org.mortbay.http.SocketListener listener) {
		String host = System.getProperty(HOST_PROPERTY);
		if (host != null) {
			try {
				listener.setHost(host);
			} catch (UnknownHostException e) {
				throw new IllegalArgumentException(HOST_PROPERTY + "=" + host, e);
			}
		}
	}
}
