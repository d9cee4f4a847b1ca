package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

public interface DiskPeerClient extends PeerClient {
	Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int selectOffset, int maxRows) throws OMException, OMNotFoundException;

	Records doGetAllHostEnabled(Host host, int selectOffset, int maxRows) throws OMException, OMNotFoundException;

	Records doGetAllPathsByHostEnabled(Host host, int selectOffset, int maxRows) throws OMException;

	Records doGetByFlags(int flags, int selectOffset, int maxRows) throws OMException, OMNotFoundException;
}
