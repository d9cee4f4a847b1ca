package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

public interface ClusterNodePeerClient extends PeerClient {
	ClusterNode doGetByPK(UUID serverID) throws OMException, OMNotFoundException;

	Records doGetAllOrderByHostName(int startRow, int numRows) throws OMException, OMNotFoundException;

	Records doGetAllByServerType(ServerType serverType, int startRow, int numRows) throws OMException, OMNotFoundException;

	Records doGetAllByPublicKey(PublicKey publicKey, int startRow, int numRows) throws OMException, OMNotFoundException;

	ClusterNode doGetByHostName(String hostName) throws OMException, OMNotFoundException;
}
