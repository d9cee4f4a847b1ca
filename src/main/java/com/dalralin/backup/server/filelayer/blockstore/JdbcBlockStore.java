/*
 * Stores backup blocks and block records in a database reached over one JDBC connection, with
 * subclasses supplying the driver class, connection URL and every SQL statement. connect() loads
 * the driver and opens the connection with auto-commit off, and prepareStatements() must run after
 * it before blocks are read, written or deleted. Writes stay pending in one transaction until
 * commit(), and rollback() or close() discards them. All operations share the connection and
 * prepared statements, so the public methods are synchronized on the store. loadBlock also takes a
 * per-id read lock from the base class and leaves it held for the returned block.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.locks.Lock;

public abstract class JdbcBlockStore extends BlockStore {
	protected String path;
	/**
	 * Single shared connection for every operation, opened by connect(); it is null until then.
	 */
	protected Connection connection;

	/**
	 * Reused statements created by prepareStatements(); they stay null until it runs, and binding
	 * them from several threads at once would mix parameters, so every method that uses them is
	 * synchronized.
	 */
	protected PreparedStatement selectBlockStatement;
	protected PreparedStatement selectBytesStatement;
	protected PreparedStatement writeBlockStatement;
	protected PreparedStatement deleteBlockStatement;

	protected JdbcBlockStore(String path, StoreContext storeContext) {
		super(storeContext);
		this.path = path;
	}

	/**
	 * Connects to the jdbc data source
	 * 
	 * @throws BlockStoreException
	 */
	protected synchronized void connect() throws BlockStoreException {
		try {
			loadDriver();
			connection = DriverManager.getConnection(getConnectionUrl());
			// With auto-commit off, the updates from writeBlock, deleteBlock and createBlock
			// accumulate in one transaction ended only by commit() or rollback().
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new BlockStoreException(strings[16], e);
		}
	}

	@Override
	public synchronized BlockRecord findBlock(long recordId, long blockOffset)
			throws BlockStoreException {
		try {
			// Parameter positions are fixed here: the subclass's select SQL must take the block
			// offset first and the record id second, while deleteBlock binds record id first.
			selectBlockStatement.setLong(1, blockOffset);
			selectBlockStatement.setLong(2, recordId);
			ResultSet r = selectBlockStatement.executeQuery();
			try {
				if (r.next()) {
					// Columns are read by position as flags, uncompressed size, hash and data; the
					// offset in the returned record is the argument, not a value read back.
					int flags = r.getInt(1);
					int uncompressedSize = r.getInt(2);
					byte[] hash = r.getBytes(3);
					byte[] data = r.getBytes(4);
					return new BlockRecord(flags, blockOffset,
							uncompressedSize, hash, data);
				}

				return null;
			} finally {
				r.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(strings[8] + blockOffset, e);
		}
	}

	@Override
	public synchronized byte[] readBlockBytes(long recordId, long blockOffset)
			throws BlockStoreException {
		try {
			selectBytesStatement.setLong(1, blockOffset);
			selectBytesStatement.setLong(2, recordId);
			ResultSet r = selectBytesStatement.executeQuery();
			try {
				// Only the data column of the first matching row is returned, and an absent block
				// gives null rather than an exception.
				if (r.next())
					return r.getBytes(1);
				else
					return null;
			} finally {
				r.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(strings[0], e);
		}
	}

	@Override
	public synchronized void writeBlock(long recordId, BlockData b)
			throws BlockStoreException {
		try {
			// Binding order offset, record id, flags, hash, data must match the subclass's insert
			// SQL; the row is not committed here.
			writeBlockStatement.setLong(1, b.getOffset());
			writeBlockStatement.setLong(2, recordId);
			writeBlockStatement.setInt(3, b.getFlags());
			writeBlockStatement.setBytes(4, b.getHash());
			writeBlockStatement.setBytes(5, b.getData());
			writeBlockStatement.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(strings[1], e);
		}
	}

	public synchronized void deleteBlock(long recordId, long offset, long compressedSize)
			throws BlockStoreException {
		try {
			// Unlike the select statements, the delete SQL takes record id, then offset, then
			// compressed size.
			deleteBlockStatement.setLong(1, recordId);
			deleteBlockStatement.setLong(2, offset);
			deleteBlockStatement.setLong(3, compressedSize);
			deleteBlockStatement.executeUpdate();
		} catch (SQLException e) {
			throw new BlockStoreException(strings[4] + recordId + strings[5]
					+ offset + "" + compressedSize + "", e);
		}
	}

	@Override
	public synchronized BlockHandle createBlock(long actualClusterCount,
			CompressionType compressType) throws BlockStoreException {
		// Negative counts are rejected before any database work, so there is nothing to roll back.
		if (actualClusterCount < 0) {
			throw new IllegalArgumentException(strings[2]);
		}

		beginWrite();
		try {
			// The first column of the max-id query is taken as the highest id so far and one is
			// added, e.g. 41 gives id 42, and no row at all (-1) gives 0.
			int maxRecordId = nextBlockId();
			int nextId = maxRecordId + 1;
			PreparedStatement insertRecordStatement = connection
					.prepareStatement(getInsertRevisionSql());
			Date creationDate = new Date();
			try {
				insertRecordStatement.setInt(1, nextId);
				insertRecordStatement.setLong(2, actualClusterCount);
				insertRecordStatement.setInt(3, compressType.getValue());
				// Creation time is stored as epoch milliseconds, which loadBlock turns back into a
				// Date.
				insertRecordStatement.setLong(4, creationDate.getTime());
				insertRecordStatement.executeUpdate();
			} finally {
				insertRecordStatement.close();
			}

			JdbcBlock b = new JdbcBlock(this, nextId, actualClusterCount,
					compressType, creationDate);
			return b;
		} catch (Exception e) {
			rollback();
			throw new BlockStoreException(strings[3], e);
		}
	}

	protected synchronized int nextBlockId() throws BlockStoreException {
		try {
			Statement s = connection.createStatement();
			ResultSet r = s.executeQuery(getSelectMaxIdSql());
			try {
				if (r.next()) {
					return r.getInt(1);
				} else {
					return -1;
				}
			} finally {
				r.close();
				s.close();
			}

		} catch (SQLException e) {
			throw new BlockStoreException(strings[18]);
		}
	}

	protected synchronized int getBlockCount(long recordId)
			throws BlockStoreException {
		try {
			PreparedStatement s = connection
					.prepareStatement(getSelectCountSql());
			s.setLong(1, recordId);
			ResultSet r = s.executeQuery();
			try {
				if (r.next()) {
					return r.getInt(1);
				} else {
					return -1;
				}
			} finally {
				r.close();
				s.close();
			}

		} catch (SQLException e) {
			throw new BlockStoreException(strings[9] + recordId);
		}
	}

	protected synchronized int getMaxRevision(long actualClusterCount)
			throws BlockStoreException {
		try {
			PreparedStatement s = connection
					.prepareStatement(getSelectMaxRevisionSql());
			s.setLong(1, actualClusterCount);
			ResultSet r = s.executeQuery();
			try {
				if (r.next()) {
					return r.getInt(1);
				} else {
					return -1;
				}
			} finally {
				r.close();
				s.close();
			}

		} catch (SQLException e) {
			throw new BlockStoreException(strings[9] + actualClusterCount);
		}
	}

	@Override
	public synchronized BlockStoreReader loadBlock(long id)
			throws BlockStoreException {
		if (id < 0) {
			throw new IllegalArgumentException(strings[15] + id);
		}

		// On success the read lock stays held for the returned block.
		boolean lockTransferred = false;
		// The read lock for this id is acquired before the query and is released in the outer
		// finally unless ownership passes to the block.
		Lock l = getLock(id).readLock();
		l.lock();
		try {
			PreparedStatement s = connection
					.prepareStatement(getSelectRevisionSql());
			s.setLong(1, id);
			ResultSet r = s.executeQuery();
			try {
				if (r.next()) {
					long recordId = r.getLong(1);
					CompressionType compressType = CompressionType
							.valueOf(r.getInt(2));
					Date creationDate = new Date(r.getLong(3));
					lockTransferred = true;

					JdbcBlock b = new JdbcBlock(this, id, recordId,
							compressType, creationDate);

					return b;
				} else {
					// A missing id throws while lockTransferred is still false, so the lock is
					// released below.
					throw new BlockStoreException(strings[12] + id
							+ strings[14]);
				}
			} finally {
				r.close();
				s.close();
			}

		} catch (SQLException e) {
			throw new BlockStoreException(strings[13] + id);
		} finally {
			if (!lockTransferred)
				l.unlock();
		}
	}

	private void loadDriver() {
		String driverName = getDriverClassName();
		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(strings[7] + getStoreType()
					+ strings[6] + driverName + "");
		}
	}

	protected abstract String getDriverClassName();

	protected abstract String getConnectionUrl();

	protected abstract String getCreateIndexSql();

	protected abstract String getCreateTableSql();

	protected abstract String getSelectBlockSql();

	protected abstract String getSelectBytesSql();

	protected abstract String getInsertBlockSql();

	protected abstract String getDeleteBlockSql();

	protected abstract String getSelectMaxIdSql();

	protected abstract String getInsertRevisionSql();

	protected abstract String getSelectRevisionSql();

	protected abstract String getSelectCountSql();

	protected abstract String getSelectMaxRevisionSql();

	protected abstract void formatStore(long sizeBytes, String cryptoKey,
			int keyBits, EncryptionType encryptAlgo) throws SQLException,
			BlockStoreException;

	protected abstract void initializeStore() throws SQLException,
			BlockStoreException;

	/**
	 * Needs connect() first; runs the subclass's table DDL on the shared connection.
	 */
	protected synchronized void createTable() throws SQLException {
		Statement s = connection.createStatement();
		s.execute(getCreateTableSql());
	}

	/**
	 * Writes already run inside an open transaction because connect() turned auto-commit off.
	 */
	@Override
	public void beginWrite() throws BlockStoreException {
		// No need to do anything.
	}

	@Override
	public synchronized void commit() throws BlockStoreException {
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new BlockStoreException(strings[10], e);
		}
	}

	@Override
	public synchronized void rollback() throws BlockStoreException {
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new BlockStoreException(strings[17], e);
		}
	}

	/**
	 * Must run after connect() and before findBlock, readBlockBytes, writeBlock or deleteBlock,
	 * which use these fields directly.
	 */
	protected synchronized void prepareStatements() throws SQLException {
		writeBlockStatement = connection.prepareStatement(getInsertBlockSql());
		deleteBlockStatement = connection.prepareStatement(getDeleteBlockSql());
		selectBlockStatement = connection.prepareStatement(getSelectBlockSql());
		selectBytesStatement = connection.prepareStatement(getSelectBytesSql());
	}

	@Override
	public synchronized void close() throws BlockStoreException {
		try {

			// Uncommitted work is rolled back before closing, so callers must call commit() first
			// to keep it.
			if (!connection.getAutoCommit()) {
				connection.rollback();
			}
			if (!connection.isClosed()) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new BlockStoreException(strings[11], e);
		}
	}

	/**
	 * Cycled every five characters by decode; it is declared above the static block, so it is
	 * already set when that block runs decode.
	 */
	private static final int[] KEY = { 1, 56, 48, 59, 64 };

	/**
	 * Message table used by the exceptions above, filled once when the class loads.
	 */
	private static final String[] strings;
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		String[] s = new String[19];
		for (int i = 0; i < encoded.length; i++) {
			s[i] = decode(encoded[i]);
		}
		strings = s;
	}

	// Reverses the XOR obfuscation of the string table.
	private static String decode(String text) {
		// Each character is XORed with KEY at its position modulo 5, and the result is interned.
		char[] a = text.toCharArray();
		int j = 0;
		while (j < a.length) {
			a[j] ^= KEY[j % 5];
			j++;
		}
		return new String(a).intern();
	}
}
