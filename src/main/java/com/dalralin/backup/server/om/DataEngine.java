package com.dalralin.backup.server.om;
import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.backup.server.properties.ConfigOptionProperties;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Sets up and shuts down the embedded database, and creates any missing tables, indices and
 * functions at startup.
 */
public class DataEngine {

	private static Logger logger;

	/* DERBY OPTIONS */
	public static final long DEFAULT_CACHE_SIZE_BYTES;
	
	public static final String DERBY_LOG_FILE_APPEND;
	/********************* CONSTANTS **********************/
	public static final String DATABASE_AUTH_METHOD;
	
	public static final String DATABASE_NAME;
	public static final String DATABASE_USERNAME;
	public static final String DATABASE_PASSWORD;
	public static final String DATABASE_DRIVER;
	public static final String EMBEDDED_DATABASE_URL;
	public static final String EMBEDDED_POOL_NAME;
	public static final String EMBEDDED_POOL_URL;
	public static final String DB_LOCK_FILE_NAME;
	
	public static final String TEST_CONNECTION_QUERY;

	/******************** FUNCTION DEFS ***********************/
	public static final String[] FUNCTION_NAMES;
	
	public static final String CREATE_FUNCTION_bitwiseAnd;
	
	public static final String CREATE_FUNCTION_bitwiseOr;
	
	public static final String CREATE_FUNCTION_invertBits;
	
	public static final String CREATE_FUNCTION_hostTypeToString;
	

	/********************* TABLE DEFS ***************************/
	public static final String[] TABLE_NAMES;

	public static final String[] PERMANENT_TABLE_NAMES;
	
	public static final String  CREATE_TABLE_BackupUser;
	
	public static final String CREATE_TABLE_Host;

	public static final String CREATE_TABLE_BackupSet;
	
	public static final String CREATE_TABLE_DataFile;
	
	public static final String CREATE_TABLE_Device;

	public static final String CREATE_TABLE_Incremental;
	
	public static final String CREATE_TABLE_Volume;
	
	public static final String CREATE_TABLE_StoragePool;
	
	public static final String CREATE_TABLE_StorageDisk;
	
	public static final String CREATE_TABLE_UserCanAdminHost;
	
	public static final String CREATE_TABLE_UserCanAdminUser;
	
	public static final String CREATE_TABLE_UserCanUseVolume;
	
	public static final String CREATE_TABLE_ScheduledTask;
	
	public static final String CREATE_TABLE_TaskRun;
	
	public static final String CREATE_TABLE_TaskLogMsg;
	
	public static final String CREATE_TABLE_ClusterNode;
	
	public static final String CREATE_TABLE_mysqlInstance;
	
	public static final String CREATE_TABLE_mysqlIncremental;
 
	public static final String  INSERT_ADMIN_USER_PERMISSIONS;

	// shared table of log messages, property names and SQL used by this class
	private static final String[] stringTable;

	private static Properties getConnProp() {
		Properties properties = new Properties();
		properties.put(stringTable[52], DATABASE_USERNAME);
		properties.put(stringTable[51], DATABASE_PASSWORD);
		return properties;
	}

	/**
	 * Page size falls back to 4096 when its system property is unset. The cache size is given in
	 * bytes, falling back to DEFAULT_CACHE_SIZE_BYTES, and is converted to pages before being set.
	 */
	private static void setProperties() {
		System.setProperty(stringTable[15], DERBY_LOG_FILE_APPEND);
		System.setProperty(stringTable[9], DATABASE_AUTH_METHOD);
		System.setProperty(stringTable[8], DATABASE_PASSWORD);
		System.setProperty(stringTable[14], DATABASE_USERNAME);
		System.setProperty(stringTable[7], Integer.getInteger(stringTable[16], 4096).toString());
		System.setProperty(stringTable[13], pageCacheInPages(Long.getLong(stringTable[10], DEFAULT_CACHE_SIZE_BYTES)).toString());
		logger.info(stringTable[11] + System.getProperty(stringTable[7]) + stringTable[6] + System.getProperty(stringTable[13]));
		// The two extra properties are set only in debug builds.
		if (PlatformUtil.isDebugBuild()) {
			System.setProperty(stringTable[17], DERBY_LOG_FILE_APPEND);
			System.setProperty(stringTable[12], DERBY_LOG_FILE_APPEND);
		}
	}

	/**
	 * Connections are checked with TEST_CONNECTION_QUERY on borrow. At most 500 are active at
	 * once. A caller waits up to 1000 ms before the borrow fails.
	 */
	private static void setupPool() throws OMException {
		Properties connProp = getConnProp();
		connProp.setProperty(stringTable[74], DERBY_LOG_FILE_APPEND);
		connProp.setProperty(stringTable[72], DERBY_LOG_FILE_APPEND);
		connProp.setProperty(stringTable[75], DERBY_LOG_FILE_APPEND);
		GenericObjectPool pool = new GenericObjectPool(null);
		pool.setMinIdle(10);
		pool.setMaxIdle(20);
		pool.setMaxActive(500);
		pool.setMaxWait(1000L);
		pool.setTestOnBorrow(true);
		DriverManagerConnectionFactory factory = new DriverManagerConnectionFactory(EMBEDDED_DATABASE_URL, connProp);
		GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxIdle = 20;
		GenericKeyedObjectPoolFactory statementPoolFactory = new GenericKeyedObjectPoolFactory(null, config);
		// the connection factory attaches itself to the pool
		new PoolableConnectionFactory(factory, pool, statementPoolFactory, TEST_CONNECTION_QUERY, false, false, 2);
		try {
			Class.forName(stringTable[71]);
			((PoolingDriver) DriverManager.getDriver(stringTable[2])).registerPool(EMBEDDED_POOL_NAME, pool);
			return;
		} catch (Exception e) {
			throw new OMException(stringTable[73], e);
		}
	}

