package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * Thrown when the structures of a file system cannot be read or are not
 * those of the expected format.
 */
public class FsException extends IOException {

	private static final long serialVersionUID = 1L;

	public FsException(String message) {
		super(message);
	}
}
