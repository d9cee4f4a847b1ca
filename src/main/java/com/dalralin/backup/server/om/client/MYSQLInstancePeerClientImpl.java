package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.MYSQLInstancePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class MYSQLInstancePeerClientImpl extends PeerClientImpl implements MYSQLInstancePeerClient {
	@Override
	public MYSQLInstance doGetByPK(UUID pk) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetByPK(pk);
	}

	@Override
	public Records doGetAllHost(Host h, int first, int count) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHost(h, first, count);
	}

	@Override
	public Records doGetAllHostPartitionPath(Host h, Partition p, int first, int count) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHostPartitionPath(h, p, first, count);
	}

	@Override
	public int doDeleteAllHost(Host h) throws OMException {
		return MYSQLInstancePeer.doDeleteAllHost(h);
	}
}
