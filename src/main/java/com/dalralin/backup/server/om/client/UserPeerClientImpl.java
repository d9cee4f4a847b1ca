package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserPeer;
import com.dalralin.backup.server.om.UsersFilter;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserPeerClientImpl extends PeerClientImpl implements UserPeerClient {
	@Override
	public User doGetByPK(UUID id) throws OMException, OMNotFoundException {
		return UserPeer.doGetByPK(id);
	}

	@Override
	public User doGetByUsername(String username) throws OMException, OMNotFoundException {
		return UserPeer.doGetByUsername(username);
	}

	@Override
	public Records doGetAllOrderByUserName(int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllOrderByUserName(skipRecords, fetchAmt);
	}

	@Override
	public Records doGetByFlags(int flags, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetByFlags(flags, skipRecords, fetchAmt);
	}

	@Override
	public Records doSearchByUserName(String username, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doSearchByUserName(username, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllByVolume(Volume volume, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllByVolume(volume, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllByVolume(UUID volumeID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllByVolume(volumeID, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllUsersByAdmin(User admin, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllUsersByAdmin(admin, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllUsersByAdmin(UUID adminID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllUsersByAdmin(adminID, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllAdminsByUser(User user, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllAdminsByUser(user, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllAdminsByUser(UUID adminID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllAdminsByUser(adminID, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllByHost(Host host, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllByHost(host, skipRecords, fetchAmt);
	}

	@Override
	public Records doGetAllByHost(UUID hostID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetAllByHost(hostID, skipRecords, fetchAmt);
	}

	@Override
	public int doSetUserFlags(UUID userID, int flags, boolean set) throws OMException, OMNotFoundException {
		UserPeer.doSetUserFlags(userID, flags, set);
		return 0;
	}

	@Override
	public Records doGetByUsersFilter(UsersFilter filter, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException {
		return UserPeer.doGetByUsersFilter(filter, skipRecords, fetchAmt);
	}
}