	public static File getDatabaseDir() {
		return new File(System.getProperty(stringTable[53]), DATABASE_NAME);
	}

	/**
	 * A lock file left in the database directory blocks startup with an OMException.
	 */
	public static void checkLockFile() throws OMException {
		if (new File(getDatabaseDir(), DB_LOCK_FILE_NAME).exists()) {
			throw new OMException(stringTable[5]);
		}
	}

	/**
	 * Same as start(true): default objects are created or recovered.
	 */
	public static void start() throws OMException {
		start(true);
	}

	/**
	 * Order matters. System properties go in before the driver loads so the engine sees them when
	 * it boots. The pool is registered before the first pooled connection is asked for. The later
	 * steps run only after the setup connection is committed and closed.
	 */
	public static void start(boolean createDefaults) throws OMException {
		Connection connection = null;
		setProperties();
		try {
			Class.forName(DATABASE_DRIVER).newInstance();
		} catch (Exception e) {
			throw new OMException(DataEngine.stringTable[186], e);
		}
		setupPool();
		try {
			connection = getEmbeddedConnection();
			testConnection(connection);
			initTables(connection, createDefaults);
		} catch (SQLException e) {
			logger.error(e);
			throw new OMException(DataEngine.stringTable[187], e);
		} finally {
			// If close fails, the OMException thrown here replaces any exception already in flight
			// from the try block.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
					throw new OMException(DataEngine.stringTable[185], e);
				}
			}
		}
		convertLinuxControlPanelHostType();
		initSystemTasks();
		markAllNotDeleted();
	}

	/**
	 * The pool is closed first. Then the engine is shut down through the stringTable[1] URL. Each
	 * step logs its own failure, so a failure in the first does not skip the second. A
	 * SQLException from the second call is logged only at debug level.
	 */
	public static void stop() {
		try {
			((PoolingDriver) DriverManager.getDriver(stringTable[2])).closePool(EMBEDDED_POOL_NAME);
		} catch (SQLException e) {
			logger.error(stringTable[0], e);
		}
		try {
			DriverManager.getConnection(stringTable[1]);
			if (logger.isDebugEnabled()) {
				logger.debug(stringTable[4]);
			}
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(stringTable[3]);
			}
		}
	}

	/**
	 * Goes through the registered pool, so setupPool must have run first.
	 */
	public static Connection getEmbeddedConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(EMBEDDED_POOL_URL, null);
		if (connection == null) {
			throw new SQLException(stringTable[22]);
		}
		return connection;
	}

	/**
	 * Fails if the test query returns no row. The first column is read as a time only for the
	 * debug message.
	 */
	public static void testConnection(Connection connection) throws SQLException {
		Statement statement = null;
		ResultSet set = null;
		try {
			statement = connection.createStatement();
			set = statement.executeQuery(TEST_CONNECTION_QUERY);
			if (!set.next()) {
				throw new SQLException(stringTable[19]);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(stringTable[20] + set.getTime(1) + stringTable[21]);
			}
		} finally {
			if (set != null) {
				set.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}

	public static void compressTables(Logger logger) throws OMException {
		Connection connection = null;
		try {
			connection = getEmbeddedConnection();
			// Auto-commit is turned on here because pooled connections default to auto-commit off.
			connection.setAutoCommit(true);
			compressTables(connection, logger);
		} catch (SQLException e) {
			logger.error(e);
			throw new OMException(stringTable[76], e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
					throw new OMException(stringTable[77], e);
				}
			}
		}
	}

	/**
	 * One callable statement is reused for every permanent table. Parameters 1 and 3 are fixed
	 * before the loop, and only the table name in parameter 2 changes.
	 */
	public static void compressTables(Connection connection, Logger logger) throws SQLException {
		logger.info(stringTable[124]);
		CallableStatement statement = connection.prepareCall(stringTable[126]);
		statement.setString(1, stringTable[58]);
		statement.setShort(3, (short) 1);
		for (String s : PERMANENT_TABLE_NAMES) {
			statement.setString(2, s);
			logger.info(stringTable[125] + s);
			statement.execute();
			logger.info(stringTable[128] + s);
		}
		connection.commit();
		logger.info(stringTable[127]);
	}

	/**
	 * Creates only the tables that are missing, then runs alterTables and initIndices, then tries
	 * each function. Everything is committed together on success and rolled back on any
	 * SQLException or other exception.
	 */
	public static void initTables(Connection connection, boolean createDefaults) throws SQLException, OMException {
		ResultSet set = null;
		Statement statement = null;
		PreparedStatement prepared = null;
		PreparedStatement otherPrepared = null;
		boolean foundExistingTable = false;
		boolean success = false;
		try {
			statement = connection.createStatement();
			DatabaseMetaData metaData = connection.getMetaData();
			set = metaData.getTables(null, null, null, null);
			// tables that already exist are struck from the list
			while (set.next()) {
				for (int i = 0; i < TABLE_NAMES.length; i++) {
					if (TABLE_NAMES[i] != null && TABLE_NAMES[i].equalsIgnoreCase(set.getString(3))) {
						if (logger.isDebugEnabled()) {
							logger.debug(DataEngine.stringTable[41] + set.getString(3) + ".");
						}
						TABLE_NAMES[i] = null;
						// Any existing table marks the database as not new. That decides below
						// between creating defaults and only recovering the default super user.
						foundExistingTable = true;
					}
				}
			}
			for (int i = 0; i < TABLE_NAMES.length; i++) {
				if (TABLE_NAMES[i] != null) {
					logger.info(DataEngine.stringTable[48] + TABLE_NAMES[i] + DataEngine.stringTable[29]);
					// A remaining name that matches none of these branches is still logged as
					// created, but no statement runs for it.
					if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[39])) {
						statement.execute(CREATE_TABLE_BackupUser);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[46])) {
						statement.execute(CREATE_TABLE_Host);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[36])) {
						statement.execute(CREATE_TABLE_BackupSet);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[23])) {
						statement.execute(CREATE_TABLE_Device);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[40])) {
						statement.execute(CREATE_TABLE_Incremental);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[26])) {
						statement.execute(CREATE_TABLE_UserCanAdminHost);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[50])) {
						statement.execute(CREATE_TABLE_ScheduledTask);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[25])) {
						statement.execute(CREATE_TABLE_TaskRun);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[30])) {
						statement.execute(CREATE_TABLE_TaskLogMsg);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[43])) {
						statement.execute(INSERT_ADMIN_USER_PERMISSIONS);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[37])) {
						statement.execute(CREATE_TABLE_StoragePool);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[44])) {
						statement.execute(CREATE_TABLE_StorageDisk);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[35])) {
						statement.execute(CREATE_TABLE_Volume);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[32])) {
						statement.execute(CREATE_TABLE_UserCanUseVolume);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[45])) {
						statement.execute(CREATE_TABLE_UserCanAdminUser);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[31])) {
						statement.execute(CREATE_TABLE_DataFile);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[33])) {
						statement.execute(CREATE_TABLE_ClusterNode);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[42])) {
						statement.execute(CREATE_TABLE_mysqlInstance);
					} else if (TABLE_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[38])) {
						statement.execute(CREATE_TABLE_mysqlIncremental);
					}
					logger.info(DataEngine.stringTable[48] + TABLE_NAMES[i] + DataEngine.stringTable[28]);
				}
			}
			// Runs after table creation so the alterations and indices can refer to newly created
			// tables.
			alterTables(statement, metaData);
			initIndices(statement, metaData, true);
			for (int i = 0; i < FUNCTION_NAMES.length; i++) {
				if (FUNCTION_NAMES[i] != null) {
					// Each function is tried on its own. A failure is logged at debug level and
					// does not stop the others or fail startup. The two info lines are written
					// only when the statement succeeded.
					try {
						if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[47])) {
							statement.execute(CREATE_FUNCTION_bitwiseAnd);
						} else if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[24])) {
							statement.execute(CREATE_FUNCTION_bitwiseOr);
						} else if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[27])) {
							statement.execute(CREATE_FUNCTION_invertBits);
						} else if (FUNCTION_NAMES[i].equalsIgnoreCase(DataEngine.stringTable[49])) {
							statement.execute(CREATE_FUNCTION_hostTypeToString);
						}
						logger.info(DataEngine.stringTable[34] + FUNCTION_NAMES[i] + DataEngine.stringTable[29]);
						logger.info(DataEngine.stringTable[34] + FUNCTION_NAMES[i] + DataEngine.stringTable[28]);
					} catch (SQLException e) {
						// the function most likely exists already
						if (logger.isDebugEnabled()) {
							logger.debug(e.getMessage());
						}
					}
				}
			}
			if (createDefaults) {
				if (!foundExistingTable) {
					initDefaultObjects(connection);
				} else {
					recoverDefaultSuperUser(connection);
				}
			}
			success = true;
		} finally {
			if (set != null) {
				set.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (prepared != null) {
				prepared.close();
			}
			if (otherPrepared != null) {
				otherPrepared.close();
			}
			// The commit happens in finally, after the statements are closed. The config property
			// is removed only after a successful commit that included default handling.
			if (success) {
				connection.commit();
				if (createDefaults) {
					ConfigOptionProperties.getInstance().removeProperty(DataEngine.stringTable[18]);
				}
			} else {
				connection.rollback();
			}
		}
	}
}
