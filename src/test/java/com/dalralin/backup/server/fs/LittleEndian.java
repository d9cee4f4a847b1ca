package com.dalralin.backup.server.fs;

/**
 * Writes little-endian numbers into byte arrays, for the tests that build
 * file-system structures byte by byte.
 */
public final class LittleEndian {

	private LittleEndian() {
	}

	public static void put16(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	public static void put32(byte[] b, int at, long v) {
		put16(b, at, (int) v);
		put16(b, at + 2, (int) (v >> 16));
	}

	public static void put64(byte[] b, int at, long v) {
		put32(b, at, v);
		put32(b, at + 4, v >>> 32);
	}
}
