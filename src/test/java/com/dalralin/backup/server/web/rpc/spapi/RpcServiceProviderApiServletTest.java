package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;

/**
 * The service-provider API, mounted in a Jetty on 127.0.0.1: a call without a
 * super user's credentials never reaches its handler.
 */
public class RpcServiceProviderApiServletTest {

	private HttpServer server;
	private XmlRpcClient client;

	@Before
	public void start() throws Exception {
		server = new HttpServer();
		SocketListener listener = new SocketListener();
		listener.setHost("127.0.0.1");
		listener.setPort(0);
		server.addListener(listener);
		ServletHandler handler = new ServletHandler();
		handler.addServlet("api", "/api/*", RpcServiceProviderApiServlet.class.getName());
		server.getContext("/").addHandler(handler);
		server.start();

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + listener.getServerSocket().getLocalPort() + "/api"));
		client = new XmlRpcClient();
		client.setConfig(config);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void unauthenticatedCallIsRefused() {
		try {
			client.execute("UserApi.getMyId", new Object[0]);
			fail("an unauthenticated caller was served");
		} catch (XmlRpcException e) {
			// refused by the authentication, not for want of the handler
			assertFalse(String.valueOf(e.getMessage()).startsWith("No such handler"));
		}
	}
}
