/*
 * Opens or creates a SQLite-backed block store by supplying the JDBC driver name, store type and
 * connection URL to the JDBC base. The constructors are private, so callers go through the two
 * factories. open() connects and then runs initializeStore() on an existing database. create()
 * connects and then runs formatStore() with the page size, vacuum mode, size and encryption
 * settings.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;

public class SqliteBlockStore extends SqliteJDBCBlockStore {

	/**
	 * These instance initializers read the static table, which the static block has already filled
	 * before any constructor runs.
	 */
	private final String driverClassName = strings[1];
	private final String storeType = strings[0];

	private SqliteBlockStore(File dbFile, StoreContext storeContext) {
		super(dbFile, storeContext);
	}

	private SqliteBlockStore(File dbFile, int pageSize, VacuumMode vacuumMode,
			StoreContext storeContext) {
		super(dbFile, pageSize, vacuumMode, storeContext);
	}

	public static SqliteBlockStore open(File dbFile, StoreContext storeContext)
			throws BlockStoreException {
		SqliteBlockStore r = new SqliteBlockStore(dbFile, storeContext);
		r.connect();
		r.initializeStore();
		return r;
	}

	/**
	 * Page size and vacuum mode go only to the constructor, while size and encryption settings are
	 * applied by formatStore after connecting.
	 */
	public static SqliteBlockStore create(File dbFile, int pageSize,
			VacuumMode vacuumMode, long sizeBytes, String cryptoKey,
			int keyBits, EncryptionType encryptAlgo, StoreContext storeContext)
			throws BlockStoreException {
		SqliteBlockStore r = new SqliteBlockStore(dbFile, pageSize, vacuumMode,
				storeContext);
		r.connect();
		r.formatStore(sizeBytes, cryptoKey, keyBits, encryptAlgo);
		return r;
	}

	@Override
	public String getStoreType() {
		return storeType;
	}

	@Override
	public String getDriverClassName() {
		return driverClassName;
	}

	private static final String urlPrefix;

	@Override
	protected String getConnectionUrl() {
		// The URL is the fixed prefix followed by the store's path field.
		return urlPrefix + path;
	}

	/**
	 * Declared above the static block, so it is set before decode runs there.
	 */
	private static final int[] KEY = { 52, 28, 123, 45, 82 };

	private static final String[] strings;
	static {
		urlPrefix = decode("");
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		strings = s;
	}

	// Reverses the XOR obfuscation of the string table.
	private static String decode(String text) {
		char[] a = text.toCharArray();
		int j = 0;
		while (j < a.length) {
			a[j] ^= KEY[j % 5];
			j++;
		}
		return new String(a).intern();
	}

}
