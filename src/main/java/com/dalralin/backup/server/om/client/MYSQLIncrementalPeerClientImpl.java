package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLIncrementalPeer;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public class MYSQLIncrementalPeerClientImpl extends PeerClientImpl implements MYSQLIncrementalPeerClient {
	@Override
	public MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByPK(instance, partition, incremental, set);
	}

	@Override
	public MYSQLIncremental doGetByPK(long mysqlInstanceIDMost, long mysqlInstanceIDLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByPK(mysqlInstanceIDMost, mysqlInstanceIDLeast, hostIDMost, hostIDLeast, devicePath, incrementalID, setID);
	}

	@Override
	public Records doGetAllHost(Host host, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllHost(host, start, limit);
	}

	@Override
	public Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(instance, host, set, start, limit);
	}

	@Override
	public Records doGetAllByInstanceHostSet(long mysqlInstanceIDMost, long mysqlInstanceIDLeast, long hostIDMost, long hostIDLeast, long setID, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(mysqlInstanceIDMost, mysqlInstanceIDLeast, hostIDMost, hostIDLeast, setID, start, limit);
	}

	@Override
	public int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int start, int limit) throws OMException {
		return MYSQLIncrementalPeer.doGetCountByInstanceHostSet(instance, host, set, start, limit);
	}

	@Override
	public Records doGetAllByHostPartitionSetNotFlags(Host host, Set set, Partition partition, int flags, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByHostPartitionSetNotFlags(host, set, partition, flags, start, limit);
	}

	@Override
	public Records doGetAllByIncremental(Incremental incremental, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByIncremental(incremental, start, limit);
	}

	@Override
	public int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doDeleteAllByIncremental(incremental);
	}

	@Override
	public MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByInstanceIncremental(instance, incremental);
	}

	@Override
	public Records doGetAllByInstance(MYSQLInstance instance, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByInstance(instance, start, limit);
	}

	@Override
	public Records doGetAllByHostSet(Host host, Set set, int start, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByHostSet(host, set, start, limit);
	}
}
