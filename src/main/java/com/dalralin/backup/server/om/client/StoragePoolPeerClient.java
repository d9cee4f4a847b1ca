package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface StoragePoolPeerClient extends PeerClient {
	Records doGetAllOrderByName(int startRow, int endRow) throws OMException, OMNotFoundException;

	StoragePool doGetByPK(UUID uuid) throws OMException, OMNotFoundException;

	StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException;

	Records doGetAllByClusterNode(ClusterNode clusterNode, int i, int j) throws OMException, OMNotFoundException;

	Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, int i, int j) throws OMException, OMNotFoundException;
}
