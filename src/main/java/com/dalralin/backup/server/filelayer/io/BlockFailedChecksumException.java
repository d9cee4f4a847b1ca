package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * Thrown when the digest of a block's data differs from the checksum stored
 * with it.
 */
public class BlockFailedChecksumException extends FileLayerException {

	private static final long serialVersionUID = 1L;

	public BlockFailedChecksumException(String message) {
		super(message);
	}
}
