package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/**
 * Thrown when a lookup finds no matching record.
 */
public class OMNotFoundException extends ServerException {

	private static final long serialVersionUID = 1L;

	public OMNotFoundException() {
		super();
	}

	public OMNotFoundException(String message) {
		super(message);
	}

	public OMNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public OMNotFoundException(Throwable cause) {
		super(cause);
	}
}
