package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.rpc.KeystoreLocator;

import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mortbay.Rb.Rib;
import org.mortbay.Rc.Ra.Rs;

/**
 * The service-provider API server, started as BUServer starts it with its
 * listener bound to 127.0.0.1: a call without a super user's credentials never
 * reaches its handler. Its own servlet handler adds the servlet under a blank
 * name and path (RpcServiceProviderApiServer.java:33, which Jetty refuses), and
 * its port is fixed at 8084, so these two hooks are given here.
 */
public class RpcServiceProviderApiServletTest {

	private RpcServiceProviderApiServer server;
	private Rib listener;

	@Before
	public void start() throws Exception {
		System.setProperty(KeystoreLocator.HOST_PROPERTY, "127.0.0.1");
		server = new RpcServiceProviderApiServer() {
			@Override
			protected Rs createServletHandler() {
				Rs handler = new Rs();
				handler.Rb("api", "/api/*", RpcServiceProviderApiServlet.class.getName());
				return handler;
			}

			@Override
			protected Rib createHttpListener() {
				listener = newHttpListener(0);
				return listener;
			}
		};
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
		System.clearProperty(KeystoreLocator.HOST_PROPERTY);
	}

	@Test
	public void unauthenticatedCallIsRefused() throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + listener.getServerSocket().getLocalPort() + "/api"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		try {
			client.execute("UserApi.getMyId", new Object[0]);
			fail("an unauthenticated caller was served");
		} catch (XmlRpcException e) {
			// a fault of the servlet (not an HTTP error) from the authentication, not for want of the handler
			assertEquals(XmlRpcException.class, e.getClass());
			assertFalse(String.valueOf(e.getMessage()).startsWith("No such handler"));
		}
	}
}
