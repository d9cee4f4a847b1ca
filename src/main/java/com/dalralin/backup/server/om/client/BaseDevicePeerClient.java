package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

public interface BaseDevicePeerClient extends PeerClient {
	BaseDevice doGetBaseDeviceByPK(String pDevicePath, Host serverHost) throws OMException, OMNotFoundException;

	int doDeleteAllHost(Host serverHost) throws OMException;
}
