/*
 * Sets up and maintains the embedded database behind the backup server's object model. start
 * publishes system properties, loads the driver and registers a connection pool. On one connection
 * it then creates missing tables, upgrades columns and constraints, rebuilds indices, creates SQL
 * functions and default objects, and commits or rolls back that work as a whole. After that
 * connection closes, start converts Linux control panel host types, schedules system tasks and
 * clears deleted flags through the peer classes. Other entry points compact tables, rebuild
 * indices one transaction at a time, sync disk usage and close the pool. All SQL text, table names
 * and messages come from stringTable and the constants filled by the static block.
 */
package com.dalralin.backup.server.om;
import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

import edu.columbia.cpl.Recurrence;
import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Holds only static state. The pool registered under EMBEDDED_POOL_NAME and the arrays below are
 * shared by every caller, so start must have run before the other database entry points are used.
 */
public class DataEngine {

	private static Logger logger;

	/* DERBY OPTIONS */
	public static final long DEFAULT_CACHE_SIZE_BYTES;
	
	/**
	 * Serves as the value of several different system properties and connection properties in
	 * setProperties and setupPool, not only a log setting.
	 */
	public static final String DERBY_LOG_FILE_APPEND;
	/********************* CONSTANTS **********************/
	public static final String DATABASE_AUTH_METHOD;
	
	public static final String DATABASE_NAME;
	/**
	 * Besides being the connection user name, createSuperUser uses this as the super user's
	 * password when no configured password is found.
	 */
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

	/**
	 * A copy of TABLE_NAMES taken in the static block before initTables sets slots of TABLE_NAMES
	 * to null, so compressTables and mapIndices iterate this copy to reach every table.
	 */
	public static final String[] PERMANENT_TABLE_NAMES;

	/**
	 * Each row pairs an index name at [0], matched case-insensitively against database metadata,
	 * with the statement that creates it at [1]; a row whose [1] is null is never created by
	 * either initIndices.
	 */
	public static final String[][] INDICES;
	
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
 
	/**
	 * initTables runs this in place of a CREATE_TABLE constant when the missing table name equals
	 * stringTable entry 43.
	 */
	public static final String  INSERT_ADMIN_USER_PERMISSIONS;

	// shared table of log messages, property names and SQL used by this class
	private static final String[] stringTable;

	/**
	 * Returns a new Properties holding user name and password; setupPool adds three more keys to
	 * this same object before passing it to the connection factory.
	 */
	private static Properties getConnProp() {
		Properties properties = new Properties();
		properties.put(stringTable[52], DATABASE_USERNAME);
		properties.put(stringTable[51], DATABASE_PASSWORD);
		return properties;
	}

	/**
	 * Called by start before the driver class is loaded, so these JVM-wide properties are already
	 * set when the driver starts. The page size comes from the Integer system property at entry 16
	 * (4096 if unset), and the cache size in bytes from the Long property at entry 10
	 * (DEFAULT_CACHE_SIZE_BYTES if unset), which is converted to pages. Example with no overrides:
	 * 4096000 / 4096 = 1000 pages. Two extra properties are set only in debug builds.
	 */
	private static void setProperties() {
		System.setProperty(stringTable[15], DERBY_LOG_FILE_APPEND);
		System.setProperty(stringTable[9], DATABASE_AUTH_METHOD);
		System.setProperty(stringTable[8], DATABASE_PASSWORD);
		System.setProperty(stringTable[14], DATABASE_USERNAME);
		System.setProperty(stringTable[7], Integer.getInteger(stringTable[16], 4096).toString());
		System.setProperty(stringTable[13], pageCacheInPages(Long.getLong(stringTable[10], DEFAULT_CACHE_SIZE_BYTES)).toString());
		logger.info(stringTable[11] + System.getProperty(stringTable[7]) + stringTable[6] + System.getProperty(stringTable[13]));
		if (PlatformUtil.isDebugBuild()) {
			System.setProperty(stringTable[17], DERBY_LOG_FILE_APPEND);
			System.setProperty(stringTable[12], DERBY_LOG_FILE_APPEND);
		}
	}

	private static void setupPool() throws OMException {
		Properties connProp = getConnProp();
		connProp.setProperty(stringTable[74], DERBY_LOG_FILE_APPEND);
		connProp.setProperty(stringTable[72], DERBY_LOG_FILE_APPEND);
		connProp.setProperty(stringTable[75], DERBY_LOG_FILE_APPEND);
		GenericObjectPool pool = new GenericObjectPool(null);
		// Pool limits: keep at least 10 idle and at most 20 idle connections, allow up to 500
		// borrowed, and make a borrower wait at most 1000 ms. testOnBorrow makes the pool run the
		// validation query on each checkout.
		pool.setMinIdle(10);
		pool.setMaxIdle(20);
		pool.setMaxActive(500);
		pool.setMaxWait(1000L);
		pool.setTestOnBorrow(true);
		DriverManagerConnectionFactory factory = new DriverManagerConnectionFactory(EMBEDDED_DATABASE_URL, connProp);
		GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxIdle = 20;
		// Up to 20 idle prepared statements are kept per key for each connection. The
		// PoolableConnectionFactory built next uses TEST_CONNECTION_QUERY for validation and makes
		// connections read-write with auto-commit off and isolation 2, which is JDBC's
		// TRANSACTION_READ_COMMITTED. That is why initTables and the other methods commit or roll
		// back themselves.
		GenericKeyedObjectPoolFactory statementPoolFactory = new GenericKeyedObjectPoolFactory(null, config);
		// the connection factory attaches itself to the pool
		new PoolableConnectionFactory(factory, pool, statementPoolFactory, TEST_CONNECTION_QUERY, false, false, 2);
		try {
			// Loading the class at entry 71 must leave a PoolingDriver registered for the URL at
			// entry 2. Any failure here, including a ClassCastException from the cast, is wrapped
			// in an OMException with message entry 73.
			Class.forName(stringTable[71]);
			((PoolingDriver) DriverManager.getDriver(stringTable[2])).registerPool(EMBEDDED_POOL_NAME, pool);
			return;
		} catch (Exception e) {
			throw new OMException(stringTable[73], e);
		}
	}

	/**
	 * The parent directory comes from the system property at entry 53. If that property is unset,
	 * the null parent makes the path resolve against the working directory.
	 */
	public static File getDatabaseDir() {
		return new File(System.getProperty(stringTable[53]), DATABASE_NAME);
	}

	/**
	 * Only checks for the lock file inside the database directory and throws if it is present; it
	 * never creates or deletes the file.
	 */
	public static void checkLockFile() throws OMException {
		if (new File(getDatabaseDir(), DB_LOCK_FILE_NAME).exists()) {
			throw new OMException(stringTable[5]);
		}
	}

