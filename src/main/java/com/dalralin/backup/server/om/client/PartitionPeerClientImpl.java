package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.util.om.Records;

public class PartitionPeerClientImpl extends PeerClientImpl implements PartitionPeerClient {
	@Override
	public Partition doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByPK(devicePath, host);
	}

	@Override
	public Records doGetAllDisk(Disk d, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllDisk(d, first, last);
	}

	@Override
	public Records doGetAllHost(Host host, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHost(host, first, last);
	}

	@Override
	public Records doGetAllPathsByHostEnabled(Host host, int first, int last) throws OMException {
		return PartitionPeer.doGetAllPathsByHostEnabled(host, first, last);
	}

	@Override
	public Records doGetAllHostEnabled(Host host, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHostEnabled(host, first, last);
	}

	@Override
	public Records doGetAllHostEnabledType(Host host, int type, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHostEnabledType(host, type, first, last);
	}

	@Override
	public Records doGetAllHostEnabledNotType(Host host, int type, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetAllHostEnabledNotType(host, type, first, last);
	}

	@Override
	public Records doGetByFlags(int flags, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByFlags(flags, first, last);
	}

	@Override
	public Records doGetByCPUser(CPUser user, Host host, int first, int last) throws OMException, OMNotFoundException {
		return PartitionPeer.doGetByCPUser(user, host, first, last);
	}
}
