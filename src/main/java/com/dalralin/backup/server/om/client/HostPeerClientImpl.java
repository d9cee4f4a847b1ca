package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.HostsFilter;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

public class HostPeerClientImpl extends PeerClientImpl implements HostPeerClient {
	@Override
	public Host doGetByPK(UUID pk) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPK(pk);
	}

	@Override
	public Host doGetByPKIncludeDeleted(UUID pk) throws OMException, OMNotFoundException {
		return HostPeer.doGetByPKIncludeDeleted(pk);
	}

	@Override
	public Host doGetByDescription(String description) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescription(description);
	}

	@Override
	public Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostName(hostName);
	}

	@Override
	public Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByVolume(volume, offset, limit);
	}

	@Override
	public Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByVolume(volumeID, offset, limit);
	}

	@Override
	public Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescriptionExcludeHost(description, host);
	}

	@Override
	public Host doGetByDescriptionExcludeHost(String description, UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByDescriptionExcludeHost(description, hostID);
	}

	@Override
	public Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostNameExcludeHost(hostName, host);
	}

	@Override
	public Host doGetByHostNameExcludeHost(String hostName, UUID hostID) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostNameExcludeHost(hostName, hostID);
	}

	@Override
	public Records doGetByModulusAndPublicExponent(BigInteger modulus, long publicExponent, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByModulusAndPublicExponent(modulus, publicExponent, offset, limit);
	}

	@Override
	public Records doGetAllOrderByDescription(int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllOrderByDescription(offset, limit);
	}

	@Override
	public Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllOrderByHostName(offset, limit);
	}

	@Override
	public Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllByUser(user, offset, limit);
	}

	@Override
	public Records doGetAllByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetAllByUser(userID, offset, limit);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByFlags(flags, offset, limit);
	}

	@Override
	public Records doGetByNotFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByNotFlags(flags, offset, limit);
	}

	@Override
	public Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException {
		return HostPeer.getAllHostInitNotDoneHosts();
	}

	@Override
	public int doSetHostIsDeleted(UUID hostID, boolean val) throws OMException, OMNotFoundException {
		HostPeer.doSetHostIsDeleted(hostID, val);
		return 0;
	}

	@Override
	public int doSetHostFlags(UUID hostID, int flags, boolean val) throws OMException, OMNotFoundException {
		HostPeer.doSetHostFlags(hostID, flags, val);
		return 0;
	}

	@Override
	public int doSetNullDescriptionToHostName() throws OMException {
		HostPeer.doSetNullDescriptionToHostName();
		return 0;
	}

	@Override
	public int doSetDescription(UUID hostID, String description) throws OMException, OMNotFoundException {
		HostPeer.doSetDescription(hostID, description);
		return 0;
	}

	@Override
	public Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
		return HostPeer.doLoadUsageAndQuota(host);
	}

	@Override
	public int doChangeUsage(Host host, long changeValue) throws OMException, OMNotFoundException {
		HostPeer.doChangeUsage(host, changeValue);
		return 0;
	}

	@Override
	public int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException {
		HostPeer.doUpdatePublicKey(host);
		return 0;
	}

	@Override
	public int doSyncDiskUsageWithSets(Host host) throws OMException {
		HostPeer.doSyncDiskUsageWithSets(host);
		return 0;
	}

	@Override
	public int doCountHostsByVolume(Volume volume) throws OMException {
		return HostPeer.doCountHostsByVolume(volume);
	}

	@Override
	public int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
		return HostPeer.doCountHostsByVolumeAndType(volume, hostType);
	}

	@Override
	public int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
		return HostPeer.doCountHostsByVolumeAndFlags(volume, flags);
	}

	@Override
	public int doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException, OMNotFoundException {
		HostPeer.doUpdateLastBackupTaskFields(hostID, finishTime, finishState, taskRunID);
		return 0;
	}

	@Override
	public Records doGetByHostsFilter(HostsFilter filter, int offset, int limit) throws OMException, OMNotFoundException {
		return HostPeer.doGetByHostsFilter(filter, offset, limit);
	}
}
