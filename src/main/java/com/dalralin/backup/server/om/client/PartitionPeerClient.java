package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;

public interface PartitionPeerClient extends PeerClient {
	Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	Records doGetAllDisk(Disk d, int first, int last) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int first, int last) throws OMException, OMNotFoundException;

	Records doGetAllPathsByHostEnabled(Host host, int first, int last) throws OMException;

	Records doGetAllHostEnabled(Host host, int first, int last) throws OMException, OMNotFoundException;

	Records doGetAllHostEnabledType(Host host, int type, int first, int last) throws OMException, OMNotFoundException;

	Records doGetAllHostEnabledNotType(Host host, int type, int first, int last) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int first, int last) throws OMException, OMNotFoundException;

	Records doGetByCPUser(CPUser user, Host host, int first, int last) throws OMException, OMNotFoundException;
}
