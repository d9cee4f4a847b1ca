package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.ClusterNodePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

public class ClusterNodePeerClientImpl extends PeerClientImpl implements ClusterNodePeerClient {
	@Override
	public ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetByPK(serverID);
	}

	@Override
	public Records doGetAllOrderByHostName(int startRow, int numRows) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetAllOrderByHostName(startRow, numRows);
	}

	@Override
	public Records doGetAllByServerType(ServerType serverType, int startRow, int numRows) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetAllByServerType(serverType, startRow, numRows);
	}

	@Override
	public Records doGetAllByPublicKey(PublicKey publicKey, int startRow, int numRows) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetAllByPublicKey(publicKey, startRow, numRows);
	}

	@Override
	public ClusterNode doGetByHostName(String hostName) throws OMException, OMNotFoundException {
		return ClusterNodePeer.doGetByHostName(hostName);
	}
}
