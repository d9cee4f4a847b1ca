package com.dalralin.util.uuid;

import java.io.Serializable;

/**
 * A 128-bit identifier kept as two longs, as the records store it (most and
 * least significant bits in two columns). Written as text in the usual
 * 8-4-4-4-12 hexadecimal form.
 */
public class UUID implements Serializable, Comparable<UUID> {

	private static final long serialVersionUID = 1L;

	private long mostSignificantBits;

	private long leastSignificantBits;

	/** A nil UUID (all bits zero). */
	public UUID() {
	}

	public UUID(long mostSignificantBits, long leastSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	public UUID(String text) throws UUIDFormatException {
		UUID parsed = fromString(text);
		this.mostSignificantBits = parsed.mostSignificantBits;
		this.leastSignificantBits = parsed.leastSignificantBits;
	}

	public static UUID fromString(String text) throws UUIDFormatException {
		if (text == null) {
			throw new UUIDFormatException(String.valueOf(text));
		}
		String s = text.trim();
		String[] parts = s.split("-");
		int[] lengths = { 8, 4, 4, 4, 12 };
		if (parts.length != lengths.length) {
			throw new UUIDFormatException(text);
		}
		StringBuilder hex = new StringBuilder(32);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() != lengths[i]) {
				throw new UUIDFormatException(text);
			}
			hex.append(parts[i]);
		}
		try {
			long most = Long.parseUnsignedLong(hex.substring(0, 16), 16);
			long least = Long.parseUnsignedLong(hex.substring(16), 16);
			return new UUID(most, least);
		} catch (NumberFormatException e) {
			throw new UUIDFormatException(text);
		}
	}

	public long getMostSignificantBits() {
		return mostSignificantBits;
	}

	public long getLeastSignificantBits() {
		return leastSignificantBits;
	}

	/** The sixteen bytes of the UUID, most significant first. */
	public byte[] getRawBytes() {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (mostSignificantBits >>> (56 - 8 * i));
			bytes[8 + i] = (byte) (leastSignificantBits >>> (56 - 8 * i));
		}
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UUID)) {
			return false;
		}
		UUID other = (UUID) o;
		return mostSignificantBits == other.mostSignificantBits
				&& leastSignificantBits == other.leastSignificantBits;
	}

	@Override
	public int hashCode() {
		long h = mostSignificantBits ^ leastSignificantBits;
		return (int) (h >> 32) ^ (int) h;
	}

	@Override
	public int compareTo(UUID o) {
		int c = Long.compare(mostSignificantBits, o.mostSignificantBits);
		return c != 0 ? c : Long.compare(leastSignificantBits, o.leastSignificantBits);
	}

	@Override
	public String toString() {
		String hex = String.format("%016x%016x", mostSignificantBits, leastSignificantBits);
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
				+ hex.substring(16, 20) + "-" + hex.substring(20);
	}
}
