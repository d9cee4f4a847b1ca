package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserVolumePermissionsPeerClient extends PeerClient {
	Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByUser(User user, int offset, int limit) throws OMException, OMNotFoundException;

	Records doGetByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException;

	UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException;

	UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException;

	int doDeleteAllByVolume(UUID volume_id) throws OMException;

	int doDeleteAllByUser(UUID user_id) throws OMException;
}
