package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Makes the XmlRpcExceptions that a server hands back to its callers.
 */
public class RpcExceptions {

	private RpcExceptions() {
	}

	/**
	 * An XmlRpcException whose message names the class of the failure and
	 * whose linked exception is the failure itself.
	 */
	public static XmlRpcException create(Class exceptionClass, String message, Throwable cause) {
		return new XmlRpcException(exceptionClass.getName() + ": " + message, cause);
	}
}
