package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostsFilter;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

public interface HostPeerClient extends PeerClient {
	Host doGetByPK(UUID pk) throws OMException, OMNotFoundException;

	Host doGetByPKIncludeDeleted(UUID pk) throws OMException, OMNotFoundException;

	Host doGetByDescription(String description) throws OMException, OMNotFoundException;

	Host doGetByHostName(String hostName) throws OMException, OMNotFoundException;

	Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException, OMNotFoundException;

	Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException;

	Host doGetByDescriptionExcludeHost(String description, UUID hostID) throws OMException, OMNotFoundException;

	Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException;

	Host doGetByHostNameExcludeHost(String hostName, UUID hostID) throws OMException, OMNotFoundException;

	Records doGetByModulusAndPublicExponent(BigInteger modulus, long publicExponent, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllOrderByDescription(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetAllByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByNotFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException;

	Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException;

	int doSetHostIsDeleted(UUID hostID, boolean val) throws OMException, OMNotFoundException;

	int doSetHostFlags(UUID hostID, int flags, boolean val) throws OMException, OMNotFoundException;

	int doSetNullDescriptionToHostName() throws OMException;

	int doSetDescription(UUID hostID, String description) throws OMException, OMNotFoundException;

	Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException;

	int doChangeUsage(Host host, long changeValue) throws OMException, OMNotFoundException;

	int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException;

	int doSyncDiskUsageWithSets(Host host) throws OMException;

	int doCountHostsByVolume(Volume volume) throws OMException;

	int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException;

	int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException;

	int doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException, OMNotFoundException;

	Records doGetByHostsFilter(HostsFilter filter, int offset, int limit) throws OMException, OMNotFoundException;
}
