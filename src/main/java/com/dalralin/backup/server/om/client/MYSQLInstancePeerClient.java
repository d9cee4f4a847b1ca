package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface MYSQLInstancePeerClient extends PeerClient {
	MYSQLInstance doGetByPK(UUID pk) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host h, int first, int count) throws OMException, OMNotFoundException;

	Records doGetAllHostPartitionPath(Host h, Partition p, int first, int count) throws OMException, OMNotFoundException;

	int doDeleteAllHost(Host h) throws OMException;
}
