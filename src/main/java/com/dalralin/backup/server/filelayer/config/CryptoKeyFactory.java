package com.dalralin.backup.server.filelayer.config;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Makes the encryption key of a disk safe set from the key files kept in the
 * set's directory.
 */
public class CryptoKeyFactory {

	/** The name of the key files' directory in a set's directory (hidden: blank). */
	public static final String KEY_PATH = "";

	private final Set set;

	/** The set's data key, encrypted under the set's public key, as the agent sent it. */
	private byte[] data;

	public CryptoKeyFactory(Set set) {
		this.set = set;
	}

	/**
	 * Takes the encrypted data key to store.
	 */
	public void load(byte[] data) {
		this.data = data;
	}

	/**
	 * Stores the loaded key as the set's key file, in {@link #KEY_PATH} of the
	 * set's directory.
	 */
	public void create() throws FileLayerException {
		if (this.data == null) {
			throw new FileLayerException("no key loaded");
		}
		File setDir = PartitionFileLayer.getSetDir(this.set.getHost(), this.set, this.set.getStorageDisk(), true);
		File file = new File(setDir, KEY_PATH);
		try {
			Files.write(file.toPath(), this.data);
		} catch (IOException e) {
			throw new FileLayerException("cannot write the key file " + file, e);
		}
	}

	/**
	 * The set's data key: its key file, opened with the set's private key
	 * that the passphrase unlocks.
	 */
	public static CryptoKey create(Set set, char[] passphrase) throws FileLayerException, CryptoException {
		File setDir = PartitionFileLayer.getSetDir(set.getHost(), set, set.getStorageDisk(), true);
		return CryptoUtils.createCryptoKey(FileLayerSettings.loadKeyPair(set, passphrase),
				new File(setDir, KEY_PATH).getPath());
	}
}
