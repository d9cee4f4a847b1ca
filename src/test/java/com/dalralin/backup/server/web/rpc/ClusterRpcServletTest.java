package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.WebServerFixture;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.util.xmlrpc.RpcClient;
import com.dalralin.util.xmlrpc.RpcProxy;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cluster RPC service, mounted at /rpc in the web server (WebServerFixture,
 * on 127.0.0.1), reached the way ServiceRegistry's clients reach it: a proxy of
 * the interface, HTTP basic credentials (the hidden ones are blank), the
 * extensions on. (ServiceRegistry.buildUrl itself gives no URL here: its
 * protocol is a blank hidden string, ServiceRegistry.java:174.)
 */
public class ClusterRpcServletTest {

	private WebServerFixture server;
	private XmlRpcClientConfigImpl config;
	private Echo echo;

	@Before
	public void start() throws Exception {
		server = new WebServerFixture();
		config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(server.url("/rpc")));
		config.setBasicUserName("");
		config.setBasicPassword("");
		config.setEnabledForExtensions(true);
		RpcClient client = new RpcClient();
		client.setConfig(config);
		client.setTypeFactory(new RecordsTypeFactory(client));
		echo = (Echo) new RpcProxy(client).createProxy(Echo.class);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void echoAnswersOverHttp() {
		assertEquals("ping", echo.echo("ping"));
	}

	@Test
	public void otherCredentialsAreRefused() {
		config.setBasicUserName("someone");
		try {
			echo.echo("ping");
			fail("a caller without the cluster's credentials was served");
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof XmlRpcNotAuthorizedException);
		}
	}
}