	/**
	 * Same as start(true): default objects are created or recovered during table setup.
	 */
	public static void start() throws OMException {
		start(true);
	}

	/**
	 * Order matters. Properties come before the driver load, the pool before any connection, and
	 * the schema work before the peer calls at the end, which assume the tables and columns exist.
	 */
	public static void start(boolean createDefaults) throws OMException {
		Connection connection = null;
		setProperties();
		try {
			// newInstance forces the driver class to initialise; any failure stops start with
			// message entry 186.
			Class.forName(DATABASE_DRIVER).newInstance();
		} catch (Exception e) {
			throw new OMException(DataEngine.stringTable[186], e);
		}
		setupPool();
		try {
			// All schema work shares this one pooled connection. initTables commits or rolls back
			// before returning, and the finally block only closes the connection.
			connection = getEmbeddedConnection();
			testConnection(connection);
			initTables(connection, createDefaults);
		} catch (SQLException e) {
			logger.error(e);
			throw new OMException(DataEngine.stringTable[187], e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
					throw new OMException(DataEngine.stringTable[185], e);
				}
			}
		}
		// These three steps run only when schema setup succeeded and its connection closed,
		// because every earlier failure leaves the method by exception.
		convertLinuxControlPanelHostType();
		initSystemTasks();
		markAllNotDeleted();
	}

	/**
	 * Closes the registered pool first; a failure there is logged and does not stop the second
	 * step. The second step opens a connection with the URL at entry 1. A successful return is
	 * logged at debug as entry 4 and an SQLException as entry 3, so stop never throws.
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
	 * Passes EMBEDDED_POOL_URL with null properties to DriverManager. A null result becomes an
	 * SQLException with message entry 22, so callers never receive null. The caller owns the
	 * connection and must close it.
	 */
	public static Connection getEmbeddedConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(EMBEDDED_POOL_URL, null);
		if (connection == null) {
			throw new SQLException(stringTable[22]);
		}
		return connection;
	}

	/**
	 * Runs TEST_CONNECTION_QUERY and requires at least one row, otherwise it throws with message
	 * entry 19. Column 1 is read as a time only for the debug message. Result set and statement
	 * are closed in finally even when the check fails.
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

	/**
	 * The logger parameter shadows the static field, so every message here and in the two-argument
	 * overload goes to the caller's logger. Auto-commit is switched on for this pooled connection
	 * before compacting, and a failure while closing becomes an OMException with message entry 77.
	 */
	public static void compressTables(Logger logger) throws OMException {
		Connection connection = null;
		try {
			connection = getEmbeddedConnection();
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
	 * One callable statement is prepared and reused for all tables. Parameter 1 is entry 58, the
	 * same schema pattern the metadata lookups use, parameter 3 is the short value 1, and
	 * parameter 2 is set to each name in PERMANENT_TABLE_NAMES in turn. The first failing table
	 * stops the loop by SQLException, before the commit.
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
			// Null patterns list every table the metadata reports. Column 3 is TABLE_NAME and is
			// compared case-insensitively. Each match sets its TABLE_NAMES slot to null, so
			// afterwards the array holds only missing tables, and it stays that way for later
			// calls in the same JVM.
			set = metaData.getTables(null, null, null, null);
			// tables that already exist are struck from the list
			while (set.next()) {
				for (int i = 0; i < TABLE_NAMES.length; i++) {
					if (TABLE_NAMES[i] != null && TABLE_NAMES[i].equalsIgnoreCase(set.getString(3))) {
						if (logger.isDebugEnabled()) {
							logger.debug(DataEngine.stringTable[41] + set.getString(3) + ".");
						}
						TABLE_NAMES[i] = null;
						foundExistingTable = true;
					}
				}
			}
			// Each remaining name is matched against the entries of the static block to choose its
			// statement. A name that matches no branch is still logged as started and done, but no
			// statement runs for it.
			for (int i = 0; i < TABLE_NAMES.length; i++) {
				if (TABLE_NAMES[i] != null) {
					logger.info(DataEngine.stringTable[48] + TABLE_NAMES[i] + DataEngine.stringTable[29]);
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
			// Column upgrades run after table creation, so newly created tables also pass through
			// the column checks. Indices are then processed with restoredDatabase set to true,
			// which drops and recreates every index in INDICES that is found.
			alterTables(statement, metaData);
			initIndices(statement, metaData, true);
			// Each function gets its own try, so a failing CREATE only logs its message at debug
			// and the loop goes on to the next name. Both the start and done messages are logged
			// only after the statement succeeded.
			for (int i = 0; i < FUNCTION_NAMES.length; i++) {
				if (FUNCTION_NAMES[i] != null) {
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
			// Default objects are created only when no known table existed beforehand, which means
			// a new database. An existing database gets only the optional super user recovery.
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
			// success is set as the last step of the try, so any exception, including one from the
			// default-object code, leads to rollback. After a commit with createDefaults, the
			// configuration key at entry 18 is removed. createSuperUser reads the password from
			// that key, so a configured password is applied once.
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

	/**
	 * Schedules every required system task that is not yet scheduled and removes
	 * stranded system tasks whose task object can no longer be recreated.
	 */
	protected static void initSystemTasks() throws OMException {
		ArrayList availableTasks = new ArrayList(); //These are our objects in the source code
		availableTasks.add(SystemQuotaCheckTask.class);
		availableTasks.add(LogCleanupTask.class);
		if( logger.isDebugEnabled()) logger.debug( stringTable[108] + availableTasks );
		Task tempTask = null;
		Class currentTask;
		ScheduledTask recreateTaskObject;
		// Every system task created below shares this one weekly recurrence and the execution
		// state 3.
		Recurrence r = ScheduledTask.createDefaultWeeklyRecurrence();
		int executionState = 3;
		Collection scheduledTasks = null;
		try {
			// Fetches with flags 2 and 0 and no count limit. A not-found result is treated the
			// same as an empty list.
			scheduledTasks = ScheduledTaskPeer.doGetByFlags( 2, 0, Integer.MAX_VALUE);
		} catch( OMNotFoundException onfe ) {
			scheduledTasks = null; //No scheduled tasks exist for any host
		}
		if( scheduledTasks != null ) {
			if( logger.isDebugEnabled()) logger.debug( stringTable[113] + scheduledTasks.size() + stringTable[115]);
			for( Iterator it = scheduledTasks.iterator(); it.hasNext(); ) {
				recreateTaskObject = (ScheduledTask)it.next();
				try {
					currentTask = recreateTaskObject.getTask().getClass(); //This fails if we can't recreate the task object
					// remove drops only one occurrence, so only the first scheduled task of each
					// class counts as present. Example: with two rows for SystemQuotaCheckTask,
					// the first removes the class from the list and the second falls to the else
					// branch, where it is deleted unless its task is deletable.
					if( availableTasks.remove( currentTask )) { //The task is already created!
						if( logger.isDebugEnabled()) logger.debug( stringTable[114] + recreateTaskObject.getScheduledTaskName() + stringTable[117] + currentTask);
					} else {
						// A scheduled task whose class is not still wanted is kept if its task
						// reports deletable. Otherwise its TaskRun rows are removed first and then
						// the scheduled task itself.
						if( !recreateTaskObject.getTask().isDeletableTask()) {
							if( logger.isDebugEnabled()) {
								logger.error( stringTable[116] + recreateTaskObject.getScheduledTaskName() + stringTable[117] + currentTask);
							} else {
								logger.error( stringTable[116] + recreateTaskObject.getScheduledTaskName() + ".");
							}
							TaskRunPeer.doRemoveAllFromScheduledTask( recreateTaskObject );
							Peer.doDelete( recreateTaskObject );
							logger.warn( stringTable[111] + recreateTaskObject.getScheduledTaskName() + ".");
						}
					}
				} catch( OMException omex ) {
					// Walks the cause chain and deletes the task only when some cause's class is
					// exactly ClassNotFoundException; subclasses do not match. Other OMExceptions
					// leave the row in place.
					Throwable cause = omex;
					while( cause.getCause() != null ) { //There's an exception to consider here
						cause = cause.getCause();
						if( cause.getClass().equals( ClassNotFoundException.class)) {
							//We'll remove this item
							TaskRunPeer.doRemoveAllFromScheduledTask( recreateTaskObject );
							Peer.doDelete( recreateTaskObject );
							logger.warn( stringTable[111] + recreateTaskObject.getScheduledTaskName() + ".");
							break;
						}
					}
					if( cause == null ) {
						logger.error( omex );
					}
				}
			}
		}
		// Each class still in the list has no scheduled task yet. It is instantiated through its
		// no-argument constructor and saved with a null second argument. Instantiation errors are
		// logged and skipped, while an OMException from save propagates to start.
		for( Iterator it = availableTasks.iterator(); it.hasNext(); ) {
			currentTask = (Class)it.next();
			try {
				tempTask = (Task)currentTask.newInstance();//Instantiate system task
				logger.info( stringTable[109] + tempTask.getTaskName());
				recreateTaskObject = new ScheduledTask( tempTask.getTaskName(), null, tempTask, r, executionState );
				recreateTaskObject.save();//Now persists the object
				logger.info( stringTable[112] + tempTask.getTaskName());
			} catch (InstantiationException e) {
				logger.error( stringTable[110] + currentTask, e);
			} catch (IllegalAccessException e) {
				logger.error( stringTable[110] + currentTask, e);
			}
		}
	}

	/**
	 * Returns an array.  Indicates which INDICES indices were found in the database
	 */
	protected static int[] mapIndices( Statement s, DatabaseMetaData dmd) throws SQLException {
		// Java zero-fills the array, so 0 means not found and 1 means found, at the same index as
		// the INDICES row.
		int indicesFound[] = new int[INDICES.length];
		ResultSet indexInformation = null;
		for( String currentTableName : PERMANENT_TABLE_NAMES ) {
			try {
				// Asks for all indices (unique false) with exact statistics (approximate false) on
				// each permanent table under schema pattern entry 58. Column 6 is INDEX_NAME and
				// column 9 is COLUMN_NAME. A name found on any table marks its row.
				indexInformation = dmd.getIndexInfo( null, stringTable[58], currentTableName, false, false);
				if( logger.isDebugEnabled()) logger.debug( stringTable[178] + currentTableName + stringTable[179]);
				while( indexInformation.next() ) {
					if( logger.isDebugEnabled()) logger.debug( stringTable[177] + indexInformation.getString( 6) + stringTable[176] + indexInformation.getString( 9) + ".");
					for( int i=0; i < INDICES.length; i++ ) {
						if( INDICES[i][0] != null && INDICES[i][0].equalsIgnoreCase( indexInformation.getString( 6))) {
							if( logger.isDebugEnabled()) logger.debug( stringTable[175] + indexInformation.getString( 6) + ".");
							indicesFound[i] = 1;
						}
					}
				}
				// Closing and clearing the result set here keeps the catch block from closing it a
				// second time.
				indexInformation.close();
				indexInformation = null;
			} catch( SQLException sqlex ) {
				if( indexInformation != null ) {
					try {
						indexInformation.close();
					} catch( SQLException dontCare ) {}
				}
				throw sqlex;
			}
		}
		return indicesFound;
	}

	/**
	* Creates every missing index.  If restoredDatabase is set, existing indices
	* are dropped first and then rebuilt.
	*/
	protected static void initIndices( Statement s, DatabaseMetaData dmd, boolean restoredDatabase )  throws SQLException {
		if( restoredDatabase ) {
			logger.info( stringTable[144]);
		}
		int indicesFound[] = mapIndices( s, dmd);
		// Example: with restoredDatabase true, a found index i is dropped, reset to 0 and then
		// recreated in the same pass. With false, found indices stay and only missing ones are
		// created. A restored row whose [1] is null is dropped and not recreated.
		for( int i=0; i < INDICES.length; i++ ) {
			if( indicesFound[i] == 1 && restoredDatabase ) {
				//We must drop the index
				s.execute( stringTable[145] + INDICES[i][0]);
				logger.info( stringTable[143] + INDICES[i][0] + stringTable[146]);
				indicesFound[i] = 0; //Set this equal to false so we rebuild it
			}
			if( indicesFound[i] == 0 && INDICES[i][1] != null ) {
				logger.info( stringTable[143] + INDICES[i][0] + stringTable[29]);
				s.execute( INDICES[i][1]);
				logger.info( stringTable[143] + INDICES[i][0] + stringTable[28]);
			}
		}
	}

	/**
	* Creates every missing index, each in its own serializable transaction.  If restoredDatabase
	* is set, existing indices are dropped first and then rebuilt.
	*/
	public static void initIndices( boolean restoredDatabase ) throws OMException {
		Connection c = null;
		Statement s = null;
		DatabaseMetaData dmd = null;
		try {

			c = DataEngine.getEmbeddedConnection();
			dmd = c.getMetaData();
			s = c.createStatement();
			// Index presence is read once, on a connection that is closed before the loop, so
			// later drops do not change the map.
			int indicesFound[] = mapIndices( s, dmd);
			s.close();
			c.close();
			
			// Each index gets its own connection at serializable isolation with its own commit.
			// Indices finished before a failure stay committed, and the failure is wrapped in an
			// OMException with message entry 194.
			for( int i=0; i < INDICES.length; i++ ) {
				c = DataEngine.getEmbeddedConnection();
				c.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
				s = c.createStatement();
				if( indicesFound[i] == 1 && restoredDatabase ) {
					//We must drop the index
					s.execute( stringTable[192] + TaskRunPeer.TABLE_NAME + stringTable[195]);
					s.execute( stringTable[145] + INDICES[i][0]);
					logger.info( stringTable[143] + INDICES[i][0] + stringTable[146]);
					indicesFound[i] = 0; //Set this equal to false so we rebuild it
				}
				if( indicesFound[i] == 0 && INDICES[i][1] != null ) {
					logger.info( stringTable[143] + INDICES[i][0] + stringTable[29]);
					s.execute( INDICES[i][1]);
					logger.info( stringTable[143] + INDICES[i][0] + stringTable[28]);
				}
				s.close();
				s = null;
				c.commit();
				c.close();
				c = null;
			}
		} catch( SQLException s_ex ) {
			throw new OMException( stringTable[194], s_ex );
		} finally {
			// After a failure partway through the loop, s and c still point at the open objects,
			// so they are closed here. Close errors are only logged.
			if( s != null ) {
				try {
					s.close( );
				} catch( SQLException close_ex ) {
					logger.error( stringTable[193], close_ex);
				}
			}
			try {
				if( c != null && !c.isClosed()) {
					c.close();
				}
			} catch( SQLException close_ex ) {
				logger.error( stringTable[77], close_ex);
			}
		}
	}

	protected static void recoverDefaultSuperUser( Connection c ) throws OMException {
		// Does nothing unless the system property key at entry 120 exists, even when its value is
		// empty. A blank or whitespace-only value falls back to the configured or default
		// password. A non-blank value becomes the password, and the user must change it.
		if( System.getProperties().containsKey(stringTable[120]) ) {
			logger.warn( stringTable[122]);
			String superUserPassword = System.getProperty( stringTable[120], null);
			if( superUserPassword != null && superUserPassword.trim().length() > 0 ) {
				logger.warn( stringTable[121]);
				DataEngine.createSuperUser( c, superUserPassword, true);
			} else {//No usable password given, fall back to the default super user
				logger.warn( stringTable[123]);
				DataEngine.createSuperUser( c );
			}
		}
	}

	
	protected static void initDefaultObjects(Connection c) throws OMException { 
		
		DataEngine.createSuperUser(c);//We need this account if we're to do anything
		// Default storage is created only when BUServer enables it. The pool is saved first, then
		// a volume in that pool, then a disk whose path is the system property at entry 181. All
		// three are saved on the connection initTables passes in, and the same entry 182 names
		// both pool and volume.
		if(BUServer.isDefaultStorageEnabled()){
			StoragePool p = new StoragePool( stringTable[182]);
			Peer.doSave( p, c );
			logger.info( stringTable[184]);
			Volume v = new Volume( p, stringTable[182]);
			v.enableAllScheduleFrequencies();
			Peer.doSave( v, c );
			logger.info( stringTable[183]);
			StorageDisk ld = new StorageDisk( System.getProperty( stringTable[181])); 
			ld.setStoragePool( p );
			Peer.doSave( ld, c );
			logger.info( stringTable[180]);
		}
	}
	
	/**
	 * Creates or updates the super user with the configured password.  Without one, the default
	 * password is used and the user must change it.
	 */
	protected static void createSuperUser(Connection c) throws OMException {
		// Example: with no configured value, the password is DATABASE_USERNAME and the user must
		// change it. With a configured value, that value is used and no change is required.
		boolean uninitialized = true;
		String password = ConfigOptionProperties.getInstance().getProperty( stringTable[18], null);
		if( password == null ) {
			password = DataEngine.DATABASE_USERNAME;
		} else {
			uninitialized = false;
		}
		DataEngine.createSuperUser( c, password, uninitialized);
	}

	/**
	 * Loads the user named by entry 188, or builds a new one with empty strings and 0 when none is
	 * found. Password, super user, enabled and must-change flags are overwritten every time, so
	 * running this on an existing database resets that user's password.
	 */
	protected static void createSuperUser(Connection c, String password, boolean mustChangePassword ) throws OMException {
		User u = null;
		boolean createdNew = false;
		try {
			u = UserPeer.doGetByUsername( stringTable[188], c);
		} catch( OMNotFoundException e ) {
			u = new User( stringTable[188], "", "", 0 );
			createdNew = true;
		}
		u.setPassword( password );
		u.setIsSuperUser( true );
		u.setEnabled( true );
		u.setMustChangePassword( mustChangePassword);
		Peer.doSave( u, c );
		logger.info( stringTable[189] + ( createdNew ? stringTable[191] : stringTable[190] ) + ".");
	}

	/**
	 * Converts a size in bytes into a number of pages of the configured page size (4096 by default).
	 */
	private static Long pageCacheInPages( Long pageSize ) {
		// Divides bytes by the page size from the property at entry 16 (4096 if unset), using
		// integer division. Example: 5000 bytes / 4096 = 1 page. A page size of 0 throws
		// ArithmeticException.
		Integer set = Integer.getInteger( stringTable[16], 4096);
		return new Long( pageSize.longValue() / set.intValue() );
	}	

	//Returns an ALTER TABLE statement that adds the column if it is missing, or changes the type of a
	//VARCHAR column whose size does not match; returns null if nothing is needed or the lookup fails
	private static String getAlterTableColumnStatement( DatabaseMetaData dbm, String tableName, String columnName, String expectedDataType, String expectedDataDefault, String columnMut) {
		ResultSet info = null;
		String found = null;
		try {
			// Looks up the column under schema entry 58 with table and column names upper-cased. A
			// column stored in another case is reported as missing.
			info = dbm.getColumns( null, stringTable[58], tableName.toUpperCase(), columnName.toUpperCase());
			if( info.next()) {
				int dataSize = info.getInt( 16); //CHAR_OCTET_LENGTH of the existing column
				// Sizes are checked only when the expected type contains entry 203. After removing
				// entries 203, 197 and 196 and trimming, the rest must parse as an int. Example: a
				// declared size of 128 becomes 256; an octet length of 256 needs nothing, while
				// 200 produces an alter built from entries 62, 153 and 200. Types without that
				// marker are never changed once the column exists.
				if( expectedDataType.indexOf( stringTable[203]) >= 0 ) {
					String parsableDataType = expectedDataType.replaceAll( stringTable[203], "").replaceAll(stringTable[197], "").replaceAll(stringTable[196], "").trim();
					int formerDataSize = -1;
					try {
						formerDataSize = Integer.parseInt(parsableDataType);
						formerDataSize *= 2;//The declared size is doubled before it is compared with the octet length
						if( logger.isDebugEnabled()) logger.debug( stringTable[202] + columnName + stringTable[201] + dataSize + stringTable[198] + formerDataSize );
						if( formerDataSize != dataSize ) {
							found = stringTable[62] + tableName + stringTable[153] + columnName + stringTable[200] + expectedDataType;
						}
					} catch( NumberFormatException nfe ) {
						found = null; //The column size was non-parsable!!!!
					}
				}
			} else {
				//The column is missing!
				found = new StringBuffer()
					.append( stringTable[62] ).append( tableName ).append( stringTable[164] ).append( columnName )
					.append( " " ).append( expectedDataType ).toString();
				// The default and columnMut are appended only on this missing-column path, so both
				// are ignored for a column that already exists.
				if( expectedDataDefault != null ) {
					found += new StringBuffer().append( " " ).append( expectedDataDefault ).toString();
				}
				if( columnMut != null ) {
					found += new StringBuffer().append( stringTable[199] ).append( columnMut ).toString();
				}
			}
		} catch( SQLException sqlex ) {
			//do nothing
		} finally {
			if( info != null ) {
				try {
					info.close();
				} catch( SQLException close_ex ) {
					//do nothing, we're whacking the object anyways
				}
			}
		}
		// null means nothing to do. It is also returned after a metadata SQLException or an
		// unparsable size, so alterColumn then silently skips the column.
		return found;
	}


  /**
	* This method checks to see if the column of the table exists with the data type that is declared, or it creates the column for us.
	* Therefore, this method is a SQL<doAlter+doCreate>
	*/
	protected static void alterColumn(Statement s, DatabaseMetaData dbm, String tablename, String columnName, String dataType, String dataDefault, String columnMutator ) throws SQLException {
		// Executes the generated statement only when one is returned, and logs each change at warn
		// level.
		String alterTableColumnStatement = DataEngine.getAlterTableColumnStatement( dbm, tablename, columnName, dataType, dataDefault, columnMutator );
		if( alterTableColumnStatement != null ) {
			if( logger.isDebugEnabled()) logger.debug( alterTableColumnStatement );
			s.execute( alterTableColumnStatement );
			logger.warn( stringTable[119] + columnName + stringTable[118] + tablename + "\"");
		}
	}

	protected static void addUniqueConstraint( Statement s, DatabaseMetaData dbm, String uniqueConstraintDevName, String tablename, String columns[] ) throws SQLException {
		boolean exists = false;
		ResultSet foundConstraints = null;
		try {
			// Reads unique indices only. The loop stops at the first row whose INDEX_NAME (column
			// 6) equals the constraint name, and each row's fields are logged at debug before
			// stopping. Unlike addForeignKeyConstraint, SQL errors from this lookup propagate.
			foundConstraints = dbm.getIndexInfo( null, stringTable[58], tablename.toUpperCase(), true /* Unique indices only */, false /* Exact values */);
			while( foundConstraints.next() && !exists ) {
				exists |= uniqueConstraintDevName.equalsIgnoreCase( foundConstraints.getString( 6 ));
				if( logger.isDebugEnabled() ) logger.debug(
					stringTable[129] + foundConstraints.getBoolean( 4 ) + "\n" // non-unique
					+ stringTable[137] + foundConstraints.getString( 5) + "\n" // index qualifier
					+ stringTable[139] + foundConstraints.getString( 6 ) + "\n" //Index Name
					+ stringTable[131] + foundConstraints.getShort( 7) + "\n"  //Type
					+ stringTable[130] + foundConstraints.getShort( 8) + "\n"  //Ordinal Position
					+ stringTable[140] + foundConstraints.getString( 9) + "\n"  //Column name
					+ stringTable[138] + foundConstraints.getString( 10) + "\n" //Sort order
					+ stringTable[132] + foundConstraints.getInt( 11) + "\n"   //cardinality
					+ stringTable[134] + foundConstraints.getInt( 12) + "\n"   //pages
					+ stringTable[142] + foundConstraints.getString( 13 )      //Filter Condition
					);				
			}
		} finally {
			if( foundConstraints != null ) {
				foundConstraints.close();
			}
		}
		// The statement is entry 133 with the constraint name, entry 136 with HostPeer.TABLE_NAME
		// and entry 135, then the columns joined with commas. Example: columns {a, b} give
		// "...a,b)".
		if( !exists ) {
			StringBuffer addConstraint = new StringBuffer();
			addConstraint.append( stringTable[133]).append( uniqueConstraintDevName );
			addConstraint.append( stringTable[136]).append( HostPeer.TABLE_NAME ).append( stringTable[135]);
			for( int i=0; i < columns.length; i++ ) {
				if( i > 0 ) {
					addConstraint.append(",");
				}
				addConstraint.append( columns[i]);
			}
			addConstraint.append(")");
			if( logger.isDebugEnabled()) logger.debug( addConstraint.toString());
			s.execute( addConstraint.toString());
			logger.warn( stringTable[141] + uniqueConstraintDevName );
		}
	}

	/**
	* Adds the named foreign key constraint unless the referenced table already exports a key of that name.
	*/
	protected static void addForeignKeyConstraint(Statement s, DatabaseMetaData dbm, String ddl_FK_NAME, String ddl_tablename, String ddl_columns[], String ddl_pktable_name, String ddl_pktable_columns[]  ) throws SQLException {
		boolean exists = false;
		ResultSet foundForeignKeys = null;
		try {
			// Reads the keys exported by the referenced table and compares FK_NAME (column 12). An
			// SQLException during this lookup is ignored, so the constraint is attempted unless a
			// matching row was already read.
			foundForeignKeys = dbm.getExportedKeys( null, stringTable[58], ddl_pktable_name.toUpperCase());
			while( foundForeignKeys.next() && !exists ) {
				exists |= ddl_FK_NAME.equalsIgnoreCase( foundForeignKeys.getString( 12 ));
				if( logger.isDebugEnabled() ) logger.debug(
					stringTable[70] + foundForeignKeys.getString( 1 ) + stringTable[68]
					+ stringTable[54] + foundForeignKeys.getString( 2) + stringTable[68]
					+ stringTable[61] + foundForeignKeys.getString( 3 ) + stringTable[68]
					+ stringTable[60] + foundForeignKeys.getString( 4) + stringTable[68]
					+ stringTable[56] + foundForeignKeys.getString( 5) + stringTable[68]
					+ stringTable[63] + foundForeignKeys.getString( 6) + stringTable[68]
					+ stringTable[67] + foundForeignKeys.getString( 7) + stringTable[68]
					+ stringTable[59] + foundForeignKeys.getString( 8) + stringTable[68]
					+ stringTable[55] + foundForeignKeys.getString(12) + stringTable[68]
					+ stringTable[64] + foundForeignKeys.getString(13)
					);				
			}
		} catch( SQLException sqlex ) {
			//do nothing, we're looking for the constraint
		} finally {
			if( foundForeignKeys != null ) {
				try {
					foundForeignKeys.close();
				} catch( SQLException close_ex ) {
					//do nothing, we're whacking the object anyways
				}
			}
		}
		// Builds entry 62, table name, entry 66, constraint name, entry 69, the comma-joined
		// column list in parentheses, entry 65, the referenced table, and its comma-joined columns
		// in parentheses.
		if( !exists ) {
			StringBuffer addConstraint = new StringBuffer();
			addConstraint.append(stringTable[62]).append(ddl_tablename).append(stringTable[66]);
			addConstraint.append( ddl_FK_NAME);
			addConstraint.append(stringTable[69]);
			addConstraint.append("(");
			for( int i=0; i < ddl_columns.length; i++ ) {
				if( i > 0 ) {
					addConstraint.append(",");
				}
				addConstraint.append( ddl_columns[i]);
			}
			addConstraint.append(")");
			addConstraint.append(stringTable[65]);
			addConstraint.append(ddl_pktable_name);
			addConstraint.append("(");
			for( int i=0; i < ddl_pktable_columns.length; i++ ) {
				if( i > 0 ) {
					addConstraint.append(",");
				}
				addConstraint.append( ddl_pktable_columns[i]);
			}
			addConstraint.append(")");
			s.execute( addConstraint.toString());
			logger.warn( stringTable[57] + ddl_FK_NAME );
		}
	}

	protected static void alterTables(Statement stmt, DatabaseMetaData  dmd) throws SQLException {
		// All these checks share one try, so the first failing statement is logged as fatal and
		// the rest of this block is skipped. Cluster node id columns are added before the foreign
		// keys that list them.
		try {
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.CREATED_BY_COL, stringTable[93], null, null);
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.LAST_EDITED_BY_COL, stringTable[93], null, null);
			alterColumn(stmt, dmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.RUN_BY_COL, stringTable[97], null, null);

			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_HOSTS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_LINUX_CP_HOSTS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_WINDOWS_HOSTS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, TaskRunPeer.TABLE_NAME, TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.TASK_TYPE_COL, stringTable[93], null, null);
			alterColumn(stmt, dmd, ScheduledTaskPeer.TABLE_NAME, ScheduledTaskPeer.RECURRENCE_TYPE_COL, stringTable[96], null, null);
			
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL, stringTable[101], null, null);
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL, stringTable[96], null, null);
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, BaseDevicePeer.TABLE_NAME, BaseDevicePeer.DEVICE_MOUNT_POINT_COL, stringTable[98], null, null);
			
			
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.FLAGS_COL, stringTable[96], stringTable[106], "0");
			alterColumn(stmt, dmd, MYSQLIncrementalPeer.TABLE_NAME, MYSQLIncrementalPeer.FLAGS_COL, stringTable[96], stringTable[106], "0");

			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_DATA_DIR_COL, stringTable[100], null, null);
			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.INNO_LOG_DIR_COL, stringTable[100], null, null);
			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.MYSQL_DATA_OVERRIDE_DIR_COL, stringTable[100], null, null);
			alterColumn(stmt, dmd, MYSQLInstancePeer.TABLE_NAME, MYSQLInstancePeer.FLAGS_COL, stringTable[96], stringTable[106], "0");
			
			alterColumn(stmt, dmd, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, StoragePoolPeer.TABLE_NAME, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[99], null, null);
			addForeignKeyConstraint(stmt, dmd, stringTable[102], StoragePoolPeer.TABLE_NAME, new String[] { StoragePoolPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME,
					new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });
			
			alterColumn(stmt, dmd, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, stringTable[99], null, null);
			alterColumn(stmt, dmd, StorageDiskPeer.TABLE_NAME, StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL, stringTable[99], null, null);
			addForeignKeyConstraint(stmt, dmd, stringTable[105], StorageDiskPeer.TABLE_NAME, new String[] { StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL, StoragePoolPeer.CLUSTER_NODE_ID_LEAST_COL }, ClusterNodePeer.TABLE_NAME,
					new String[] { ClusterNodePeer.SERVER_ID_MOST_COL, ClusterNodePeer.SERVER_ID_LEAST_COL });
			
			alterColumn(stmt, dmd, ClusterNodePeer.TABLE_NAME, ClusterNodePeer.FLAGS_COL, stringTable[96], stringTable[106], "0");
			
			
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_CDP_FOR_MYSQL_ADDONS_COL, stringTable[96], stringTable[106], stringTable[104]);
			alterColumn(stmt, dmd, VolumePeer.TABLE_NAME, VolumePeer.MAX_ARCHIVING_ADDONS_COL, stringTable[96], stringTable[106], stringTable[104]);
			
			
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.REMOTE_PORT_COL, stringTable[96], stringTable[106], stringTable[107]);
			alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.TIMEOUT_COL, stringTable[96], stringTable[106], stringTable[95]);
		} catch (SQLException e) {
			logger.fatal(stringTable[103], e);
		}
		// These two run even after a failure above, and their SQLExceptions propagate to
		// initTables, which then rolls back.
		convertStorageDiskToUseID(stmt, dmd);
		addHostDescription(stmt, dmd);
	}


	/**
	 * Adds the description column, fills it from the host name where it is null, runs a second
	 * check passing default entry 91, and adds a unique constraint named after the description
	 * column itself.
	 */
	protected static void addHostDescription(Statement stmt, DatabaseMetaData dmd) throws SQLException {
		// Add HostPeer.DESCRIPTION_COL
		alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[93], null, null);
	
		if(logger.isDebugEnabled())
			logger.debug(stringTable[92]);
		
		
		// A failure while copying host names is logged and the remaining steps still run.
		try {
			// Set Host.description to Host.hostName where Host.description is null
			HostPeer.doSetNullDescriptionToHostName(stmt.getConnection());
		} catch (OMException e1) {
			logger.error(stringTable[94], e1);
		}
	
		// The column exists by this point, so getAlterTableColumnStatement ignores the default
		// argument and returns a statement only when the size check finds a mismatch.
		alterColumn(stmt, dmd, HostPeer.TABLE_NAME, HostPeer.DESCRIPTION_COL, stringTable[93], stringTable[91], null);
	
		if(logger.isDebugEnabled())
			logger.debug(stringTable[90]);

		addUniqueConstraint(stmt, dmd, HostPeer.DESCRIPTION_COL, HostPeer.TABLE_NAME, new String[] { HostPeer.DESCRIPTION_COL });
	}
	
	protected static void convertStorageDiskToUseID(Statement stmt, DatabaseMetaData dmd) throws SQLException {
		ResultSet rs = null;
		UUIDGenerator ri = null;
		boolean upgrade = false;
		Statement stmt2 = null;
		
		// The caller's auto-commit mode is saved and restored in the outer finally. Under JDBC,
		// switching back to true while a transaction is open commits it. The pool default is
		// false, so under initTables the work stays in its transaction.
		boolean autoCommit = stmt.getConnection().getAutoCommit();
		stmt.getConnection().setAutoCommit(false);

		try {
		// Upgrade only when the storage disk id column is missing
		try {
			// The upgrade runs only when the storage disk's most-significant id column is missing.
			// That column is added below, so a later start skips this whole block.
			rs = dmd.getColumns(null, stringTable[58], StorageDiskPeer.TABLE_NAME.toUpperCase(), StorageDiskPeer.STORAGE_DISK_ID_MOST_COL.toUpperCase());
			if (rs.next() == false) {
				upgrade = true;
			}
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					
				}
		}

		if (upgrade) {
			
			logger.warn(stringTable[172]);
			
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[168] + stringTable[151]);
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[168] + stringTable[166]);
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME + stringTable[164] + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[158]);
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME + stringTable[164] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[158]);
			
			// Assign a new UUID to each storage disk
			try {
				// A second Statement reads the rows, because executing the updates on stmt would
				// close a result set that stmt had produced.
				stmt2 = stmt.getConnection().createStatement();
				rs = stmt2.executeQuery(stringTable[174] + StorageDiskPeer.PATH_COL + stringTable[156] + StorageDiskPeer.TABLE_NAME);
				ri = new UUIDGenerator();
				UUID nodeId;
				
				// path => nodeId
				while(rs.next()) {
					
					// Each row gets a fresh UUID stored as two longs, matched on the disk path
					// quoted into the update.
					nodeId = ri.generate();
					
					stmt.execute(stringTable[169] + StorageDiskPeer.TABLE_NAME + stringTable[173] +
							StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[163] + nodeId.getMostSignificantBits()+ stringTable[171] +
							StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[163] + nodeId.getLeastSignificantBits() +
							stringTable[162] + rs.getString(1)+ "'");
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e1) {
					}
				if (stmt2 != null)
					try {
						stmt2.close();
					} catch (SQLException e1) {
					}
			}
			
			// Runs only after every disk has ids. It applies entry 159 and then entry 160 with the
			// two id columns.
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME+ stringTable[159]);
			stmt.execute(stringTable[62] + StorageDiskPeer.TABLE_NAME + stringTable[160]
			        + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[171] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + ")");
			
			// The data file table gets its two id columns, filled by matching each disk's path.
			// After that come two alters and an update across the whole table using entry 155.
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[164] + OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[158]);
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[164] + OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[158]);

			// path => nodeId
			try {
				stmt2 = stmt.getConnection().createStatement();
				rs = stmt2.executeQuery(stringTable[174]  + StorageDiskPeer.PATH_COL + stringTable[171]
				        + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL + stringTable[171] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[156] + StorageDiskPeer.TABLE_NAME);
				while(rs.next()) {
				stmt.execute(stringTable[157] + OMDataFilePeer.TABLE_NAME + stringTable[173]+
						OMDataFilePeer.STORAGE_DISK_ID_MOST_COL + stringTable[163] + rs.getLong(2) +stringTable[171] + 
						OMDataFilePeer.STORAGE_DISK_ID_LEAST_COL + stringTable[163] + rs.getLong(3) +stringTable[162] + 
								rs.getString(1) + "'");
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e1) {
					}

				if (stmt2 != null)
					try {
						stmt2.close();
					} catch (SQLException e1) {
					}
			}

			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[161] + stringTable[170] + stringTable[167]);
			stmt.execute(stringTable[62] + OMDataFilePeer.TABLE_NAME + stringTable[165] + stringTable[150]);
			stmt.execute(stringTable[157] + OMDataFilePeer.TABLE_NAME + stringTable[173]
					+ stringTable[155]);

			// The set table follows the same pattern as the data file table, adding its id columns
			// with type entry 99 and copying the ids by path.
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[164] + SetPeer.STORAGE_DISK_ID_MOST_COL + stringTable[99]);
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[164]
					+ SetPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[99]);
			
			// path => nodeId
			try {
				stmt2 = stmt.getConnection().createStatement();
				rs = stmt2.executeQuery(stringTable[174] + StorageDiskPeer.PATH_COL + stringTable[171]
				        + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL+stringTable[171] + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[156] + StorageDiskPeer.TABLE_NAME);
				while(rs.next()) {
				stmt.execute(stringTable[157] + SetPeer.TABLE_NAME + stringTable[173]+
						SetPeer.STORAGE_DISK_ID_MOST_COL + stringTable[163] + rs.getLong(2) +stringTable[171]+
						SetPeer.STORAGE_DISK_ID_LEAST_COL + stringTable[163] + rs.getLong(3) + stringTable[162] + rs.getString(1) + "'");
				}
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e1) {
					}
				if (stmt2 != null)
					try {
						stmt2.close();
					} catch (SQLException e1) {
					}
			}

			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[161] + stringTable[154] + stringTable[167]);
			stmt.execute(stringTable[62] + SetPeer.TABLE_NAME + stringTable[153] + stringTable[150]);
			stmt.execute(stringTable[157] + SetPeer.TABLE_NAME + stringTable[173]
					+ stringTable[155]);
			
		} else {
			if(logger.isDebugEnabled())
				logger.debug(stringTable[152]);
		}
		} finally { stmt.getConnection().setAutoCommit(autoCommit); }
	}

	
	// Sync disk usage
	public static void syncDiskUsage() {
		// Syncs hosts first, then volumes.
		Iterable<Host> hosts;
		Iterable<Volume> volumes;
		
		logger.info(stringTable[79]);
		
		try {
			try {
				hosts = (Iterable<Host>) HostPeer.doGetAllOrderByHostName(0, Integer.MAX_VALUE);
				for (Host h : hosts) {
					HostPeer.doSyncDiskUsageWithSets(h);
					if(logger.isDebugEnabled()) {
						// Only at debug level, usage is reloaded for the log message; any
						// exception there is swallowed so it cannot stop the sync.
						try {
						HostPeer.doLoadUsageAndQuota(h);
						logger.debug(stringTable[87] + h.getHostName() + stringTable[85] + h.getDiskUsage() + stringTable[82]);
						} catch(Exception e) {
							logger.debug(stringTable[80]);
						}
					}
				}
				logger.info(stringTable[81]);
			} catch (OMNotFoundException e) {
				logger.info(stringTable[89]);
			}
			
			try {
				volumes = (Iterable<Volume>) VolumePeer.doGetAllOrderByName(0, Integer.MAX_VALUE);
				for (Volume v : volumes) {
					VolumePeer.doSyncDiskUsageWithHosts(v);
					if(logger.isDebugEnabled()) {
						try {
						VolumePeer.doLoadUsageAndQuota(v);
						logger.debug(stringTable[84] + v.getVolumeName() + stringTable[85] + v.getDiskUsage() + stringTable[82]);
						} catch(Exception e) {
							logger.debug(stringTable[78]);
						}
					}
				}
				logger.info(stringTable[86]);
			} catch (OMNotFoundException e) {
				logger.info(stringTable[88]);
			}
		} catch (OMException e) {
			logger.error(stringTable[83], e);
		}
	}

	
	/**
	 * Convert all linux control panel hosts and associated volumes to their successors
	 */
	protected static void convertLinuxControlPanelHostType() throws OMException {
		// Volumes are converted before hosts; an OMException from either reaches start.
		VolumePeer.doConvertMaxLinuxControlPanelHosts();
		HostPeer.doConvertLinuxControlPanelHostTypeHosts();
	}
	
	/**
	 * Each peer call has its own try, so a failure in one is logged and the next still runs.
	 */
	private static void markAllNotDeleted() {
		try {
			HostPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(stringTable[149], e);
		}
		try {
			SetPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(stringTable[147], e);
		}
		try {
			IncrementalPeer.doUnsetAllDeletedFlags();
		} catch (OMException e) {
			logger.error(stringTable[148], e);
		}
	}
	
	// Only a one-character string gets its character masked
	private static char[] maskChars(String s) {
		// newC refers to the same array as orig, so the single character is changed in the array
		// returned by toCharArray. For any other length that array is returned unchanged.
		char[] orig = s.toCharArray();
		char[] newC = orig;

		if (orig.length != 1)
			return orig;
		
		newC[0] = (char) (((int) orig[0]) ^ 100);
		return newC;
	}
	
	// XORs every character with a five-value repeating key
	private static String unmaskChars(char[] newC) {
		// XORs each char with a key chosen by i % 5: 0 gives 3, 1 gives 89, 2 gives 44, 3 gives
		// 114 and 4 gives 100. Example: index 7 gives 7 % 5 = 2, so key 44. The array is changed
		// in place and an interned String is returned. The length check comes first because the
		// do-while would otherwise read index 0.
		int i = 0;
		if (newC.length == 0)
			return "";
		do {
			int e;
			switch (i % 5) {
				case 1:
					e = 89;
					break;
				case 0:
					e = 3;
					break;
				case 2:
					e = 44;
					break;
				case 3:
					e = 114;
					break;
				case 4:
				default:
					e = 100;
					break;

				}
			newC[i] = (char) (((int) newC[i]) ^ e);
			i++;
		} while (i < newC.length);
		
		return new String(newC).intern();
		
	}

	static {
		// stringTable has to be filled first, since TABLE_NAMES and FUNCTION_NAMES below read from
		// it. Its 204 entries cover the highest index used, 203. The logger is also set here,
		// before any method can run.
		String[] table = new String[204];
		for (int i = 0; i < table.length; i++) {
			table[i] = unmaskChars(maskChars(""));
		}
		stringTable = table;
		logger = Logger.getLogger(DataEngine.class.getName());
		// Derby's own default page cache: 1000 pages of 4096 bytes
		DEFAULT_CACHE_SIZE_BYTES = 1000L * 4096L;
		DERBY_LOG_FILE_APPEND = unmaskChars(maskChars(""));
		DATABASE_AUTH_METHOD = unmaskChars(maskChars(""));
		DATABASE_NAME = unmaskChars(maskChars(""));
		DATABASE_USERNAME = unmaskChars(maskChars(""));
		DATABASE_PASSWORD = unmaskChars(maskChars(""));
		DATABASE_DRIVER = unmaskChars(maskChars(""));
		EMBEDDED_DATABASE_URL = unmaskChars(maskChars(""));
		EMBEDDED_POOL_NAME = unmaskChars(maskChars(""));
		EMBEDDED_POOL_URL = unmaskChars(maskChars(""));
		DB_LOCK_FILE_NAME = unmaskChars(maskChars(""));
		TEST_CONNECTION_QUERY = unmaskChars(maskChars(""));
		CREATE_FUNCTION_bitwiseAnd = unmaskChars(maskChars(""));
		CREATE_FUNCTION_bitwiseOr = unmaskChars(maskChars(""));
		CREATE_FUNCTION_invertBits = unmaskChars(maskChars(""));
		CREATE_FUNCTION_hostTypeToString = unmaskChars(maskChars(""));
		CREATE_TABLE_BackupUser = unmaskChars(maskChars(""));
		CREATE_TABLE_Host = unmaskChars(maskChars(""));
		CREATE_TABLE_BackupSet = unmaskChars(maskChars(""));
		CREATE_TABLE_DataFile = unmaskChars(maskChars(""));
		CREATE_TABLE_Device = unmaskChars(maskChars(""));
		CREATE_TABLE_Incremental = unmaskChars(maskChars(""));
		CREATE_TABLE_Volume = unmaskChars(maskChars(""));
		CREATE_TABLE_StoragePool = unmaskChars(maskChars(""));
		CREATE_TABLE_StorageDisk = unmaskChars(maskChars(""));
		CREATE_TABLE_UserCanAdminHost = unmaskChars(maskChars(""));
		CREATE_TABLE_UserCanAdminUser = unmaskChars(maskChars(""));
		CREATE_TABLE_UserCanUseVolume = unmaskChars(maskChars(""));
		CREATE_TABLE_ScheduledTask = unmaskChars(maskChars(""));
		CREATE_TABLE_TaskRun = unmaskChars(maskChars(""));
		CREATE_TABLE_TaskLogMsg = unmaskChars(maskChars(""));
		CREATE_TABLE_ClusterNode = unmaskChars(maskChars(""));
		CREATE_TABLE_mysqlInstance = unmaskChars(maskChars(""));
		CREATE_TABLE_mysqlIncremental = unmaskChars(maskChars(""));
		INSERT_ADMIN_USER_PERMISSIONS = unmaskChars(maskChars(""));
		// the names initTables and compressTables compare against
		TABLE_NAMES = new String[] { stringTable[39], stringTable[46], stringTable[36], stringTable[23], stringTable[40], stringTable[26], stringTable[50], stringTable[25], stringTable[30], stringTable[43], stringTable[37], stringTable[44], stringTable[35], stringTable[32], stringTable[45], stringTable[31], stringTable[33], stringTable[42], stringTable[38] };
		// The copy is made here, before any initTables call, so it keeps every table name.
		PERMANENT_TABLE_NAMES = TABLE_NAMES.clone();
		// initTables matches each entry case-insensitively to one of the four CREATE_FUNCTION
		// constants.
		FUNCTION_NAMES = new String[] { stringTable[47], stringTable[24], stringTable[27], stringTable[49] };
		// the index definitions are hidden; none are given
		INDICES = new String[0][];
	}
}
