package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.UserUserPermissionsPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserUserPermissionsPeerClientImpl extends PeerClientImpl implements UserUserPermissionsPeerClient {
	@Override
	public Records doGetByUser(User u, int offset, int limit) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByUser(u, offset, limit);
	}

	@Override
	public Records doGetByUser(UUID id, int offset, int limit) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByUser(id, offset, limit);
	}

	@Override
	public Records doGetByAdmin(User u, int offset, int limit) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByAdmin(u, offset, limit);
	}

	@Override
	public Records doGetByAdmin(UUID id, int offset, int limit) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByAdmin(id, offset, limit);
	}

	@Override
	public UserUserPermissions doGetByUserAdmin(User u, User admin) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByUserAdmin(u, admin);
	}

	@Override
	public UserUserPermissions doGetByPK(UUID uid, UUID aid) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByPK(uid, aid);
	}

	@Override
	public int doDeleteAllByUserOrAdmin(UUID id) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByUserOrAdmin(id);
	}

	@Override
	public int doDeleteAllByUser(UUID uid) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByUser(uid);
	}

	@Override
	public int doDeleteAllByAdmin(UUID aid) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByAdmin(aid);
	}
}
