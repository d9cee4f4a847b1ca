package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * Thrown by the file layer when a layer file can not be read, written or
 * understood.
 */
public class FileLayerException extends ServerException {

	private static final long serialVersionUID = 1L;

	public FileLayerException(String message) {
		super(message);
	}

	public FileLayerException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileLayerException(Throwable cause) {
		super(cause);
	}
}
