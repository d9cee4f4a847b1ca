package com.dalralin.backup.server.filelayer.quota;

import java.io.Serializable;

/**
 * A limit in bytes; a negative limit is no limit.
 */
public class Quota implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String[] UNITS = { "", "K", "M", "G", "T", "P" };

	private long quota;

	/** An unlimited quota. */
	public Quota() {
		this(-1L);
	}

	public Quota(long quota) {
		this.quota = quota;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public boolean isUnlimited() {
		return quota < 0L;
	}

	@Override
	public String toString() {
		return String.valueOf(quota);
	}

	/**
	 * Formats a byte count with a power-of-1024 unit letter.
	 * 
	 * @param bytes the byte count
	 * @return the count in the largest unit that keeps it at least one
	 */
	public static String getFriendlyString(long bytes) {
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024.0 && unit < UNITS.length - 1) {
			value /= 1024.0;
			unit++;
		}
		if (unit == 0) {
			return Long.toString(bytes);
		}
		return String.format("%.2f%s", value, UNITS[unit]);
	}

	/**
	 * A rate in bytes per second, formatted like getFriendlyString(long), per second.
	 */
	public static String getFriendlyBPSString(double bytesPerSecond) {
		return getFriendlyString((long) bytesPerSecond) + "/s";
	}

	/**
	 * A rate in blocks per second, to two places, per second.
	 */
	public static String getFriendlyBlockPerSecondString(double blocksPerSecond) {
		return String.format("%.2f/s", blocksPerSecond);
	}

	/**
	 * This limit formatted like getFriendlyString(long).
	 */
	public String getFriendlyString() {
		return getFriendlyString(quota);
	}
}
