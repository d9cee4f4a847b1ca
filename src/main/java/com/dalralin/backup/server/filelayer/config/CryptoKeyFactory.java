package com.dalralin.backup.server.filelayer.config;

/**
 * Makes the encryption key of a disk safe set from the key files kept in the
 * set's directory.
 */
public class CryptoKeyFactory {

	/** The name of the key files' directory in a set's directory (hidden: blank). */
	public static final String KEY_PATH = "";
}
