package com.dalralin.util.xmlrpc;

import javax.servlet.ServletConfig;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * An XML-RPC servlet whose subclasses choose the type factory of its server and
 * whether the server speaks the Apache extensions (longs, null, serializable
 * objects, exceptions sent back to the caller).
 */
public abstract class RpcServlet extends XmlRpcServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig config) throws XmlRpcException {
		XmlRpcServletServer server = super.newXmlRpcServer(config);
		server.setTypeFactory(newTypeFactory(server));
		XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) server.getConfig();
		serverConfig.setEnabledForExtensions(isEnabledForExtensions());
		serverConfig.setEnabledForExceptions(isEnabledForExtensions());
		return server;
	}

	/**
	 * The type factory that reads and writes the values of the server's calls.
	 */
	protected abstract TypeFactory newTypeFactory(XmlRpcServletServer server);

	/**
	 * Whether the server speaks the Apache extensions.
	 */
	protected abstract boolean isEnabledForExtensions();
}
