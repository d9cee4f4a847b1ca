package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumePeer;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class VolumePeerClientImpl extends PeerClientImpl implements VolumePeerClient {
	@Override
	public Records doGetAllOrderByName(int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllOrderByName(startingAt, numberToRetrieve);
	}

	@Override
	public Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByPK(volumeID);
	}

	@Override
	public Records doGetByStoragePool(StoragePool storagePool, int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByStoragePool(storagePool, startingAt, numberToRetrieve);
	}

	@Override
	public Records doGetByStoragePool(UUID storagePoolID, int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByStoragePool(storagePoolID, startingAt, numberToRetrieve);
	}

	@Override
	public Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumeName(volumeName);
	}

	@Override
	public Records doGetAllByUser(User u, int startingAt, int limit) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllByUser(u, startingAt, limit);
	}

	@Override
	public Records doGetAllByUser(UUID userID, int startingAt, int numberToRetrieve) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllByUser(userID, startingAt, numberToRetrieve);
	}

	@Override
	public Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		return VolumePeer.doLoadUsageAndQuota(volume);
	}

	@Override
	public int doChangeUsage(Volume volume, long usage) throws OMException, OMNotFoundException {
		VolumePeer.doChangeUsage(volume, usage);
		return 0;
	}

	@Override
	public long doSumDiskUsageAllVolumes() throws OMException {
		return VolumePeer.doSumDiskUsageAllVolumes();
	}

	@Override
	public Records doGetByVolumesFilter(VolumesFilter filter, int startingAt, int numToRet) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumesFilter(filter, startingAt, numToRet);
	}
}
