package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserUserPermissionsPeerClient extends PeerClient {
	Records doGetByUser(User u, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByUser(UUID id, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByAdmin(User u, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByAdmin(UUID id, int offset, int limit) throws OMException, OMNotFoundException;

	UserUserPermissions doGetByUserAdmin(User u, User admin) throws OMException, OMNotFoundException;

	UserUserPermissions doGetByPK(UUID uid, UUID aid) throws OMException, OMNotFoundException;

	int doDeleteAllByUserOrAdmin(UUID id) throws OMException;

	int doDeleteAllByUser(UUID uid) throws OMException;

	int doDeleteAllByAdmin(UUID aid) throws OMException;
}
