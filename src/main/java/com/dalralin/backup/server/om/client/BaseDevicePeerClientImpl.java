package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.BaseDevicePeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

public class BaseDevicePeerClientImpl extends PeerClientImpl implements BaseDevicePeerClient {
	@Override
	public BaseDevice doGetBaseDeviceByPK(String pDevicePath, Host serverHost) throws OMException, OMNotFoundException {
		return BaseDevicePeer.doGetBaseDeviceByPK(pDevicePath, serverHost);
	}

	@Override
	public int doDeleteAllHost(Host serverHost) throws OMException {
		return BaseDevicePeer.doDeleteAllHost(serverHost);
	}
}
