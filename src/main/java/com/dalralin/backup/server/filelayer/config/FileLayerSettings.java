package com.dalralin.backup.server.filelayer.config;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;

/**
 * The settings of a disk safe set's file layer, kept in the set's directory.
 */
public class FileLayerSettings {

	/** The name of the settings' directory in a set's directory (hidden: blank). */
	public static final String DATA_PATH = "";

	private final Set set;

	/** The set's private key, encrypted under the passphrase. */
	private byte[] keyRing;

	public FileLayerSettings(Set set) {
		this.set = set;
	}

	/**
	 * Takes the passphrase-encrypted key ring to keep.
	 */
	public void setEncryptedKey(byte[] keyRing) {
		this.keyRing = keyRing;
	}

	/**
	 * Writes the loaded key ring to {@link #DATA_PATH} of the set's directory.
	 */
	public void save() throws FileLayerException, IOException {
		File setDir = PartitionFileLayer.getSetDir(this.set.getHost(), this.set, this.set.getStorageDisk(), true);
		Files.write(new File(setDir, DATA_PATH).toPath(), this.keyRing);
	}

	/**
	 * The set's key pair, from the key ring in {@link #DATA_PATH} of the set's
	 * directory, unlocked with the passphrase.
	 */
	public static KeyPair loadKeyPair(Set set, char[] passphrase) throws FileLayerException, CryptoException {
		File setDir = PartitionFileLayer.getSetDir(set.getHost(), set, set.getStorageDisk(), true);
		File file = new File(setDir, DATA_PATH);
		byte[] keyRing;
		try {
			keyRing = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new FileLayerException("cannot read the key ring " + file, e);
		}
		return CryptoUtils.decryptKeyPair(keyRing, passphrase);
	}
}
