package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.StoragePoolPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class StoragePoolPeerClientImpl extends PeerClientImpl implements StoragePoolPeerClient {
	@Override
	public Records doGetAllOrderByName(int startRow, int endRow) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetAllOrderByName(startRow, endRow);
	}

	@Override
	public StoragePool doGetByPK(UUID uuid) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByPK(uuid);
	}

	@Override
	public StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByStoragePoolName(storagePoolName);
	}

	@Override
	public Records doGetAllByClusterNode(ClusterNode clusterNode, int i, int j) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetAllByClusterNode(clusterNode, i, j);
	}

	@Override
	public Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, int i, int j) throws OMException, OMNotFoundException {
		return StoragePoolPeer.doGetByStoragePoolNameAndClusterNode(storagePoolName, clusterNode, i, j);
	}
}
