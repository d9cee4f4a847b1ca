/*
 * Sets up the XML-RPC service-provider API server by overriding the KeystoreLocator factory
 * methods for its servlet handler and listeners. The handler maps RpcServiceProviderApiServlet
 * under a fixed context, a plain HTTP listener runs on 8084, and an SSL listener on 8085 is added
 * only when a system property enables it.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.KeystoreLocator;
import com.dalralin.backup.server.web.rpc.RetryPolicy;
import com.dalralin.util.SslUtil;

import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

public class RpcServiceProviderApiServer
  extends KeystoreLocator
{
	public static final String XML_RPC_SP_API_CONTEXT = decode("");
	private static final String[] strings = { decode(""), decode(""), decode("") };
	public static final int XML_RPC_SP_API_SERVER_PORT = 8084;

	public static final int XML_RPC_SP_API_SSL_SERVER_PORT = 8085;

	public RpcServiceProviderApiServer(String keystorePath)
	{
		super(keystorePath);
	}
	public RpcServiceProviderApiServer()
	{
		// In place of a caller-supplied keystore path, the default constructor passes a stored
		// string to the superclass.
		super(strings[2]);
	}

	@Override
	protected Rs createServletHandler()
	{
		Rs servletHandler = new Rs();
		servletHandler.Rb(strings[0], XML_RPC_SP_API_CONTEXT, RpcServiceProviderApiServlet.class.getName());
		return servletHandler;
	}

	@Override
	protected Rib createHttpListener()
	{
		return newHttpListener(8084);
	}

	@Override
	protected Rmb createSslListener()
	{
		// The SSL listener is only created when a system property enables it.
		if (Boolean.getBoolean(strings[1]))
		{
			return newSslListener(8085, SslUtil.getKeystore(), new RetryPolicy(0, 0), false);
		}

		// Boolean.getBoolean is true only when the property exists and equals "true" ignoring
		// case; otherwise null is returned and no SSL listener is created.
		return null;
	}

	// Decodes a stored string by masking every character with a repeating five-value key.
	private static String decode(String encoded) {
		char[] cc = encoded.toCharArray();
		for (int i = 0; i < cc.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 12;
					break;
			}
			// The key is chosen by i % 5, in the same way as MySQLInstanceApi but with different
			// key values.
			cc[i] = (char) (cc[i] ^ key);
		}
		return new String(cc).intern();
	}
}
