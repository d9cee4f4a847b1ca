package com.dalralin.util.uuid;

import java.security.SecureRandom;

/**
 * Makes random (version 4) UUIDs.
 */
public class UUIDGenerator {

	private static final SecureRandom random = new SecureRandom();

	public UUID generate() {
		long most = random.nextLong();
		long least = random.nextLong();
		most = (most & ~0xF000L) | 0x4000L;
		least = (least & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
		return new UUID(most, least);
	}
}
