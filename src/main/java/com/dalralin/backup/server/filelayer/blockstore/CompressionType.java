package com.dalralin.backup.server.filelayer.blockstore;

/**
 * How the blocks of a revision are compressed; stored as its value.
 */
public enum CompressionType {
	NONE(0), ZLIB(1);

	private final int value;

	private CompressionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** The type of the given stored value. */
	public static CompressionType valueOf(int value) {
		for (CompressionType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException(String.valueOf(value));
	}
}
