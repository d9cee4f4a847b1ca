package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public class IncrementalPeerClientImpl extends PeerClientImpl implements IncrementalPeerClient {
	@Override
	public Incremental doGetByPKIncludeDeleted(long incrementalID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetByPKIncludeDeleted(incrementalID, set, baseDevice);
	}

	@Override
	public Incremental doGetByPK(long incrementalID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetByPK(incrementalID, set, baseDevice);
	}

	@Override
	public Incremental doGetByPK(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetByPK(incrementalID, setID, devicePath, hostIDMost, hostIDLeast);
	}

	@Override
	public Records doGetAllSetPartition(Set set, Partition partition, int maxResults, int maxRows) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSetPartition(set, partition, maxResults, maxRows);
	}

	@Override
	public Records doGetAllByPartition(Partition partition, int start, int length) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllByPartition(partition, start, length);
	}

	@Override
	public Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSetPartition(set, partition);
	}

	@Override
	public Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetPartition(set, partition);
	}

	@Override
	public Incremental doGetFirstSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetFirstSetPartition(set, partition);
	}

	@Override
	public Incremental doGetNextIncrementalSetPartition(Incremental oldIncremental, Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetNextIncrementalSetPartition(oldIncremental, set, partition);
	}

	@Override
	public Incremental doGetPreviousIncrementalSetPartition(Incremental oldIncremental, Set set, Partition partition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetPreviousIncrementalSetPartition(oldIncremental, set, partition);
	}

	@Override
	public Records doGetAllSet(Set set, int maxResults, int offset) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSet(set, maxResults, offset);
	}

	@Override
	public Records doGetAllSetBaseDevice(Set set, BaseDevice baseDevice, int maxResults, int offset) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSetBaseDevice(set, baseDevice, maxResults, offset);
	}

	@Override
	public Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice baseDevice, ScheduledTask scheduledTask, int maxResults, int offset) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSetBaseDeviceScheduledTask(set, baseDevice, scheduledTask, maxResults, offset);
	}

	@Override
	public Records doGetAllByBaseDevice(BaseDevice baseDevice, int maxResults, int offset) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllByBaseDevice(baseDevice, maxResults, offset);
	}

	@Override
	public Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSetBaseDevice(set, baseDevice);
	}

	@Override
	public Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalID) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetBySetBaseDeviceIncrementalID(set, baseDevice, incrementalID);
	}

	@Override
	public long doGetLastSet(Set set) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSet(set);
	}

	@Override
	public Records doGetGroupSetByID(Set set, Long setID, int maxResults) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetGroupSetByID(set, setID, maxResults);
	}

	@Override
	public Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetBaseDevice(set, baseDevice);
	}

	@Override
	public Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetFirstSetBaseDevice(set, baseDevice);
	}

	@Override
	public Incremental doGetNextIncrementalSetBaseDevice(Incremental oldIncremental, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetNextIncrementalSetBaseDevice(oldIncremental, set, baseDevice);
	}

	@Override
	public Incremental doGetPreviousIncrementalSetBaseDevice(Incremental oldIncremental, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetPreviousIncrementalSetBaseDevice(oldIncremental, set, baseDevice);
	}

	@Override
	public int doDeleteAllBySet(Set set) throws OMException {
		return IncrementalPeer.doDeleteAllBySet(set);
	}

	@Override
	public int doSetIncrementalFlags(long incrementalID, Set set, BaseDevice baseDevice, int flags, boolean isSet) throws OMException, OMNotFoundException {
		IncrementalPeer.doSetIncrementalFlags(incrementalID, set, baseDevice, flags, isSet);
		return 0;
	}

	@Override
	public int doSetIncrementalIsDeleted(Incremental incremental, boolean isDeleted) throws OMException, OMNotFoundException {
		IncrementalPeer.doSetIncrementalIsDeleted(incremental, isDeleted);
		return 0;
	}

	@Override
	public int doSetIncrementalIsDeleted(long incrementalID, Set set, BaseDevice baseDevice, boolean isDeleted) throws OMException, OMNotFoundException {
		IncrementalPeer.doSetIncrementalIsDeleted(incrementalID, set, baseDevice, isDeleted);
		return 0;
	}

	@Override
	public int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask) throws OMException {
		return IncrementalPeer.doRemoveAllFromScheduledTask(scheduledTask);
	}

	@Override
	public long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException {
		return IncrementalPeer.doCountAllSetBaseDevice(set, baseDevice);
	}

	@Override
	public long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice, long incrementalID) throws OMException {
		return IncrementalPeer.doCountAllSetBaseDeviceByIncremental(set, baseDevice, incrementalID);
	}

	@Override
	public IncrementalGroup startNewIncrementalGroup(Set set) throws OMException {
		return IncrementalPeer.startNewIncrementalGroup(set);
	}

	@Override
	public IncrementalGroup getIncrementalGroup(Set set, Long setID) throws OMException, OMNotFoundException {
		return IncrementalPeer.getIncrementalGroup(set, setID);
	}
}
