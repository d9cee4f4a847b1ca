package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface VolumePeerClient extends PeerClient {
	Records doGetAllOrderByName(int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException;

	Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException;

	Records doGetByStoragePool(StoragePool storagePool, int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException;

	Records doGetByStoragePool(UUID storagePoolID, int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException;

	Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException;

	Records doGetAllByUser(User u, int startingAt, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByUser(UUID userID, int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException;

	Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException;

	int doChangeUsage(Volume volume, long usage) throws OMException, OMNotFoundException;

	long doSumDiskUsageAllVolumes() throws OMException;

	Records doGetByVolumesFilter(VolumesFilter filter, int startingAt, int numToRet) throws OMException, OMNotFoundException;
}
