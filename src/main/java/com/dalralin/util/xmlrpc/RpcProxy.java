package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.client.util.ClientFactory;

/**
 * Makes proxies of an interface whose calls go to a remote XML-RPC service
 * through one client: a call of method m of interface I is the remote call
 * "I.m" (the handler name is the interface's FQCN). An exception the remote
 * method threw is thrown again when the interface method declares it.
 */
public class RpcProxy extends ClientFactory {

	public RpcProxy(RpcClient client) {
		this(client, 0);
	}

	/**
	 * @param service the number the caller gives the service it reaches
	 *        (the callers show no other use of it)
	 */
	public RpcProxy(RpcClient client, int service) {
		super(client);
	}

	public Object createProxy(Class clazz) {
		return newInstance(clazz.getClassLoader(), clazz);
	}
}
