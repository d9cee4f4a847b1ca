package com.dalralin.backup.server.task.worker.devicediscovery2;

/**
 * What a discovered device holds; its ordinal is the code the agent sends and the device XML holds.
 */
public enum ContentType {
	CONTENT_TYPE_UNKNOWN,
	CONTENT_TYPE_RAW,
	CONTENT_TYPE_MBR,
	CONTENT_TYPE_EXT2,
	CONTENT_TYPE_BOOT,
	CONTENT_TYPE_NTFS,
	CONTENT_TYPE_SWAP,
	CONTENT_TYPE_REISER;

	/**
	 * The content type of the given code, unknown for a code out of range.
	 */
	public static ContentType valueOf(long code) {
		ContentType[] types = values();
		if (code < 0 || code >= types.length) {
			return CONTENT_TYPE_UNKNOWN;
		}
		return types[(int) code];
	}
}
