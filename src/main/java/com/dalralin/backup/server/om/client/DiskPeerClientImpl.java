package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.DiskPeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

public class DiskPeerClientImpl extends PeerClientImpl implements DiskPeerClient {
	@Override
	public Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return DiskPeer.doGetByPK(devicePath, host);
	}

	@Override
	public Records doGetAllHost(Host host, int selectOffset, int maxRows) throws OMException, OMNotFoundException {
		return DiskPeer.doGetAllHost(host, selectOffset, maxRows);
	}

	@Override
	public Records doGetAllHostEnabled(Host host, int selectOffset, int maxRows) throws OMException, OMNotFoundException {
		return DiskPeer.doGetAllHostEnabled(host, selectOffset, maxRows);
	}

	@Override
	public Records doGetAllPathsByHostEnabled(Host host, int selectOffset, int maxRows) throws OMException {
		return DiskPeer.doGetAllPathsByHostEnabled(host, selectOffset, maxRows);
	}

	@Override
	public Records doGetByFlags(int flags, int selectOffset, int maxRows) throws OMException, OMNotFoundException {
		return DiskPeer.doGetByFlags(flags, selectOffset, maxRows);
	}
}
