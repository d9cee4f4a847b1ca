package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * Thrown when a record cannot be read from or written to the database.
 */
public class OMException extends ServerException {

	private static final long serialVersionUID = 1L;

	public OMException() {
		super();
	}

	public OMException(String message) {
		super(message);
	}

	public OMException(String message, Throwable cause) {
		super(message, cause);
	}

	public OMException(Throwable cause) {
		super(cause);
	}
}
