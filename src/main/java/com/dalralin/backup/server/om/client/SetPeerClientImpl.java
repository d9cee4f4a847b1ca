/*
 * Forwards set lookups and updates to the static SetPeer methods and returns their results
 * unchanged. doChangeUsage and doSetSetIsDeleted return 0 once SetPeer returns without throwing.
 * doSave is the one method with its own logic: it saves a Set over an embedded connection and,
 * when the set is new, also updates and saves the set's host before committing.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.SQLException;

public class SetPeerClientImpl extends PeerClientImpl implements SetPeerClient {
	private static final String strings[] = {
		"".intern(),
		"".intern(),
		"".intern()
	};

	@Override
	public int doChangeUsage(Set set, long bytes) throws OMException, OMNotFoundException {
		SetPeer.doChangeUsage(set, bytes);
		return 0;
	}

	@Override
	public Records doGetAllHost(Host host, int start, int items) throws OMException, OMNotFoundException {
		return SetPeer.doGetAllHost(host, start, items);
	}

	@Override
	public Records doGetAllHostIncludeDeleted(Host host, int start, int items) throws OMException, OMNotFoundException {
		return SetPeer.doGetAllHostIncludeDeleted(host, start, items);
	}

	@Override
	public Records doGetByDisk(StorageDisk storageDisk, int start, int items) throws OMException, OMNotFoundException {
		return SetPeer.doGetByDisk(storageDisk, start, items);
	}

	@Override
	public Records doGetByFlags(int flags, int start, int items) throws OMException, OMNotFoundException {
		return SetPeer.doGetByFlags(flags, start, items);
	}

	@Override
	public Records doGetByNotFlags(int flags, int start, int items) throws OMException, OMNotFoundException {
		return SetPeer.doGetByNotFlags(flags, start, items);
	}

	@Override
	public Set doGetByPK(long setid, Host host) throws OMException, OMNotFoundException {
		return SetPeer.doGetByPK(setid, host);
	}

	@Override
	public Set doGetByPKIncludeDeleted(long setid, Host host) throws OMException, OMNotFoundException {
		return SetPeer.doGetByPKIncludeDeleted(setid, host);
	}

	@Override
	public Set doLoadUsageAndQuota(Set set) throws OMException, OMNotFoundException {
		return SetPeer.doLoadUsageAndQuota(set);
	}

	@Override
	public int doSetSetIsDeleted(long setid, UUID clientUUID, boolean deleted) throws OMException, OMNotFoundException {
		SetPeer.doSetSetIsDeleted(setid, clientUUID, deleted);
		return 0;
	}

	@Override
	public BaseObject doSave(BaseObject object) throws OMException {
		Connection connection = null;
		BaseObject savedObject = null;
		// The cast throws ClassCastException for any object that is not a Set, before a connection
		// is opened.
		Set set = (Set) object;
		Host host = set.getHost();
		// isNew is read before Peer.doSave runs, so the host update depends on whether the set was
		// new before saving.
		boolean isNew = set.isNew();
		try {
			connection = DataEngine.getEmbeddedConnection();
			// A null connection fails with OMException before anything is saved.
			if (connection == null)
				throw new OMException(strings[2]);
			savedObject = Peer.doSave(object, connection);
			if (isNew) {
				// A newly saved set marks its host as having an active set and records this set's
				// ID as the host's last set ID.
				host.setHasActiveSet(true);
				host.setLastSetID(set.getSetID());
				Peer.doSave(host);
			}
			// Commit runs only after both saves return; an SQLException skips it and is rethrown
			// wrapped in OMException.
			connection.commit();
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			// The connection is closed on every path, and a close failure throws an OMException
			// that replaces any exception already propagating.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					throw new OMException(strings[1], e);
				}
			}
		}
		return savedObject;
	}
}
