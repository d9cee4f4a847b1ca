package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserHostPermissionsPeerClient extends PeerClient {
	Records doGetByUser(User user, int start, int count) throws OMException, OMNotFoundException;

	Records doGetByUser(UUID userID, int start, int count) throws OMException, OMNotFoundException;

	Records doGetByHost(Host host, int start, int count) throws OMException, OMNotFoundException;

	Records doGetByHost(UUID hostID, int start, int count) throws OMException, OMNotFoundException;

	UserHostPermissions doGetByUserHost(User user, Host host) throws OMException, OMNotFoundException;

	UserHostPermissions doGetByPK(UUID userID, UUID hostID) throws OMException, OMNotFoundException;

	int doDeleteAllByHost(Host host) throws OMException;

	int doDeleteAllByHost(UUID hostID) throws OMException;

	int doDeleteAllByUser(User user) throws OMException;

	int doDeleteAllByUser(UUID userID) throws OMException;
}
