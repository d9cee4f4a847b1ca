package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Peer;

/**
 * The local PeerClient: hands each record to the Peer on this server's database.
 */
public class PeerClientImpl implements PeerClient {
	public PeerClientImpl() {
	}

	@Override
	public BaseObject doSave(BaseObject object) throws OMException {
		return Peer.doSave(object);
	}

	@Override
	public int doDelete(BaseObject object) throws OMException {
		Peer.doDelete(object);
		return 0;
	}
}
