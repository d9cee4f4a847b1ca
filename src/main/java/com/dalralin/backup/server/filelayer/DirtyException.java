package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.util.ServerException;

/**
 * Thrown when a layer file was not closed cleanly: its header still carries
 * the dirty mark. Callers catch it apart from {@link FileLayerException} to
 * start a repair.
 */
public class DirtyException extends ServerException {

	private static final long serialVersionUID = 1L;

	/** What was found dirty: a layer key, block or name. */
	private final Object source;

	public DirtyException(String message) {
		this(message, null);
	}

	public DirtyException(String message, Object source) {
		super(message);
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	/** The disk safe partition to repair: the key, or the key of the page that is dirty; else null. */
	public PartitionKey getDiskSafeID() {
		if (source instanceof Block2) {
			return ((Block2) source).getLayer();
		}
		return source instanceof PartitionKey ? (PartitionKey) source : null;
	}
}
