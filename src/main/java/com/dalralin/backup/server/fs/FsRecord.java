package com.dalralin.backup.server.fs;

/**
 * The header (super block, boot sector) of a file system.
 */
public interface FsRecord {

	/**
	 * @return The length of the header in bytes.
	 */
	int getFormat();

	/**
	 * Reads the header and checks that it is one this reader supports.
	 */
	void parse(byte[] data, int offset) throws FsException;
}
