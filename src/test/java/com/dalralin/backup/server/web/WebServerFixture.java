package com.dalralin.backup.server.web;

import com.dalralin.backup.server.web.rpc.ClusterRpcServlet;

import java.security.SecureRandom;

import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rb.Ri;
import org.mortbay.Rc.Ra.Re;
import org.mortbay.Rc.Ra.Rs;

/**
 * The web server as WebServerManager.start() puts it together, listening on
 * 127.0.0.1 at a free port. start() itself stops at its blank hidden names
 * (WebServerManager.java:105 sets a system property with a blank key, :170
 * adds R1Servlet under a blank name), so this builds its application context
 * the same way with names of its own: one servlet handler with hashed sessions
 * that serves R1Servlet and ClusterRpcServlet at /rpc/*.
 */
public class WebServerFixture {

	private final Rhb server = new Rhb();
	private final Rib listener = new Rib();

	public WebServerFixture() throws Exception {
		listener.setHost("127.0.0.1");
		listener.Ra(0);
		server.Ra(listener);
		Rgb context = server.Rb("/");
		Rs handler = new Rs();
		handler.Ra(new Re(new SecureRandom()));
		handler.Ra(-1);
		context.Ra(handler);
		handler.Rc(true);
		handler.Rb(R1Servlet.class.getName(), "/*", R1Servlet.class.getName());
		handler.Rb(ClusterRpcServlet.class.getName(), "/rpc/*", ClusterRpcServlet.class.getName());
		context.Ra(new Ri());
		server.Ra();
	}

	/** http://127.0.0.1:port followed by the path. */
	public String url(String path) {
		return "http://127.0.0.1:" + listener.getServerSocket().getLocalPort() + path;
	}

	public void stop() throws InterruptedException {
		server.Rb_3();
	}
}
