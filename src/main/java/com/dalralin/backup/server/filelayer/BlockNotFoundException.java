package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

/**
 * Thrown when a block is asked for that is not there, such as reading from
 * a block buffer holding no unread block.
 */
public class BlockNotFoundException extends ServerException {

	private static final long serialVersionUID = 1L;

	public BlockNotFoundException() {
		super();
	}
}
