package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public interface IncrementalPeerClient extends PeerClient {
	Incremental doGetByPKIncludeDeleted(long incrementalID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	Incremental doGetByPK(long incrementalID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	Incremental doGetByPK(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast) throws OMException, OMNotFoundException;

	Records doGetAllSetPartition(Set set, Partition partition, int maxResults, int maxRows) throws OMException, OMNotFoundException;

	Records doGetAllByPartition(Partition partition, int start, int length) throws OMException, OMNotFoundException;

	Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	Incremental doGetFirstSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException;

	Incremental doGetNextIncrementalSetPartition(Incremental oldIncremental, Set set, Partition partition) throws OMException, OMNotFoundException;

	Incremental doGetPreviousIncrementalSetPartition(Incremental oldIncremental, Set set, Partition partition) throws OMException, OMNotFoundException;

	Records doGetAllSet(Set set, int maxResults, int offset) throws OMException, OMNotFoundException;

	Records doGetAllSetBaseDevice(Set set, BaseDevice baseDevice, int maxResults, int offset) throws OMException, OMNotFoundException;

	Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice baseDevice, ScheduledTask scheduledTask, int maxResults, int offset) throws OMException, OMNotFoundException;

	Records doGetAllByBaseDevice(BaseDevice baseDevice, int maxResults, int offset) throws OMException, OMNotFoundException;

	Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalID) throws OMException, OMNotFoundException;

	long doGetLastSet(Set set) throws OMException, OMNotFoundException;

	Records doGetGroupSetByID(Set set, Long setID, int maxResults) throws OMException, OMNotFoundException;

	Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	Incremental doGetNextIncrementalSetBaseDevice(Incremental oldIncremental, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	Incremental doGetPreviousIncrementalSetBaseDevice(Incremental oldIncremental, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	int doDeleteAllBySet(Set set) throws OMException;

	int doSetIncrementalFlags(long incrementalID, Set set, BaseDevice baseDevice, int flags, boolean isSet) throws OMException, OMNotFoundException;

	int doSetIncrementalIsDeleted(Incremental incremental, boolean isDeleted) throws OMException, OMNotFoundException;

	int doSetIncrementalIsDeleted(long incrementalID, Set set, BaseDevice baseDevice, boolean isDeleted) throws OMException, OMNotFoundException;

	int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask) throws OMException;

	long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException;

	long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice, long incrementalID) throws OMException;

	IncrementalGroup startNewIncrementalGroup(Set set) throws OMException;

	IncrementalGroup getIncrementalGroup(Set set, Long setID) throws OMException, OMNotFoundException;
}
