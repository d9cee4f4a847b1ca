package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UsersFilter;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserPeerClient extends PeerClient {
	User doGetByPK(UUID id) throws OMException, OMNotFoundException;

	User doGetByUsername(String username) throws OMException, OMNotFoundException;

	Records doGetAllOrderByUserName(int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetByFlags(int flags, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doSearchByUserName(String username, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllByVolume(Volume volume, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllByVolume(UUID volumeID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllUsersByAdmin(User admin, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllUsersByAdmin(UUID adminID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllAdminsByUser(User user, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllAdminsByUser(UUID adminID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllByHost(Host host, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	Records doGetAllByHost(UUID hostID, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;

	int doSetUserFlags(UUID userID, int flags, boolean set) throws OMException, OMNotFoundException;

	Records doGetByUsersFilter(UsersFilter filter, int skipRecords, int fetchAmt) throws OMException, OMNotFoundException;
}
