package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A block store kept in an SQLite database file: a table of revisions and a
 * table of blocks keyed by block offset and revision.
 */
public abstract class SqliteJDBCBlockStore extends JdbcBlockStore {

	/** SQLite's auto-vacuum modes, by their pragma value. */
	public enum VacuumMode {
		VACUUM_MODE_NONE(0), VACUUM_MODE_FULL(1), VACUUM_MODE_INCREMENTAL(2);

		private final int value;

		private VacuumMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private static final String CREATE_REVISIONS = "CREATE TABLE IF NOT EXISTS revisions"
			+ " (id INTEGER PRIMARY KEY, cluster_count INTEGER NOT NULL,"
			+ " compression INTEGER NOT NULL, created INTEGER NOT NULL)";
	private static final String CREATE_BLOCKS = "CREATE TABLE IF NOT EXISTS blocks"
			+ " (block_offset INTEGER NOT NULL, revision INTEGER NOT NULL,"
			+ " flags INTEGER NOT NULL, hash BLOB, data BLOB,"
			+ " PRIMARY KEY (block_offset, revision))";
	private static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS blocks_revision"
			+ " ON blocks (revision)";
	private static final String CREATE_INFO = "CREATE TABLE IF NOT EXISTS store_info"
			+ " (size_bytes INTEGER, crypto_key TEXT, key_bits INTEGER, encryption INTEGER,"
			+ " block_size INTEGER)";
	private static final String INSERT_INFO = "INSERT INTO store_info"
			+ " (size_bytes, crypto_key, key_bits, encryption, block_size)"
			+ " VALUES (?, ?, ?, ?, ?)";
	private static final String SELECT_BLOCK_SIZE = "SELECT block_size FROM store_info";
	/** The newest copy of a block up to a revision. */
	private static final String LATEST = " FROM blocks WHERE block_offset = ? AND revision <= ?"
			+ " ORDER BY revision DESC LIMIT 1";

	private final int pageSize;
	private final VacuumMode vacuumMode;

	/** Opens an existing store. */
	protected SqliteJDBCBlockStore(File dbFile, StoreContext storeContext) {
		this(dbFile, 0, null, storeContext);
	}

	/** A store to be formatted with the given page size and vacuum mode. */
	protected SqliteJDBCBlockStore(File dbFile, int pageSize,
			VacuumMode vacuumMode, StoreContext storeContext) {
		super(dbFile.getPath(), storeContext);
		this.pageSize = pageSize;
		this.vacuumMode = vacuumMode;
	}

	@Override
	protected String getCreateTableSql() {
		return CREATE_BLOCKS;
	}

	@Override
	protected String getCreateIndexSql() {
		return CREATE_INDEX;
	}

	@Override
	protected String getSelectBlockSql() {
		return "SELECT flags, length(data), hash, data" + LATEST;
	}

	@Override
	protected String getSelectBytesSql() {
		return "SELECT data" + LATEST;
	}

	@Override
	protected String getInsertBlockSql() {
		return "INSERT OR REPLACE INTO blocks (block_offset, revision, flags, hash, data)"
				+ " VALUES (?, ?, ?, ?, ?)";
	}

	@Override
	protected String getDeleteBlockSql() {
		return "DELETE FROM blocks WHERE revision = ? AND block_offset = ? AND length(data) = ?";
	}

	@Override
	protected String getSelectMaxIdSql() {
		return "SELECT coalesce(max(id), 0) FROM revisions";
	}

	@Override
	protected String getInsertRevisionSql() {
		return "INSERT INTO revisions (id, cluster_count, compression, created) VALUES (?, ?, ?, ?)";
	}

	@Override
	protected String getSelectRevisionSql() {
		return "SELECT cluster_count, compression, created FROM revisions WHERE id = ?";
	}

	@Override
	protected String getSelectCountSql() {
		return "SELECT count(*) FROM blocks WHERE revision = ?";
	}

	@Override
	protected String getSelectMaxRevisionSql() {
		return "SELECT coalesce(max(id), -1) FROM revisions WHERE cluster_count = ?";
	}

	/**
	 * Sets the page size and vacuum mode, creates the tables and keeps the
	 * store's size and key settings.
	 */
	@Override
	protected synchronized void formatStore(long sizeBytes, String cryptoKey,
			int keyBits, EncryptionType encryptAlgo) throws BlockStoreException {
		try {
			connection.setAutoCommit(true);
			Statement s = connection.createStatement();
			try {
				if (pageSize > 0) {
					s.execute("PRAGMA page_size = " + pageSize);
				}
				if (vacuumMode != null) {
					s.execute("PRAGMA auto_vacuum = " + vacuumMode.getValue());
				}
			} finally {
				s.close();
			}
			connection.setAutoCommit(false);
			s = connection.createStatement();
			try {
				s.execute(CREATE_REVISIONS);
				createTable();
				s.execute(getCreateIndexSql());
				s.execute(CREATE_INFO);
			} finally {
				s.close();
			}
			PreparedStatement info = connection.prepareStatement(INSERT_INFO);
			try {
				info.setLong(1, sizeBytes);
				info.setString(2, cryptoKey);
				info.setInt(3, keyBits);
				info.setInt(4, encryptAlgo.getValue());
				info.setInt(5, getBlockSize());
				info.executeUpdate();
			} finally {
				info.close();
			}
			commit();
			prepareStatements();
		} catch (SQLException e) {
			rollback();
			throw new BlockStoreException(path, e);
		}
	}

	/** Readies a formatted store for use, with the block size it was formatted with. */
	@Override
	protected synchronized void initializeStore() throws BlockStoreException {
		try {
			prepareStatements();
			Statement s = connection.createStatement();
			try {
				ResultSet r = s.executeQuery(SELECT_BLOCK_SIZE);
				if (r.next()) {
					storeContext.setBlockSize(r.getInt(1));
				}
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(path, e);
		}
	}
}
