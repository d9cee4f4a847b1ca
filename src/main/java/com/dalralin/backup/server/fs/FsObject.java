package com.dalralin.backup.server.fs;

/**
 * A record of an on-disk structure, read from bytes.
 */
public interface FsObject {

	/**
	 * @return The length of the record in bytes.
	 */
	int getLength();

	void parse(byte[] data, int offset) throws FsException;
}
