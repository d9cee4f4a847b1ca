package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMDataFilePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class OMDataFilePeerClientImpl extends PeerClientImpl implements OMDataFilePeerClient {
	@Override
	public OMDataFile doGetByPK(long dataFileID, Set set, Partition partition) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetByPK(dataFileID, set, partition);
	}

	@Override
	public Records doGetBySetHostDevice(Set set, Partition partition, int beginIndex, int endIndex) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetBySetHostDevice(set, partition, beginIndex, endIndex);
	}

	@Override
	public Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int beginIndex, int endIndex) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetBySetHostDevice(setID, hostID, devicePath, beginIndex, endIndex);
	}

	@Override
	public Records doGetBySet(Set set, int beginIndex, int endIndex) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetBySet(set, beginIndex, endIndex);
	}

	@Override
	public Records doGetBySet(long setID, UUID hostID, int beginIndex, int endIndex) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetBySet(setID, hostID, beginIndex, endIndex);
	}

	@Override
	public Records doGetByDisk(StorageDisk disk, int beginIndex, int endIndex) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetByDisk(disk, beginIndex, endIndex);
	}

	@Override
	public Records doGetByDisk(UUID storageDiskID, int beginIndex, int endIndex) throws OMException, OMNotFoundException {
		return OMDataFilePeer.doGetByDisk(storageDiskID, beginIndex, endIndex);
	}

	@Override
	public int doDeleteAllSet(Set set) throws OMException {
		return OMDataFilePeer.doDeleteAllSet(set);
	}

	@Override
	public int doDeleteAllSetDevice(Set set, BaseDevice baseDevice) throws OMException {
		return OMDataFilePeer.doDeleteAllSetDevice(set, baseDevice);
	}
}
