package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * Thrown when a stored block or page does not hold what its header says.
 * Callers catch it apart from {@link FileLayerException}.
 */
public class CorruptBlockException extends ServerException {

	private static final long serialVersionUID = 1L;

	public CorruptBlockException(String message) {
		super(message);
	}
}
