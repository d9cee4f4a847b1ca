package com.dalralin.util.xmlrpc;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * An XML-RPC client with a name; when verbose, it logs each call it makes and
 * each call that fails.
 */
public class RpcClient extends XmlRpcClient {
	private static Logger log = Logger.getLogger(RpcClient.class.getName());

	private String name;
	private boolean verbose;

	public void setName(String name) {
		this.name = name;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	public Object execute(XmlRpcRequest request) throws XmlRpcException {
		if (verbose) {
			log.debug(name + " " + request.getMethodName());
		}
		try {
			return super.execute(request);
		} catch (XmlRpcException e) {
			if (verbose) {
				log.warn(name + " " + request.getMethodName(), e);
			}
			throw e;
		}
	}
}
