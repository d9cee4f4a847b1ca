package com.dalralin.util.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.dalralin.util.ByteUtil;

/**
 * A symmetric secret shared by the two ends of a link or stored with the data
 * it protects. Its flag names the cipher: {@link #AES} is AES in CBC mode, its
 * key the first 32 bytes of the secret and its initial vector the next 16.
 * The secret travels encrypted with the receiver's RSA public key, as one flag
 * byte followed by the secret's bytes.
 */
public class CryptoKey {

	/** The flag of an AES secret. */
	public static final int AES = 1;

	/** The RSA transformation that carries secrets. */
	static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static final int AES_KEY_BYTES = 32;
	private static final int AES_IV_BYTES = 16;

	private static final SecureRandom random = new SecureRandom();

	private final int flag;
	private final byte[] secret;

	/**
	 * Makes a new random secret.
	 * 
	 * @param flag the cipher the secret is for
	 * @param size the secret's length in bytes
	 * @throws CryptoException if the flag is unknown or the size too small for
	 *             its cipher
	 */
	public CryptoKey(int flag, int size) throws CryptoException {
		checkSecret(flag, size);
		this.flag = flag;
		this.secret = new byte[size];
		random.nextBytes(this.secret);
	}

	/**
	 * Reads a secret that was encrypted with the public key matching the given
	 * private key.
	 * 
	 * @throws CryptoException if the bytes cannot be decrypted or do not hold a
	 *             secret
	 */
	public CryptoKey(PrivateKey privateKey, byte[] bytes, int offset, int length) throws CryptoException {
		byte[] plain;
		try {
			Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			plain = rsa.doFinal(bytes, offset, length);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot decrypt the secret", e);
		}
		if (plain.length < 1) {
			throw new CryptoException("no secret");
		}
		checkSecret(plain[0] & 0xFF, plain.length - 1);
		this.flag = plain[0] & 0xFF;
		this.secret = Arrays.copyOfRange(plain, 1, plain.length);
		Arrays.fill(plain, (byte) 0);
	}

	private static void checkSecret(int flag, int size) throws CryptoException {
		if (flag != AES) {
			throw new CryptoException("unknown cipher flag " + flag);
		}
		if (size < AES_KEY_BYTES + AES_IV_BYTES) {
			throw new CryptoException("a secret of " + size + " bytes is too small");
		}
	}

	/**
	 * The secret encrypted with the given RSA public key, for its holder.
	 */
	public byte[] encrypt(PublicKey publicKey) throws CryptoException {
		byte[] plain = new byte[secret.length + 1];
		plain[0] = (byte) flag;
		System.arraycopy(secret, 0, plain, 1, secret.length);
		try {
			Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			return rsa.doFinal(plain);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot encrypt the secret", e);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * Whether the other key holds the same cipher and secret.
	 */
	public boolean matches(CryptoKey other) {
		return other != null && other.flag == flag && MessageDigest.isEqual(other.secret, secret);
	}

	/** The secret's length in bytes. */
	public int getSize() {
		return secret.length;
	}

	/** The cipher the secret is for. */
	public int getFlag() {
		return flag;
	}

	SecretKeySpec getSecretKey() {
		return new SecretKeySpec(secret, 0, AES_KEY_BYTES, "AES");
	}

	IvParameterSpec getIv() {
		return new IvParameterSpec(secret, AES_KEY_BYTES, AES_IV_BYTES);
	}

	/**
	 * The flag, the size and the secret's bytes in hexadecimal.
	 */
	@Override
	public String toString() {
		return "CryptoKey[flag=" + flag + ", size=" + secret.length + ", secret=" + ByteUtil.toHex(secret) + "]";
	}
}
