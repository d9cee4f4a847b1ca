package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface SetPeerClient extends PeerClient {
	Set doGetByPK(long setID, Host host) throws OMException, OMNotFoundException;

	Set doGetByPKIncludeDeleted(long setID, Host host) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int start, int count) throws OMException, OMNotFoundException;

	Records doGetAllHostIncludeDeleted(Host host, int start, int count) throws OMException, OMNotFoundException;

	Records doGetByDisk(StorageDisk disk, int start, int count) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flag, int start, int count) throws OMException, OMNotFoundException;

	Records doGetByNotFlags(int flag, int start, int count) throws OMException, OMNotFoundException;

	int doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted) throws OMException, OMNotFoundException;

	Set doLoadUsageAndQuota(Set set) throws OMException, OMNotFoundException;

	int doChangeUsage(Set set, long usageDiff) throws OMException, OMNotFoundException;
}
