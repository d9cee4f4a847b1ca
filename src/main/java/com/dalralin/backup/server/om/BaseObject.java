package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.io.Serializable;

/**
 * A record of the object model. A new object is inserted by its Peer on its first save and
 * updated afterwards; an unmodified object is not written.
 */
public abstract class BaseObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean isNew = true;

	private boolean modified = true;

	/**
	 * The Peer that reads and writes this kind of record.
	 */
	protected abstract Peer getPeer();

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Saves the record through the peer client of this server (local or on the control server).
	 */
	public void save() throws OMException {
		PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
		setNew(false);
		setModified(false);
	}
}
