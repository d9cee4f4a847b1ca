/*
 * Activates a server license from request parameters. It reads a UUID and license key, gathers
 * host details through ServerAbout, obtains license bytes from the remote license service over
 * RPC, and writes them to a file in a directory named by a system property. It then removes a
 * config property, refreshes LicenseChecker and, on success, puts a marker into the Velocity
 * context. Problems are collected in the request's shared Errortable, and throwIfErrors turns them
 * into a WebDisplayErrorException between steps. Other paths import an existing license file, push
 * the bytes to a cluster node, or build an offline key by encrypting a payload with a fresh
 * session key that is itself encrypted with an embedded public key.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.rpc.client.RpcClient;
import com.dalralin.backup.server.web.screens.BackupStats;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.key.KeyEncoder;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseProvider;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public class LicenseActivator implements LicenseProvider {
	
	/**
	 * Holds messages, parameter names, algorithm names and property names. Each use reads a fixed
	 * index, so the order of entries must not change. The 37 entries are built once in the static
	 * initializer through unmask(toMaskedChars(...)).
	 */
	private static final String[] strings;
	static{
		strings = new String[] {
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
			unmask(toMaskedChars(""))
		};
		// Assigned here although declared further down; those later declarations have no
		// initializer, so the values set here stay.
		stringTable = unmask(toMaskedChars(""));
		logger = Logger.getLogger(LicenseActivator.class.getName());
	}
	/**
	 * The Errortable, Parameters and Context are the request's own objects, so errors added here
	 * are the ones the page shows.
	 */
	public LicenseActivator(User user, BackupRequest backupRequest) {
		this.user = user;
		this.webContext = backupRequest;
		this.errors = backupRequest.getErrors();
		this.parameters = backupRequest.getParameters();
		this.velocityContext = backupRequest.getContext();
	}

	private static String stringTable;
	/**
	 * Set only by loadPublicKey and used by createLicenseKey to encrypt the session key.
	 */
	private PublicKey rsaPublicKey;
	private static Logger logger;
	private User user;
	private BackupRequest webContext;
	private Errortable errors;
	private Parameters parameters;
	private Context velocityContext;
	/**
	 * Set by loadUuid and read by requestActivation and by the payload builders.
	 */
	private UUID uuid;
	private String licenseKey;
	/**
	 * The host fields below are filled by createLicenseKey from ServerAbout before buildKeyPayload
	 * reads them.
	 */
	private String macAddress;
	private PublicKey aboutPublicKey;
	protected long keyVersion;
	protected String serverVersion;
	protected long productCode;
	/**
	 * Public and static, so it is shared by every instance. Each method copies it into a local
	 * flag on entry and uses that copy throughout.
	 */
	public static boolean skipFlag = false;

	@Override
	public void activate() throws WebDisplayErrorException {
		boolean flag = skipFlag;
		local_block : {
			// When the import parameter strings[24] is set, a successful copy skips online
			// activation and goes straight to the refresh step. An IOException is recorded and,
			// with the flag false, also leaves the block, so the throwIfErrors after it reports
			// the failure.
			if (parameters.getBoolean(LicenseActivator.strings[24])) {
				try {
					copyLicenseFile();
					break local_block;
				}
				catch (IOException e) {
					errors.addError(LicenseActivator.strings[24], strings[22] + LicenseActivator.messageOf(e));
					if (!flag) break local_block;
				}
			}
			// These loaders only record errors. The throwIfErrors below stops before any network
			// call if the UUID, the key or ServerAbout failed.
			loadUuid();
			loadLicenseKey();
			ServerAbout about = new ServerAbout();
			errors.putAll(about.getErrors());
			throwIfErrors();
			try {
				// A null result writes nothing, because writeLicenseFile returns early in that
				// case.
				writeLicenseFile(requestActivation(about));
			}
			catch (IOException ex) {
				logger.error(strings[28] + LicenseActivator.messageOf(ex), ex);
				errors.addError(strings[21], strings[28] + LicenseActivator.messageOf(ex));
			}
			catch (ServerException ex) {
				logger.error(ex.getMessage(), ex);
				errors.addError(strings[21], ex.getMessage());
			}
		}
		// Stops before the config and checker are touched if any step recorded an error.
		throwIfErrors();
		ConfigOptionProperties.getInstance().removeProperty(LicenseActivator.strings[23]);
		// The checker re-reads the license only after the property is removed and the file is in
		// place.
		LicenseChecker.getInstance().refresh();
		// An invalid license is recorded as an error but not thrown here. With the flag false, the
		// method returns without setting the success marker.
		if (!LicenseChecker.getInstance().isValid()) {
			errors.addError(LicenseActivator.strings[27], LicenseActivator.strings[25]);
			if (!flag) return;
		}
		velocityContext.put(strings[26], strings[20]);
	}

	/**
	 * Same flow as activate, except that ServerAbout comes from the remote node and the license
	 * bytes are handed to that node rather than written locally.
	 */
	public void activateOnNode(ClusterNode clusterNode) throws WebDisplayErrorException {
		boolean flag = skipFlag;
		ServerAbout about = null;
		ClusterNodeClient clusterNodeClient = null;
		byte[] licenseBytes = null;
		loadUuid();
		loadLicenseKey();
		try {
			clusterNodeClient = clusterNode.getClusterNodeClient();
			about = clusterNodeClient.getServerAbout();
			errors.putAll(about.getErrors());
		}
		catch (ServerException e) {
			errors.addError(LicenseActivator.strings[30], LicenseActivator.strings[29] + e.getMessage());
		}
		// If getServerAbout failed, about is still null. The error recorded for it makes this
		// throw before requestActivation dereferences it.
		throwIfErrors();
		try {
			licenseBytes = requestActivation(about);
		}
		catch (ServerException e) {
			logger.error(e.getMessage(), e);
			errors.addError(strings[21], e.getMessage());
		}
		// licenseBytes stays null only when the request failed, and that failure has recorded an
		// error, so nothing null reaches the node.
		throwIfErrors();
		try {
			Hashtable hashtable = clusterNodeClient.writeLicenseKey(licenseBytes);
			// Errors the node reports come back in the Hashtable. They are merged but not thrown,
			// so they only block the success marker below.
			errors.putAll(hashtable);
		}
		catch (ServerException ex) {
			logger.error(strings[28] + LicenseActivator.messageOf(ex), ex);
			errors.addError(strings[21], strings[28] + LicenseActivator.messageOf(ex));
			throwIfErrors();
		}
		if (errors.isEmpty()) {
			velocityContext.put(LicenseActivator.strings[26], LicenseActivator.strings[20]);
		}
		if (flag) {
			BackupStats.count++;
		}
	}

	/**
	 * Writes caller-supplied bytes instead of contacting the license service, so no UUID or
	 * license key is read.
	 */
	public void activateWithBytes(byte[] licenseBytes) throws WebDisplayErrorException {
		boolean flag = skipFlag;
		block13: {
			if (parameters.getBoolean(LicenseActivator.strings[24])) {
				try {
					copyLicenseFile();
					break block13;
				}
				catch (IOException e) {
					errors.addError(LicenseActivator.strings[24], strings[22] + LicenseActivator.messageOf(e));
					if (!flag) break block13;
				}
			}
			throwIfErrors();
			try {
				writeLicenseFile(licenseBytes);
			}
			catch (IOException e) {
				logger.error(strings[28] + LicenseActivator.messageOf(e), e);
				errors.addError(strings[21], strings[28] + LicenseActivator.messageOf(e));
			}
		}
		throwIfErrors();
		ConfigOptionProperties.getInstance().removeProperty(LicenseActivator.strings[23]);
		LicenseChecker.getInstance().refresh();
		if (!LicenseChecker.getInstance().isValid()) {
			errors.addError(LicenseActivator.strings[27], LicenseActivator.strings[25]);
			if (flag) {
				velocityContext.put(LicenseActivator.strings[26], LicenseActivator.strings[20]);
			}
		} else {
			velocityContext.put(LicenseActivator.strings[26], LicenseActivator.strings[20]);
		}
		// Once BackupStats.count is nonzero, skipFlag is set to the inverse of the value read on
		// entry.
		if (BackupStats.count != 0) {
			skipFlag = !flag;
		}
	}

	/**
	 * Returns null after logging when any key, cipher or encryption step fails. Validation errors
	 * are still thrown through throwIfErrors.
	 */
	public String createLicenseKey() throws WebDisplayErrorException {
		boolean flag = skipFlag;
		loadUuid();
		loadLicenseKey();
		ServerAbout about = new ServerAbout();
		errors.putAll(about.getErrors());
		throwIfErrors();
		// buildKeyPayload and computePayloadLength read these fields, so they must be set before
		// either runs.
		this.macAddress = about.getMacAddress();
		this.aboutPublicKey = about.getPublicKey();
		this.keyVersion = about.getLicenseKeyStatus().getKeyVersion();
		this.serverVersion = about.getServerVersion();
		this.productCode = about.getProductCode();
		try {
			this.loadPublicKey();
		}
		catch (Exception e) {
			logger.error(strings[11], e);
			return null;
		}
		byte[] payload;
		try {
			payload = this.buildKeyPayload();
		}
		catch (Exception e) {
			logger.error(strings[3], e);
			return null;
		}
		byte[] sessionKey;
		SecretKeySpec secretKeySpec;
		try {
			// The same algorithm name strings[8] names both the generated key and the
			// SecretKeySpec built from its encoded bytes.
			sessionKey = KeyGenerator.getInstance(strings[8]).generateKey().getEncoded();
			secretKeySpec = new SecretKeySpec(sessionKey, strings[8]);
		}
		catch (Exception e) {
			logger.error(strings[7], e);
			return null;
		}
		Cipher keyCipher;
		Cipher payloadCipher;
		byte[] iv;
		try {
			keyCipher = Cipher.getInstance(strings[5]);
			payloadCipher = Cipher.getInstance(strings[10]);
			// Mode 1 is Cipher.ENCRYPT_MODE, with the embedded public key decoded by
			// loadPublicKey.
			keyCipher.init(1, this.rsaPublicKey);
			iv = new byte[8];
			SecureRandom secureRandom;
			try {
				// A missing random algorithm is wrapped in CryptoException, which the catch below
				// logs before returning null.
				secureRandom = SecureRandom.getInstance(strings[6]);
			}
			catch (NoSuchAlgorithmException e) {
				throw new CryptoException(strings[9], e);
			}
			secureRandom.nextBytes(iv);
			payloadCipher.init(1, secretKeySpec, new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException e) {
			logger.error(strings[12], e);
			return null;
		}
		catch (CryptoException e) {
			logger.error(strings[12], e);
			return null;
		}
		// Result layout: encrypted session key, IV, then the payload encrypted with the session key.
		byte[] combined;
		try {
			byte[] encryptedKey = keyCipher.doFinal(sessionKey);
			byte[] encryptedPayload = payloadCipher.doFinal(payload);
			// The layout carries no lengths, so a reader has to know the encrypted key size to
			// split it. For example, a 128-byte encrypted key, 8-byte IV and 40-byte payload give
			// 176 bytes: key at 0–127, IV at 128–135, payload at 136–175.
			combined = new byte[encryptedKey.length + iv.length + encryptedPayload.length];
			int pos = 0;
			int index = 0;
			// pos carries on across the three loops. With the flag false, each loop copies its
			// whole array.
			while (index < encryptedKey.length) {
				combined[pos] = encryptedKey[index];
				++index;
				++pos;
				if (flag) break;
			}
			index = 0;
			while (index < iv.length) {
				combined[pos] = iv[index];
				++index;
				++pos;
				if (flag) break;
			}
			index = 0;
			do {
				if (index >= encryptedPayload.length) break;
				combined[pos] = encryptedPayload[index];
				++index;
				++pos;
			} while (!flag);
		}
		catch (GeneralSecurityException e) {
			logger.error(strings[4], e);
			return null;
		}
		// KeyEncoder turns the combined bytes into the returned key string.
		return KeyEncoder.encode(combined);
	}

	// Writes each field with a length prefix; the key version and product code are written as longs.
	private byte[] buildKeyPayload() throws IOException, UtilException, CryptoException {
		// The buffer is sized by computePayloadLength, which must add the same fields in the same
		// order. The check at the end throws KeyException when the two counts differ.
		int written;
		int expectedLength = computePayloadLength();
		byte[] payload = new byte[expectedLength];
		byte[] uuidBytes = this.uuid.getRawBytes();
		int pos = 0 + ByteUtil.writeShort(payload, 0, uuidBytes.length);
		System.arraycopy(uuidBytes, 0, payload, pos, uuidBytes.length);
		pos += uuidBytes.length;
		// Every string is encoded with charset strings[15], the same charset computePayloadLength
		// uses, so the byte counts match.
		byte[] macBytes = this.macAddress.getBytes(strings[15]);
		pos += ByteUtil.writeShort(payload, pos, macBytes.length);
		System.arraycopy(macBytes, 0, payload, pos, macBytes.length);
		pos += macBytes.length;
		byte[] publicKeyBytes = CryptoUtils.encodePublicKey(this.aboutPublicKey).getBytes(strings[15]);
		pos += ByteUtil.writeShort(payload, pos, publicKeyBytes.length);
		System.arraycopy(publicKeyBytes, 0, payload, pos, publicKeyBytes.length);
		pos += publicKeyBytes.length;
		byte[] licenseKeyBytes = this.licenseKey.getBytes(strings[15]);
		pos += ByteUtil.writeShort(payload, pos, licenseKeyBytes.length);
		System.arraycopy(licenseKeyBytes, 0, payload, pos, licenseKeyBytes.length);
		pos += licenseKeyBytes.length;
		pos += ByteUtil.putLong(payload, pos, this.keyVersion);
		byte[] serverVersionBytes = this.serverVersion.getBytes(strings[15]);
		pos += ByteUtil.writeShort(payload, pos, serverVersionBytes.length);
		System.arraycopy(serverVersionBytes, 0, payload, pos, serverVersionBytes.length);
		pos += serverVersionBytes.length;

		// written includes the trailing product code. For a 16-byte UUID, 17-byte MAC, 300-byte
		// key text, 20-byte license key and 5-byte version, the total is
		// 2+16+2+17+2+300+2+20+8+2+5+8 = 384.
		if ((written = pos + ByteUtil.putLong(payload, pos, this.productCode)) != expectedLength) throw new KeyException(strings[13] + expectedLength + strings[14] + written + strings[16]);
		return payload;
	}

	/**
	 * Mirrors buildKeyPayload field by field, re-encoding each string only to count its bytes. It
	 * adds 2 for each length prefix and 8 for each long.
	 */
	private int computePayloadLength() throws IOException, CryptoException {
		int length = 0;
		length += 2;
		byte[] uuidBytes = this.uuid.getRawBytes();
		length += uuidBytes.length;
		length += 2;
		byte[] macBytes = this.macAddress.getBytes(strings[15]);
		length += macBytes.length;
		length += 2;
		byte[] publicKeyBytes = CryptoUtils.encodePublicKey(this.aboutPublicKey).getBytes(strings[15]);
		length += publicKeyBytes.length;
		length += 2;
		byte[] licenseKeyBytes = this.licenseKey.getBytes(strings[15]);
		length += licenseKeyBytes.length;
		length += 8;
		length += 2;
		byte[] serverVersionBytes = this.serverVersion.getBytes(strings[15]);
		length += serverVersionBytes.length;
		length += 8;
		return length;
	}

	/**
	 * Any decoding failure propagates to createLicenseKey, which logs strings[11] and returns
	 * null.
	 */
	private void loadPublicKey() throws CryptoException {
		this.rsaPublicKey = CryptoUtils.decodePublicKey(stringTable);
	}

	/**
	 * Uses the current uuid and licenseKey fields, so loadUuid and loadLicenseKey must run first.
	 * Subclasses may override this method.
	 */
	protected byte[] requestActivation(ServerAbout serverAbout) throws ServerException {
		return LicenseActivator.activateAbout(serverAbout, this.uuid, this.licenseKey);
	}

	public static byte[] activateAbout(ServerAbout serverAbout, UUID uuid, String licenseKey) throws ServerException {
		return LicenseActivator.fetchActivation(uuid, serverAbout.getMacAddress(), serverAbout.getPublicKey(), licenseKey, serverAbout.getLicenseKeyStatus().getKeyVersion(), serverAbout.getServerVersion(), serverAbout.getProductCode());
	}

	/**
	 * Wraps KeyException, ServerException and CryptoException from activateV2 into one
	 * ServerException prefixed with strings[28], so callers handle a single type.
	 */
	public static byte[] fetchActivation(UUID uuid, String macAddress, PublicKey publicKey, String licenseKey, long keyVersion, String serverVersion, long productCode) throws ServerException {
		try {
			return RpcClient.getInstance().getLicenseService().activateV2(uuid, macAddress, publicKey, licenseKey, keyVersion, serverVersion, productCode);
		}
		catch (KeyException e) {
			throw new ServerException(strings[28] + LicenseActivator.messageOf(e), e);
		}
		catch (ServerException e) {
			throw new ServerException(strings[28] + LicenseActivator.messageOf(e), e);
		}
		catch (CryptoException e) {
			throw new ServerException(strings[28] + LicenseActivator.messageOf(e), e);
		}
	}

	/**
	 * With null bytes, or when the directory property strings[0] is unset, it returns without
	 * writing and without reporting an error to the caller. A null property makes the File
	 * constructor throw NullPointerException, which is caught and logged. Otherwise it overwrites
	 * file strings[1] in that directory, and errors on close are ignored.
	 */
	public static void writeLicenseFile(byte[] licenseBytes) throws IOException {
		if (licenseBytes == null) {
			return;
		}
		File file = null;
		try {
			file = new File(System.getProperty(strings[0]));
		}
		catch (NullPointerException nullPointerException) {
			logger.error(strings[2]);
			return;
		}
		File licenseFile = new File(file, strings[1]);
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(licenseFile);
			outputStream.write(licenseBytes);
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Never returns null, so concatenating the result onto a message prefix cannot insert the text
	 * "null".
	 */
	protected static String messageOf(Throwable th) {
		if (th == null || th.getMessage() == null) {
			return "";
		}
		return th.getMessage();
	}

	/**
	 * The UUID parameter strings[17] is trimmed before parsing. A missing value records
	 * strings[18] and a malformed one records strings[19]. With skipFlag false, a parsed value
	 * returns with no error.
	 */
	protected void loadUuid() {
		try {
			String value = this.parameters.getString(strings[17], null);
			if (value != null) {
				this.uuid = new UUID(value.trim());
				if (!skipFlag) {
					return;
				}
			}
			this.errors.addError(strings[17], strings[18]);
		}
		catch (UUIDFormatException e) {
			this.errors.addError(strings[17], strings[19]);
		}
	}

	/**
	 * The key is not trimmed. Only a missing parameter is an error, so an empty string is
	 * accepted.
	 */
	protected void loadLicenseKey() {
		this.licenseKey = this.parameters.getString(strings[32], null);
		if (this.licenseKey == null) {
			this.errors.addError(strings[32], strings[31]);
		}
	}

	/**
	 * The table is not cleared, so once an error exists every later call throws again with all
	 * accumulated messages.
	 */
	public void throwIfErrors() throws WebDisplayErrorException {
		if (this.errors.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(strings[34] + this.errors.toString() + strings[33]);
			}
			throw new WebDisplayErrorException(this.errors.toString());
		}
	}

	/**
	 * Copies file strings[36] over strings[1] in the directory named by strings[0]. This happens
	 * only when the source exists and BUServer allows license import; otherwise it records
	 * strings[35] and throws. An unset directory records strings[2] and throws.
	 */
	public void copyLicenseFile() throws IOException, WebDisplayErrorException {
		boolean flag = skipFlag;
		String directory = System.getProperty(LicenseActivator.strings[0]);
		if (directory != null) {
			File file = new File(directory);
			File sourceFile = new File(file, LicenseActivator.strings[36]);
			File targetFile = new File(file, LicenseActivator.strings[1]);
			if (sourceFile.exists() && BUServer.isLicenseImportAllowed()) {
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(sourceFile);
					outputStream = new FileOutputStream(targetFile);
					byte[] buffer = new byte[1024];
					int read;
					do {
						// Copies in 1024-byte chunks until read returns zero or less.
						if ((read = inputStream.read(buffer)) <= 0) break;
						outputStream.write(buffer, 0, read);
					} while (!flag);
				}
				finally {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				}
				if (flag) {
					this.errors.addError(LicenseActivator.strings[24], LicenseActivator.strings[35]);
					this.throwIfErrors();
				}
			} else {
				this.errors.addError(LicenseActivator.strings[24], LicenseActivator.strings[35]);
				this.throwIfErrors();
			}
			if (!flag) return;
		}
		this.errors.addError(LicenseActivator.strings[24], LicenseActivator.strings[2]);
		this.throwIfErrors();
	}

	/**
	 * Only single-character input is changed, by XOR with 0x5b. Longer input passes through
	 * unchanged to unmask.
	 */
	private static char[] toMaskedChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x5b;
		}
		return chars;
	}

	/**
	 * XORs each character with a key chosen by its index modulo 5, cycling through 10, 107, 17, 92
	 * and 91. A single character therefore gets 0x5b from toMaskedChars and then 10 here, a net
	 * XOR of 0x51. The result is interned.
	 */
	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
