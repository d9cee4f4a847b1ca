package com.dalralin.backup.server.filelayer.io;

import com.dalralin.util.ServerException;

/**
 * Thrown when a block is written to a block buffer whose slots are all
 * taken.
 */
public class BufferFullException extends ServerException {

	private static final long serialVersionUID = 1L;

	public BufferFullException() {
		super();
	}
}
