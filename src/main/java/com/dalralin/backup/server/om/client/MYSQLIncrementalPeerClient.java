package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public interface MYSQLIncrementalPeerClient extends PeerClient {
	MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set) throws OMException, OMNotFoundException;

	MYSQLIncremental doGetByPK(long mysqlInstanceIDMost, long mysqlInstanceIDLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID) throws OMException, OMNotFoundException;

	Records doGetAllHost(Host host, int start, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int start, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByInstanceHostSet(long mysqlInstanceIDMost, long mysqlInstanceIDLeast, long hostIDMost, long hostIDLeast, long setID, int start, int limit) throws OMException, OMNotFoundException;

	int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int start, int limit) throws OMException;

	Records doGetAllByHostPartitionSetNotFlags(Host host, Set set, Partition partition, int flags, int start, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByIncremental(Incremental incremental, int start, int limit) throws OMException, OMNotFoundException;

	int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException;

	MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental) throws OMException, OMNotFoundException;

	Records doGetAllByInstance(MYSQLInstance instance, int start, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByHostSet(Host host, Set set, int start, int limit) throws OMException, OMNotFoundException;
}
