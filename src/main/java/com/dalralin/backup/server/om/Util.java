package com.dalralin.backup.server.om;

/**
 * Bit helpers for the flag and permission fields of the records.
 */
public class Util {

	private Util() {
	}

	/**
	 * Returns true when every bit of mask is set in flags.
	 */
	public static boolean getBits(int flags, int mask) {
		return (flags & mask) == mask;
	}

	/**
	 * Returns flags with the bits of mask set (on) or cleared (off).
	 */
	public static int setBits(int flags, boolean on, int mask) {
		return on ? (flags | mask) : (flags & ~mask);
	}
}
