/*
 * Holds one disk's path, device, type and byte counts for capacity, usage and free space, and
 * renders them for display. The values are either copied from a NativeDisk or set field by field.
 * Each numeric field starts at UNKNOWN_VALUE and each string starts at unknownLabel. Every display
 * getter checks for that marker first, so unset values come out as the unknown label instead of a
 * formatted number. Sizes are formatted by Quota.getFriendlyString and utilization text by
 * DiskUtil, while device and path are escaped with the commons-lang JavaScript string rules.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class NativeDiskInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Marker for a value never filled in. The long fields are compared against it after widening,
	 * so -1 in any byte count reads as unknown.
	 */
	public static int UNKNOWN_VALUE = -1;
	private long capacityBytes = UNKNOWN_VALUE;
	private long usageBytes = UNKNOWN_VALUE;
	private int type = UNKNOWN_VALUE;
	private String device = unknownLabel;

	private long freeBytes = UNKNOWN_VALUE;
	private String path = unknownLabel;

	/**
	 * Returned by the display and escaping getters in place of an unknown or null value.
	 */
	private static final String unknownLabel = "";

	public NativeDiskInfo() {
		super();
	}

	public NativeDiskInfo(String path, String device, long capacityBytes,
			long usageBytes, long freeBytes, int type) {
		this.path = path;
		this.device = device;
		this.capacityBytes = capacityBytes;
		this.usageBytes = usageBytes;
		this.freeBytes = freeBytes;
		this.type = type;

	}

	/**
	 * A null NativeDisk leaves every field at its unknown marker, so the string getters then
	 * return unknownLabel.
	 */
	public NativeDiskInfo(NativeDisk nd) {
		if (nd != null) {
			this.path = nd.getPath();
			this.device = nd.getDevice();
			this.capacityBytes = nd.getCapacityBytes();
			this.usageBytes = nd.getUsageBytes();
			this.freeBytes = nd.getFreeBytes();
			this.type = nd.getType();
		}
	}

	/**
	 * @return the capacityBytes
	 */
	public long getCapacityBytes() {
		return capacityBytes;
	}

	/**
	 * @param capacityBytes
	 *            the capacityBytes to set
	 */
	public void setCapacityBytes(long capacityBytes) {
		this.capacityBytes = capacityBytes;
	}

	/**
	 * @return the usageBytes
	 */
	public long getUsageBytes() {
		return usageBytes;
	}

	/**
	 * @param usageBytes
	 *            the usageBytes to set
	 */
	public void setUsageBytes(long usageBytes) {
		this.usageBytes = usageBytes;
	}

	/**
	 * @return the device
	 */
	public String getDevice() {
		return device;
	}

	/**
	 * @param device
	 *            the device to set
	 */
	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * @return the freeBytes
	 */
	public long getFreeBytes() {
		return freeBytes;
	}

	/**
	 * @param freeBytes
	 *            the freeBytes to set
	 */
	public void setFreeBytes(long freeBytes) {
		this.freeBytes = freeBytes;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getCapacityString() {
		if (capacityBytes == UNKNOWN_VALUE) {
			return unknownLabel;
		} else {
			return Quota.getFriendlyString(capacityBytes);
		}
	}

	public String getUsageString() {
		if (getUsageBytes() == UNKNOWN_VALUE) {
			return unknownLabel;
		} else {
			return Quota.getFriendlyString(getUsageBytes());
		}
	}

	/**
	 * Gives the fraction of capacity in use, e.g. 250 used of 1000 gives 0.25. Zero or unknown
	 * capacity returns -1.0 instead of dividing by zero.
	 */
	public double getUtilization() {
		if (capacityBytes == 0 || capacityBytes == UNKNOWN_VALUE) {
			return -1.0;
		} else {
			return (double) getUsageBytes() / capacityBytes;
		}
	}

	/**
	 * Both capacity and usage must be known before DiskUtil formats them. A new DiskUtil is built
	 * on each call.
	 */
	public String getUtilizationString() {
		if (capacityBytes == UNKNOWN_VALUE || getUsageBytes() == UNKNOWN_VALUE) {
			return unknownLabel;
		} else {
			DiskUtil du = new DiskUtil();
			return du.getUtilizationString(capacityBytes, getUsageBytes());
		}
	}

	public String getFreeSpaceString() {
		if (freeBytes == UNKNOWN_VALUE) {
			return unknownLabel;
		} else {
			return Quota.getFriendlyString(freeBytes);
		}
	}

	/**
	 * Escaped for embedding in a JavaScript string literal, and null gives the unknown label.
	 */
	public String getEscapedDevice() {
		if (device != null) {
			return StringEscapeUtils.escapeJavaScript(device);
		} else {
			return unknownLabel;
		}
	}

	public String getEscapedPath() {
		if (path != null) {
			return StringEscapeUtils.escapeJavaScript(path);
		} else {
			return unknownLabel;
		}
	}

}
