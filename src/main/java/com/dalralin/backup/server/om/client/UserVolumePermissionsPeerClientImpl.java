package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.UserVolumePermissionsPeer;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserVolumePermissionsPeerClientImpl extends PeerClientImpl implements UserVolumePermissionsPeerClient {
	@Override
	public Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByVolume(volume, offset, limit);
	}

	@Override
	public Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByVolume(volumeID, offset, limit);
	}

	@Override
	public Records doGetByUser(User user, int offset, int limit) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUser(user, offset, limit);
	}

	@Override
	public Records doGetByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUser(userID, offset, limit);
	}

	@Override
	public UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUserVolume(user, volume);
	}

	@Override
	public UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByPK(userID, volumeID);
	}

	@Override
	public int doDeleteAllByVolume(UUID volume_id) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByVolume(volume_id);
	}

	@Override
	public int doDeleteAllByUser(UUID user_id) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByUser(user_id);
	}
}
