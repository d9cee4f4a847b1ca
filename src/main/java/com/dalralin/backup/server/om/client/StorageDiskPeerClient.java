package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface StorageDiskPeerClient extends PeerClient {
	StorageDisk doGetByPK(UUID storageDiskID) throws OMException, OMNotFoundException;

	Records doGetAllOrderByPath(int page, int count) throws OMException, OMNotFoundException;

	Records doGetByStoragePool(StoragePool storagePool, int page, int count) throws OMException, OMNotFoundException;

	Records doGetByStoragePool(UUID storagePoolID, int page, int count) throws OMException, OMNotFoundException;

	Records doGetAllUnassigned(int page, int count) throws OMException, OMNotFoundException;

	StorageDisk doLoadUsageAndQuota(StorageDisk sd) throws OMException, OMNotFoundException;

	int doChangeUsage(StorageDisk sd, long usageChange) throws OMException, OMNotFoundException;

	Records doGetAllByPath(String path, int page, int count) throws OMException, OMNotFoundException;

	Records doGetAllByPathByClusterNode(String path, ClusterNode cn, int page, int count) throws OMException, OMNotFoundException;

	Records doGetAllUnassignedByClusterNode(ClusterNode cn, int page, int count) throws OMException, OMNotFoundException;

	Records doGetAllByClusterNode(ClusterNode cn, int page, int count) throws OMException, OMNotFoundException;
}
