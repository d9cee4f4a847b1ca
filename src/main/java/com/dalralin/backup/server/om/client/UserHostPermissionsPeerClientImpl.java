package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.UserHostPermissionsPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserHostPermissionsPeerClientImpl extends PeerClientImpl implements UserHostPermissionsPeerClient {
	@Override
	public Records doGetByUser(User user, int start, int count) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByUser(user, start, count);
	}

	@Override
	public Records doGetByUser(UUID userID, int start, int count) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByUser(userID, start, count);
	}

	@Override
	public Records doGetByHost(Host host, int start, int count) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByHost(host, start, count);
	}

	@Override
	public Records doGetByHost(UUID hostID, int start, int count) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByHost(hostID, start, count);
	}

	@Override
	public UserHostPermissions doGetByUserHost(User user, Host host) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByUserHost(user, host);
	}

	@Override
	public UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException {
		return UserHostPermissionsPeer.doGetByPK(userID, hostID);
	}

	@Override
	public int doDeleteAllByHost(Host host) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByHost(host);
	}

	@Override
	public int doDeleteAllByHost(UUID hostID) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByHost(hostID);
	}

	@Override
	public int doDeleteAllByUser(User user) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByUser(user);
	}

	@Override
	public int doDeleteAllByUser(UUID userID) throws OMException {
		return UserHostPermissionsPeer.doDeleteAllByUser(userID);
	}
}
