package com.dalralin.util.key;

import org.apache.commons.codec.binary.Base32;

/**
 * Turns key bytes into the text a user copies: Base32, which has only letters
 * and digits.
 */
public class KeyEncoder {

	private KeyEncoder() {
	}

	public static String encode(byte[] bytes) {
		return new Base32().encodeAsString(bytes);
	}
}
