package com.dalralin.backup.server.task.worker.devicediscovery2;

/**
 * The kind of a discovered device; its ordinal is the code the agent sends and the device XML holds.
 */
public enum DeviceType {
	DEVICE_TYPE_UNKNOWN,
	DEVICE_TYPE_DISK,
	DEVICE_TYPE_DISK_MD,
	DEVICE_TYPE_DISK_LVM,
	DEVICE_TYPE_DISK_LDM,
	DEVICE_TYPE_SIMPLE_PARTITION,
	DEVICE_TYPE_DYNAMIC_VOLUME;

	/**
	 * The type of the given code, unknown for a code out of range.
	 */
	public static DeviceType valueOf(long code) {
		DeviceType[] types = values();
		if (code < 0 || code >= types.length) {
			return DEVICE_TYPE_UNKNOWN;
		}
		return types[(int) code];
	}
}
