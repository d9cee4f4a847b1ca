package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.RecordsTypeFactory;
import com.dalralin.backup.server.web.rpc.SuperUserAuthHandler;
import com.dalralin.util.xmlrpc.ClassHandlerMapping;
import com.dalralin.util.xmlrpc.RpcServlet;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/**
 * The service-provider API: the host, user, volume, disk safe, MySQL instance
 * and backup task handlers, each call made by a super user (SuperUserAuthHandler)
 * and served by a new handler that knows its caller (BaseApi.init). The
 * handlers with a HANDLER_NAME are served under it, the others under their
 * class's simple name.
 */
public class RpcServiceProviderApiServlet extends RpcServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer server) {
		return new RecordsTypeFactory(server);
	}

	@Override
	protected boolean isEnabledForExtensions() {
		return false;
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		ClassHandlerMapping mapping = new ClassHandlerMapping();
		mapping.setRequestProcessorFactoryFactory(new RequestSpecificProcessorFactoryFactory() {
			@Override
			protected Object getRequestProcessor(Class clazz, XmlRpcRequest request) throws XmlRpcException {
				BaseApi api = (BaseApi) super.getRequestProcessor(clazz, request);
				api.init(request);
				return api;
			}
		});
		mapping.addHandler(HostApi.class.getSimpleName(), HostApi.class);
		mapping.addHandler(UserApi.class.getSimpleName(), UserApi.class);
		mapping.addHandler(VolumeApi.class.getSimpleName(), VolumeApi.class);
		mapping.addHandler(DiskSafeApi.class.getSimpleName(), DiskSafeApi.class);
		mapping.addHandler(MySQLInstanceApi.HANDLER_NAME, MySQLInstanceApi.class);
		mapping.addHandler(BackupTaskApi.HANDLER_NAME, BackupTaskApi.class);
		mapping.setAuthenticationHandler(new SuperUserAuthHandler());
		return mapping;
	}
}
