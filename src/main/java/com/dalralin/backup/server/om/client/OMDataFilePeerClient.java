package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface OMDataFilePeerClient extends PeerClient {
	OMDataFile doGetByPK(long dataFileID, Set set, Partition partition) throws OMException, OMNotFoundException;

	Records doGetBySetHostDevice(Set set, Partition partition, int beginIndex, int endIndex) throws OMException, OMNotFoundException;

	Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int beginIndex, int endIndex) throws OMException, OMNotFoundException;

	Records doGetBySet(Set set, int beginIndex, int endIndex) throws OMException, OMNotFoundException;

	Records doGetBySet(long setID, UUID hostID, int beginIndex, int endIndex) throws OMException, OMNotFoundException;

	Records doGetByDisk(StorageDisk disk, int beginIndex, int endIndex) throws OMException, OMNotFoundException;

	Records doGetByDisk(UUID storageDiskID, int beginIndex, int endIndex) throws OMException, OMNotFoundException;

	int doDeleteAllSet(Set set) throws OMException;

	int doDeleteAllSetDevice(Set set, BaseDevice baseDevice) throws OMException;
}
