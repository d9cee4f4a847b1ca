package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;

/**
 * Saves and deletes records of any kind; each *PeerClient adds its Peer's finders.
 */
public interface PeerClient {
	BaseObject doSave(BaseObject object) throws OMException;

	int doDelete(BaseObject object) throws OMException;
}
