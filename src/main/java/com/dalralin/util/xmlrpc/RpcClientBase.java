package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping.AuthenticationHandler;

/**
 * Authenticates each XML-RPC call by the user name and password of its HTTP
 * basic authentication.
 */
public abstract class RpcClientBase implements AuthenticationHandler {

	public boolean isAuthorized(XmlRpcRequest request) throws XmlRpcException {
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
		return authenticate(config.getBasicUserName(), config.getBasicPassword());
	}

	/**
	 * Whether the user with this password may make the call.
	 */
	public abstract boolean authenticate(String user, String password) throws XmlRpcException;
}
