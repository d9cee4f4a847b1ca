package com.dalralin.util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 digest of the bytes fed to it, as the block checksums use (16 bytes).
 */
public class Digest {

	/** The digest's length in bytes. */
	public static final int LENGTH = 16;

	private final MessageDigest md;

	public Digest() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform must provide MD5
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts a new digest, dropping the bytes fed so far.
	 */
	public void reset() {
		md.reset();
	}

	public void update(byte[] bytes) {
		md.update(bytes);
	}

	public void update(byte[] bytes, int offset, int length) {
		md.update(bytes, offset, length);
	}

	/**
	 * Finishes the digest and starts a new one.
	 * 
	 * @return the digest's bytes
	 */
	public byte[] digest() {
		return md.digest();
	}

	/**
	 * Finishes the digest into the given array and starts a new one.
	 * 
	 * @return the number of bytes written
	 * @throws DigestException if the digest does not fit in length bytes
	 */
	public int digest(byte[] bytes, int offset, int length) throws DigestException {
		return md.digest(bytes, offset, length);
	}
}
