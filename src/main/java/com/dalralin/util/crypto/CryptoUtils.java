package com.dalralin.util.crypto;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

import com.dalralin.util.InvalidArgumentException;

/**
 * RSA key pairs and the symmetric ciphers of {@link CryptoKey}s.
 * <p>
 * Keys as text are PEM: a private key as PKCS#8 ("PRIVATE KEY"), a public key
 * as X.509 SubjectPublicKeyInfo ("PUBLIC KEY"). A password-protected private
 * key is a 16-byte salt, a 16-byte initial vector and the PKCS#8 key encrypted
 * with AES/CBC/PKCS5Padding under a key derived from the password with
 * PBKDF2WithHmacSHA256.
 */
public class CryptoUtils {

	/** The size in bits of a key pair made without a size. */
	public static final int DEFAULT_KEY_SIZE = 2048;

	/** The system property that names the server's key pair file. */
	public static final String KEY_PAIR_FILE_PROPERTY = "backup.keypair.file";

	/** The key pair file used when the property is not set. */
	public static final String DEFAULT_KEY_PAIR_FILE = "keypair.key";

	/**
	 * The system property that holds the password of the server's key pair
	 * file; without it the file holds the private key as PEM text.
	 */
	public static final String KEY_PAIR_PASSWORD_PROPERTY = "backup.keypair.password";

	private static final String PRIVATE_KEY_PEM = "PRIVATE KEY";
	private static final String PUBLIC_KEY_PEM = "PUBLIC KEY";

	private static final String SYMMETRIC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int AES_BLOCK_BYTES = 16;

	private static final String PASSWORD_KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int PASSWORD_ITERATIONS = 65536;
	private static final int PASSWORD_KEY_BITS = 256;
	private static final int SALT_BYTES = 16;

	private static final SecureRandom random = new SecureRandom();

	private CryptoUtils() {
	}

	/**
	 * The most bytes a block grows by when the cipher of the given flag
	 * encrypts it.
	 * 
	 * @throws InvalidArgumentException if the flag names no cipher
	 */
	public static int getBlockPadding(int flag) throws InvalidArgumentException {
		if (flag != CryptoKey.AES) {
			throw new InvalidArgumentException("unknown cipher flag " + flag);
		}
		return AES_BLOCK_BYTES;
	}

