package com.dalralin.backup.server.filelayer.blockstore;

/**
 * How a block store's blocks are encrypted; stored as its value.
 */
public enum EncryptionType {
	NONE(0), BLOWFISH(1);

	private final int value;

	private EncryptionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
