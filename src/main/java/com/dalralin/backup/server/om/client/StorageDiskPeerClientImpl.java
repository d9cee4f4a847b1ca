package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StorageDiskPeer;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class StorageDiskPeerClientImpl extends PeerClientImpl implements StorageDiskPeerClient {
	@Override
	public StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByPK(storageDiskID);
	}

	@Override
	public Records doGetAllOrderByPath(int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllOrderByPath(page, count);
	}

	@Override
	public Records doGetByStoragePool(StoragePool storagePool, int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByStoragePool(storagePool, page, count);
	}

	@Override
	public Records doGetByStoragePool(UUID storagePoolID, int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetByStoragePool(storagePoolID, page, count);
	}

	@Override
	public Records doGetAllUnassigned(int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllUnassigned(page, count);
	}

	@Override
	public StorageDisk doLoadUsageAndQuota(StorageDisk sd) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doLoadUsageAndQuota(sd);
	}

	@Override
	public int doChangeUsage(StorageDisk sd, long usageChange) throws OMException, OMNotFoundException {
		StorageDiskPeer.doChangeUsage(sd, usageChange);
		return 0;
	}

	@Override
	public Records doGetAllByPath(String path, int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllByPath(path, page, count);
	}

	@Override
	public Records doGetAllByPathByClusterNode(String path, ClusterNode cn, int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllByPathByClusterNode(path, cn, page, count);
	}

	@Override
	public Records doGetAllUnassignedByClusterNode(ClusterNode cn, int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllUnassignedByClusterNode(cn, page, count);
	}

	@Override
	public Records doGetAllByClusterNode(ClusterNode cn, int page, int count) throws OMException, OMNotFoundException {
		return StorageDiskPeer.doGetAllByClusterNode(cn, page, count);
	}
}
