package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.util.ServerException;

/**
 * Thrown when a block store can not be reached, read or written.
 */
public class BlockStoreException extends ServerException {

	private static final long serialVersionUID = 1L;

	public BlockStoreException(String message) {
		super(message);
	}

	public BlockStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