	/**
	 * A cipher set up with the key's secret, to encrypt or to decrypt.
	 */
	public static Cipher createCipher(CryptoKey key, boolean encrypt) throws CryptoException {
		if (key == null) {
			throw new CryptoException("no key");
		}
		try {
			Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key.getSecretKey(), key.getIv());
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot set up the cipher", e);
		}
	}

	/**
	 * A new RSA key pair of the default size.
	 */
	public static KeyPair generateKeyPair() throws CryptoException {
		return generateKeyPair(DEFAULT_KEY_SIZE);
	}

	/**
	 * A new RSA key pair of the given size in bits.
	 */
	public static KeyPair generateKeyPair(int bits) throws CryptoException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(bits, random);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot make a key pair of " + bits + " bits", e);
		} catch (IllegalArgumentException e) {
			throw new CryptoException("cannot make a key pair of " + bits + " bits", e);
		}
	}

	/**
	 * The private key as PEM text; the key pair can be read back from it with
	 * {@link #parseKeyPair(String)}.
	 */
	public static String privateKeyToString(PrivateKey privateKey) throws CryptoException {
		return toPem(PRIVATE_KEY_PEM, privateKey.getEncoded());
	}

	/**
	 * The key pair of an RSA private key in PEM text.
	 */
	public static KeyPair parseKeyPair(String text) throws CryptoException {
		return toKeyPair(fromPem(PRIVATE_KEY_PEM, text));
	}

	/**
	 * The public key as PEM text.
	 */
	public static String encodePublicKey(PublicKey publicKey) throws CryptoException {
		return toPem(PUBLIC_KEY_PEM, publicKey.getEncoded());
	}

	/**
	 * The RSA public key in PEM text.
	 */
	public static PublicKey decodePublicKey(String text) throws CryptoException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(fromPem(PUBLIC_KEY_PEM, text)));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("not an RSA public key", e);
		}
	}

	/**
	 * The RSA public key of the given modulus and public exponent.
	 */
	public static PublicKey createPublicKey(BigInteger modulus, long publicExponent) throws CryptoException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent)));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("not an RSA public key", e);
		}
	}

	/**
	 * The modulus and public exponent of an RSA public key.
	 */
	public static RSAPublicKeySpec getPublicKeySpec(PublicKey publicKey) throws CryptoException {
		try {
			return KeyFactory.getInstance("RSA").getKeySpec(publicKey, RSAPublicKeySpec.class);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("not an RSA public key", e);
		}
	}

	/**
	 * The private key encrypted under the password.
	 */
	public static byte[] encryptPrivateKey(PrivateKey privateKey, char[] password) throws CryptoException {
		byte[] salt = new byte[SALT_BYTES];
		byte[] iv = new byte[AES_BLOCK_BYTES];
		random.nextBytes(salt);
		random.nextBytes(iv);
		byte[] plain = privateKey.getEncoded();
		try {
			byte[] encrypted = passwordCipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plain);
			byte[] result = new byte[SALT_BYTES + AES_BLOCK_BYTES + encrypted.length];
			System.arraycopy(salt, 0, result, 0, SALT_BYTES);
			System.arraycopy(iv, 0, result, SALT_BYTES, AES_BLOCK_BYTES);
			System.arraycopy(encrypted, 0, result, SALT_BYTES + AES_BLOCK_BYTES, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot encrypt the private key", e);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * The key pair of a private key encrypted by
	 * {@link #encryptPrivateKey(PrivateKey, char[])}.
	 * 
	 * @throws CryptoException if the password is wrong or the bytes hold no key
	 */
	public static KeyPair decryptKeyPair(byte[] bytes, char[] password) throws CryptoException {
		if (bytes == null || bytes.length <= SALT_BYTES + AES_BLOCK_BYTES) {
			throw new CryptoException("no encrypted private key");
		}
		byte[] salt = Arrays.copyOfRange(bytes, 0, SALT_BYTES);
		byte[] iv = Arrays.copyOfRange(bytes, SALT_BYTES, SALT_BYTES + AES_BLOCK_BYTES);
		byte[] plain;
		try {
			plain = passwordCipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(bytes, SALT_BYTES + AES_BLOCK_BYTES,
					bytes.length - SALT_BYTES - AES_BLOCK_BYTES);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("cannot decrypt the private key: wrong password?", e);
		}
		try {
			return toKeyPair(plain);
		} finally {
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * The server's own key pair, from the file named by
	 * {@value #KEY_PAIR_FILE_PROPERTY}; a new pair is made and stored there the
	 * first time. The file is protected by the password in
	 * {@value #KEY_PAIR_PASSWORD_PROPERTY} when that is set.
	 */
	public static synchronized KeyPair loadKeyPair() throws CryptoException {
		File file = new File(System.getProperty(KEY_PAIR_FILE_PROPERTY, DEFAULT_KEY_PAIR_FILE));
		String password = System.getProperty(KEY_PAIR_PASSWORD_PROPERTY);
		try {
			if (file.exists()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				if (password != null) {
					return decryptKeyPair(bytes, password.toCharArray());
				}
				return parseKeyPair(new String(bytes, StandardCharsets.US_ASCII));
			}
			KeyPair keyPair = generateKeyPair();
			byte[] bytes;
			if (password != null) {
				bytes = encryptPrivateKey(keyPair.getPrivate(), password.toCharArray());
			} else {
				bytes = privateKeyToString(keyPair.getPrivate()).getBytes(StandardCharsets.US_ASCII);
			}
			Files.write(file.toPath(), bytes);
			return keyPair;
		} catch (IOException e) {
			throw new CryptoException("cannot read or write the key pair file " + file, e);
		}
	}

	/**
	 * The crypto key stored in the given file, encrypted with the key pair's
	 * public key.
	 */
	public static CryptoKey createCryptoKey(KeyPair keyPair, String path) throws CryptoException {
		if (path == null) {
			throw new CryptoException("no key file");
		}
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new CryptoException("cannot read the key file " + path, e);
		}
		return new CryptoKey(keyPair.getPrivate(), bytes, 0, bytes.length);
	}

	private static Cipher passwordCipher(int mode, char[] password, byte[] salt, byte[] iv)
			throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, PASSWORD_ITERATIONS, PASSWORD_KEY_BITS);
		try {
			byte[] keyBytes = SecretKeyFactory.getInstance(PASSWORD_KEY_ALGORITHM).generateSecret(spec).getEncoded();
			Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
			Arrays.fill(keyBytes, (byte) 0);
			return cipher;
		} finally {
			spec.clearPassword();
		}
	}

	private static KeyPair toKeyPair(byte[] pkcs8) throws CryptoException {
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			if (!(privateKey instanceof RSAPrivateCrtKey)) {
				throw new CryptoException("the private key does not hold its public exponent");
			}
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
			PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
			return new KeyPair(publicKey, privateKey);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("not an RSA private key", e);
		}
	}

	private static String toPem(String type, byte[] encoded) throws CryptoException {
		StringWriter text = new StringWriter();
		try (PemWriter writer = new PemWriter(text)) {
			writer.writeObject(new PemObject(type, encoded));
		} catch (IOException e) {
			throw new CryptoException("cannot write the key as text", e);
		}
		return text.toString();
	}

	private static byte[] fromPem(String type, String text) throws CryptoException {
		if (text == null) {
			throw new CryptoException("no key text");
		}
		PemObject pem;
		try (PemReader reader = new PemReader(new StringReader(text))) {
			pem = reader.readPemObject();
		} catch (IOException e) {
			throw new CryptoException("cannot read the key text", e);
		}
		if (pem == null || !type.equals(pem.getType())) {
			throw new CryptoException("the text holds no " + type);
		}
		return pem.getContent();
	}
}
