/*
 * Maps user records between a SQL table and BaseUser/User objects, and runs user lookups by
 * primary key, username, flags, name search, volume, host, admin relationship and ad hoc filter.
 * All statement text is built once during class initialization: the static block turns its
 * literals into a string table, the table and column names and two username statements, then calls
 * setup to assemble the remaining statements from those pieces. Most public queries come in pairs:
 * one opens an embedded connection, delegates and closes it, and the other takes the caller's
 * connection and closes only its own statement. The list queries page through results with
 * skipRecords and fetchAmt. The filter query first selects matching ID pairs and then loads each
 * full user by primary key with one reused statement.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Peer for the user table; all statement and column state is static and shared by every instance,
 * and the instances act as mappers through the overridden hooks.
 */
public class UserPeer extends Peer {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned in the static block before setup runs; getUPDATE_STATEMENT and several queries call
	 * it, so it must be set before any of them is used.
	 */
	private static Logger logger;
	/**
	 * Table name taken from the first entry of the column loop in the static block; every
	 * qualified column name and statement is built from it.
	 */
	protected static String TABLE_NAME;

	/**
	 * Bare column names, used to read values from a ResultSet by label in rs2Obj and
	 * doGetByUsersFilter, and in the flag update statements.
	 */
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String USERNAME_COL;
	protected static String EMAIL_ADDRESS_COL;
	protected static String PASSWORD_COL;
	protected static String FLAGS_COL;

	/**
	 * Qualified column names, each made by joining TABLE_NAME, the literal between them and the
	 * matching *_COL name; these appear in the statement text.
	 */
	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String USERNAME;
	protected static String EMAIL_ADDRESS;
	protected static String PASSWORD;
	protected static String FLAGS;

	/**
	 * Set to 4 in the static block, which matches the four data columns setup writes into COLUMNS;
	 * the ID pair is not counted.
	 */
	protected static int numColumns;
	/**
	 * Filled by setup with the four non-key columns in the order username, email address,
	 * password, flags.
	 */
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_VOLUME_STATEMENT;
	protected static String SELECT_ALL_BY_HOST_STATEMENT;
	protected static String SELECT_ALL_USERS_BY_ADMIN_STATEMENT;
	protected static String SELECT_ALL_ADMINS_BY_USER_STATEMENT;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	protected static String SELECT_USERNAME_STATEMENT;
	protected static String SEARCH_BY_USER_NAME_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT;
	protected static String SET_USER_FLAGS_STATEMENT;
	protected static String UNSET_USER_FLAGS_STATEMENT;

	/**
	 * Selects only the two ID columns from the table; doGetByUsersFilter appends its filter text
	 * to a copy of it.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;

	/**
	 * Runs once, from the end of the static block, after decodedStrings, TABLE_NAME, the qualified
	 * names and numColumns are set; moving the call earlier would build statements from null
	 * pieces. It also reads static fields of the three permissions peers.
	 */
	protected static void setup()
	{
		// Instance passed to the inherited statement builders, which need a peer to query for
		// table and column details.
		UserPeer peer = new UserPeer();
		// assign primary columns.
		COLUMNS = new String[numColumns];
		// Indices 0 to 3 require numColumns to be at least 4, or this array store throws.
		COLUMNS[0] = USERNAME;
		COLUMNS[1] = EMAIL_ADDRESS;
		COLUMNS[2] = PASSWORD;
		COLUMNS[3] = FLAGS;

		WHERE_CLAUSE = initWhereClause();
		// Primary-key selects reuse the same two-parameter ID condition as updates and deletes.
		SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;

		// Sets the four data columns and ends with WHERE_CLAUSE, so parameters 1 to 4 are the data
		// values and 5 and 6 are the ID halves, which is the same order obj2Statement binds.
		UPDATE_STATEMENT = decodedStrings[7] + TABLE_NAME + decodedStrings[10] + USERNAME + decodedStrings[5]
				+ EMAIL_ADDRESS + decodedStrings[11] + PASSWORD + decodedStrings[11] + FLAGS + decodedStrings[22]
				+ WHERE_CLAUSE;

		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = initSelectStatement(peer);
		// Lists username, email address, password, flags, then the ID pair, which matches
		// parameters 1 to 6 as obj2Statement sets them.
		INSERT_STATEMENT = decodedStrings[16] + TABLE_NAME + decodedStrings[31] + USERNAME + decodedStrings[9]
				+ EMAIL_ADDRESS + decodedStrings[9] + PASSWORD + decodedStrings[9] + FLAGS + decodedStrings[9]
				+ USER_ID_MOST + decodedStrings[9] + USER_ID_LEAST + decodedStrings[23] + decodedStrings[8]
				+ decodedStrings[29] + decodedStrings[18];

		SELECT_PK_STATEMENT = initSelectPKStatement(peer);

		// Find all by volume
		StringBuffer findQuery = new StringBuffer(SELECT_STATEMENT);
		findQuery.append(decodedStrings[17]);
		findQuery.append(UserVolumePermissionsPeer.TABLE_NAME);
		findQuery.append(" ");
		findQuery.append(decodedStrings[15]);
		findQuery.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		findQuery.append(decodedStrings[28]);
		findQuery.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		findQuery.append(decodedStrings[22]);
		findQuery.append(decodedStrings[21]);
		findQuery.append(UserVolumePermissionsPeer.USER_ID_MOST);
		findQuery.append(decodedStrings[25]);
		findQuery.append(USER_ID_MOST);
		findQuery.append(decodedStrings[21]);
		findQuery.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		findQuery.append(decodedStrings[25]);
		findQuery.append(USER_ID_LEAST);
		findQuery.append(decodedStrings[24] + USERNAME + "");
		SELECT_ALL_BY_VOLUME_STATEMENT = findQuery.toString();

		// Find all by host
		StringBuffer query2 = new StringBuffer(SELECT_STATEMENT);
		query2.append(decodedStrings[17]);
		query2.append(UserHostPermissionsPeer.TABLE_NAME);
		query2.append(" ");
		query2.append(decodedStrings[15]);
		query2.append(UserHostPermissionsPeer.HOST_ID_MOST);
		query2.append(decodedStrings[28]);
		query2.append(UserHostPermissionsPeer.HOST_ID_LEAST);
		query2.append(decodedStrings[22]);
		query2.append(decodedStrings[21]);
		query2.append(UserHostPermissionsPeer.USER_ID_MOST);
		query2.append(decodedStrings[25]);
		query2.append(USER_ID_MOST);
		query2.append(decodedStrings[21]);
		query2.append(UserHostPermissionsPeer.USER_ID_LEAST);
		query2.append(decodedStrings[25]);
		query2.append(USER_ID_LEAST);
		query2.append(decodedStrings[24] + USERNAME + "");
		SELECT_ALL_BY_HOST_STATEMENT = query2.toString();

		// Find all users administered by an admin
		StringBuffer query3 = new StringBuffer(decodedStrings[14]);
		query3.append(TABLE_NAME);
		query3.append(decodedStrings[20]);
		query3.append(decodedStrings[6]);
		query3.append(TABLE_NAME);
		query3.append(decodedStrings[17]);
		query3.append(UserUserPermissionsPeer.TABLE_NAME);
		query3.append(" ");
		query3.append(decodedStrings[15]);
		query3.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		query3.append(decodedStrings[28]);
		query3.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		query3.append(decodedStrings[22]);
		query3.append(decodedStrings[21]);
		query3.append(UserUserPermissionsPeer.USER_ID_MOST);
		query3.append(decodedStrings[25]);
		query3.append(USER_ID_MOST);
		query3.append(decodedStrings[21]);
		query3.append(UserUserPermissionsPeer.USER_ID_LEAST);
		query3.append(decodedStrings[25]);
		query3.append(USER_ID_LEAST);
		query3.append(decodedStrings[24] + USERNAME + "");
		SELECT_ALL_USERS_BY_ADMIN_STATEMENT = query3.toString();

		// Find all admins of a user
		StringBuffer query4 = new StringBuffer(decodedStrings[14]);
		query4.append(TABLE_NAME);
		query4.append(decodedStrings[20]);
		query4.append(decodedStrings[6]);
		query4.append(TABLE_NAME);
		query4.append(decodedStrings[17]);
		query4.append(UserUserPermissionsPeer.TABLE_NAME);
		query4.append(" ");
		query4.append(decodedStrings[15]);
		query4.append(UserUserPermissionsPeer.USER_ID_MOST);
		query4.append(decodedStrings[28]);
		query4.append(UserUserPermissionsPeer.USER_ID_LEAST);
		query4.append(decodedStrings[22]);
		query4.append(decodedStrings[21]);
		query4.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		query4.append(decodedStrings[25]);
		query4.append(USER_ID_MOST);
		query4.append(decodedStrings[21]);
		query4.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		query4.append(decodedStrings[25]);
		query4.append(USER_ID_LEAST);
		query4.append(decodedStrings[24] + USERNAME + "");
		SELECT_ALL_ADMINS_BY_USER_STATEMENT = query4.toString();

		SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = SELECT_STATEMENT + " " + decodedStrings[26] + USERNAME + "";

		// doGetByFlags binds the same flags value to parameters 1 and 2, so the assembled text
		// must hold exactly two placeholders.
		SELECT_ALL_BY_FLAGS_STATEMENT = SELECT_STATEMENT + decodedStrings[3] + decodedStrings[4] + FLAGS
				+ decodedStrings[13] + decodedStrings[22] + "";

		// Updates FLAGS_COL using its own current value, with the flag argument as parameter 1 and
		// the ID halves as parameters 2 and 3; the set and unset versions differ only in the
		// fragments around the second FLAGS_COL.
		StringBuffer query5 = new StringBuffer(decodedStrings[7]);
		query5.append(TABLE_NAME);
		query5.append(decodedStrings[10]);
		query5.append(FLAGS_COL);
		query5.append(decodedStrings[27] + FLAGS_COL + decodedStrings[13]);
		query5.append(decodedStrings[12]);
		query5.append(USER_ID_MOST);
		query5.append(decodedStrings[28]);
		query5.append(USER_ID_LEAST);
		query5.append(decodedStrings[30]);
		SET_USER_FLAGS_STATEMENT = query5.toString();

		StringBuffer query6 = new StringBuffer(decodedStrings[7]);
		query6.append(TABLE_NAME);
		query6.append(decodedStrings[10]);
		query6.append(FLAGS_COL);
		query6.append(decodedStrings[32] + FLAGS_COL + decodedStrings[19]);
		query6.append(decodedStrings[12]);
		query6.append(USER_ID_MOST);
		query6.append(decodedStrings[28]);
		query6.append(USER_ID_LEAST);
		query6.append(decodedStrings[30]);
		UNSET_USER_FLAGS_STATEMENT = query6.toString();

		// The filter query only needs the IDs, because doGetByUsersFilter loads each full row
		// through SELECT_PK_STATEMENT.
		StringBuffer query7 = new StringBuffer(decodedStrings[14]);
		query7.append(USER_ID_MOST).append("").append(USER_ID_LEAST);
		query7.append(decodedStrings[6]).append(TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_STATEMENT = query7.toString();
	}

	/**
	 * Builds the key condition with the most significant ID half first, so callers must bind
	 * parameter 1 to the high bits and parameter 2 to the low bits, as psSetPK and doGetByPKPS do.
	 */
	protected static String initWhereClause()
	{
		StringBuffer buf = new StringBuffer(decodedStrings[15]);
		buf.append(USER_ID_MOST);
		buf.append(decodedStrings[28]);
		buf.append(USER_ID_LEAST);
		buf.append(decodedStrings[40]);
		return buf.toString();
	}

	@Override
	protected BaseObject newObject()
	{
		// The new object starts with a null ID; rs2Obj assigns userID directly from the row.
		return (BaseObject) new User((UUID) null);
	}

	/**
	 * Overriding this method to allow custom logic. Will prepare the
	 * preparedstatement with custom object parameters.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException
	{
		// Parameter order must match INSERT_STATEMENT (four data columns, then the ID pair); a
		// null user ID makes the calls to getMostSignificantBits throw NullPointerException.
		BaseUser theUser = (BaseUser) obj;

		ps.setString(1, theUser.getUsername());
		ps.setString(2, theUser.getEmailAddress());
		ps.setString(3, theUser.getPassword());
		ps.setInt(4, theUser.getFlags());
		ps.setLong(5, theUser.getUserID().getMostSignificantBits());
		ps.setLong(6, theUser.getUserID().getLeastSignificantBits());
	}

	/**
	 * Initialize a From Bean object that represents a single record from SQL.
	 * 
	 * @param rs
	 *            the result set that is used to populate the object fields.
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException
	{
		// Reads by bare column label, not by position, so the column order in SELECT_STATEMENT
		// does not matter here.
		BaseUser theUser = (BaseUser) obj;
		// Writes the field directly instead of going through a setter, building the UUID from the
		// two stored long halves.
		theUser.userID = new UUID(rs.getLong(USER_ID_MOST_COL), rs.getLong(USER_ID_LEAST_COL));
		theUser.setUsername(rs.getString(USERNAME_COL));
		theUser.setEmailAddress(rs.getString(EMAIL_ADDRESS_COL));
		theUser.setPassword(rs.getString(PASSWORD_COL));
		theUser.setFlags(rs.getInt(FLAGS_COL));
		// Marks the loaded object as saved so it matches what is stored.
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException
	{
		BaseUser theUser = (BaseUser) obj;
		// Binds the same two-parameter order as WHERE_CLAUSE: high bits, then low bits.
		ps.setLong(1, theUser.getUserID().getMostSignificantBits());
		ps.setLong(2, theUser.getUserID().getLeastSignificantBits());
	}

	/**
	 * Get Primary Column field names. Used to pass to the SQL statement
	 * preparers
	 */
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME()
	{
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT()
	{
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns()
	{
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY()
	{
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT()
	{
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT()
	{
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME()
	{
		return TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT()
	{
		// The statement is only logged when debug is on; the return value is the same either way.
		if (logger.isDebugEnabled())
		{
			logger.debug(decodedStrings[41] + UPDATE_STATEMENT);
		}
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE()
	{
		return SELECT_PK_WHERE_CLAUSE;
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException
	{
		// An SQLException from binding or executing is wrapped in OMException, and markObjectSaved
		// then never runs, so a failed insert is not flagged as saved.
		BaseUser theUser = (BaseUser) obj;
		try
		{
			obj2Statement(theUser, ps);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[38], e);
		}
		markObjectSaved(obj);
	}

	/**
	 * Opens an embedded connection, delegates, and closes the connection in finally, on success
	 * and on failure. A failure to get the connection becomes OMException with message 0.
	 */
	public static User doGetByPK(UUID id) throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetByPK(id, dbConn);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * Uses the caller's connection and leaves it open, closing only the statement, so several
	 * calls can share one connection.
	 */
	public static User doGetByPK(UUID id, Connection dbConn) throws OMException,
			OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_PK_STATEMENT);
			// execute statement
			return doGetByPKPS(id, stmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[1], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Creates a User carrying the requested ID, then has the shared BaseUser routine fill it;
	 * doGetByUsersFilter calls this once per matching ID with the same statement.
	 */
	private static User doGetByPKPS(UUID id, PreparedStatement ps) throws OMException,
		OMNotFoundException
	{
		User user = new User(id);
		doGetByPKPS(user, ps);
		return user;
	}
	
	/**
	 * Instance variant that fills the given BaseUser instead of creating a new User.
	 */
	protected BaseUser doGetByPK(BaseUser user) throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetByPK(user, dbConn);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	protected BaseUser doGetByPK(BaseUser user, Connection dbConn) throws OMException,
			OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_PK_STATEMENT);
			// execute statement
			return doGetByPKPS(user, stmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[1], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Rebinds both parameters on every call, so one prepared statement can be reused for many IDs
	 * in turn. A null ID is rejected with OMException before any binding.
	 */
	private static BaseUser doGetByPKPS(BaseUser user, PreparedStatement ps)
		throws OMException,
		OMNotFoundException
	{
		if (user.getUserID() == null)
			throw new OMException(decodedStrings[52]);

		if (logger.isDebugEnabled())
		{
			logger.debug(decodedStrings[51] + user.getUserID().toString());
		}
		try
		{
			// Create statement
			ps.setLong(1, user.getUserID().getMostSignificantBits());
			ps.setLong(2, user.getUserID().getLeastSignificantBits());
			// execute statement
			_doSelect(user, ps);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[53], e);
		}
		return user;
	}

	/**
	 * Same connection handling as doGetByPK(UUID).
	 */
	public static User doGetByUsername(String username) throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetByUsername(username, dbConn);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	public static User doGetByUsername(String username, Connection dbConn) throws OMException,
			OMNotFoundException
	{
		PreparedStatement stmt = null;
		// The ID starts as null and is set from the matching row through rs2Obj, because only the
		// username is known beforehand.
		User theUser = new User((UUID) null);
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_USERNAME_STATEMENT);
			stmt.setString(1, username);
			// execute statement
			_doSelect(theUser, stmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[42], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
		return theUser;
	}

	/**
	 * Pages through every user: skipRecords rows are passed over and at most fetchAmt are
	 * returned, both handed to _doMultipleSelect unchanged.
	 */
	public static Records doGetAllOrderByUserName(int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByUserName(dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	public static Records doGetAllOrderByUserName(Connection dbConn, int skipRecords, int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT);
			// execute statement
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[47], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Opens and closes its own connection around the connection-taking overload.
	 */
	public static Records doGetByFlags(int flags, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	public static Records doGetByFlags(int flags, Connection dbConn, int skipRecords, int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_ALL_BY_FLAGS_STATEMENT);
			// getParameterMetaData is called only when debug logging is on, so the extra driver
			// call costs nothing otherwise.
			if (logger.isDebugEnabled())
			{
				logger.debug(decodedStrings[49] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(decodedStrings[34] + stmt.getParameterMetaData().getParameterCount());
			}

			// The same flags value fills both placeholders in SELECT_ALL_BY_FLAGS_STATEMENT.
			stmt.setInt(1, flags);
			stmt.setInt(2, flags);

			// execute statement
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[50], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Opens and closes its own connection around the search.
	 */
	public static Records doSearchByUserName(String username, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doSearchByUserName(username, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	public static Records doSearchByUserName(String username, Connection dbConn, int skipRecords,
			int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SEARCH_BY_USER_NAME_STATEMENT);
			if (logger.isDebugEnabled())
			{
				logger.debug(decodedStrings[36] + SEARCH_BY_USER_NAME_STATEMENT);
				logger.debug(decodedStrings[34] + stmt.getParameterMetaData().getParameterCount());
			}
			// The name is placed between two literals before binding. A null username becomes the
			// text "null" through string concatenation, not an SQL null.
			stmt.setString(1, "" + username + "");
			// execute statement
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[35], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * A null volume throws NullPointerException before any connection is opened.
	 */
	public static Records doGetAllByVolume(Volume volume, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		return doGetAllByVolume(volume.getVolumeID(), skipRecords, fetchAmt);
	}

	public static Records doGetAllByVolume(UUID volumeID, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetAllByVolume(volumeID, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * Parameters 1 and 2 are the volume ID halves, because that pair is the first condition in
	 * SELECT_ALL_BY_VOLUME_STATEMENT. A null volumeID throws NullPointerException here, which is
	 * not caught, but the statement is still closed in finally.
	 */
	public static Records doGetAllByVolume(UUID volumeID, Connection dbConn, int skipRecords,
											int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_ALL_BY_VOLUME_STATEMENT);
			// execute statement
			stmt.setLong(1, volumeID.getMostSignificantBits());
			stmt.setLong(2, volumeID.getLeastSignificantBits());
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[33], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	public static Records doGetAllUsersByAdmin(User admin, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		return doGetAllUsersByAdmin(admin.getUserID(), skipRecords, fetchAmt);
	}

	public static Records doGetAllUsersByAdmin(UUID adminID, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetAllUsersByAdmin(adminID, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * The admin ID halves fill parameters 1 and 2, matching the ADMIN_ID pair that query3 places
	 * first.
	 */
	public static Records doGetAllUsersByAdmin(UUID adminID, Connection dbConn, int skipRecords,
												int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_ALL_USERS_BY_ADMIN_STATEMENT);
			// execute statement
			stmt.setLong(1, adminID.getMostSignificantBits());
			stmt.setLong(2, adminID.getLeastSignificantBits());
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[39], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Gets the ID from the user object, so a null user throws NullPointerException.
	 */
	public static Records doGetAllAdminsByUser(User user, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		return doGetAllAdminsByUser(user.getUserID(), skipRecords, fetchAmt);
	}

	/**
	 * The parameter named adminID is the user whose admins are listed; it is passed on as userID.
	 */
	public static Records doGetAllAdminsByUser(UUID adminID, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetAllAdminsByUser(adminID, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * The user ID halves fill parameters 1 and 2, matching the USER_ID pair that query4 places
	 * first.
	 */
	public static Records doGetAllAdminsByUser(UUID userID, Connection dbConn, int skipRecords,
												int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_ALL_ADMINS_BY_USER_STATEMENT);
			// execute statement
			stmt.setLong(1, userID.getMostSignificantBits());
			stmt.setLong(2, userID.getLeastSignificantBits());
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[39], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	public static Records doGetAllByHost(Host host, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		return doGetAllByHost(host.getHostID(), skipRecords, fetchAmt);
	}

	public static Records doGetAllByHost(UUID hostID, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetAllByHost(hostID, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * The host ID halves fill parameters 1 and 2, matching the order in
	 * SELECT_ALL_BY_HOST_STATEMENT.
	 */
	public static Records doGetAllByHost(UUID hostID, Connection dbConn, int skipRecords,
										int fetchAmt)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			// Create statement
			stmt = prepareSelectStatement(dbConn, SELECT_ALL_BY_HOST_STATEMENT);
			// execute statement
			stmt.setLong(1, hostID.getMostSignificantBits());
			stmt.setLong(2, hostID.getLeastSignificantBits());
			return _doMultipleSelect(new UserPeer(), stmt, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[48], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Runs the update on a new embedded connection; commitAndCloseConnection sits in finally, so
	 * it runs on the failure path too.
	 */
	public static void doSetUserFlags(UUID userID, int flags, boolean set)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			doSetUserFlags(userID, flags, set, dbConn);

		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[2], e);
		}
		finally
		{
			commitAndCloseConnection(dbConn);
		}
	}

	/**
	 * Chooses the set or unset statement, which both take parameters in the same order: flags, ID
	 * high bits, ID low bits.
	 */
	public static void doSetUserFlags(UUID userID, int flags, boolean set, Connection dbConn)
		throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		try
		{
			if (set)
				stmt = prepareStatement(dbConn, SET_USER_FLAGS_STATEMENT);
			else
				stmt = prepareStatement(dbConn, UNSET_USER_FLAGS_STATEMENT);
			stmt.setInt(1, flags);
			stmt.setLong(2, userID.getMostSignificantBits());
			stmt.setLong(3, userID.getLeastSignificantBits());
			// An update count of zero means no row has this ID, which is reported through getOMNFE
			// instead of as a silent no-op.
			if (stmt.executeUpdate() < 1)
				throw getOMNFE();
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[46], e);
		}
		finally
		{
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Unlike the other wrappers, a connection failure here is reported with message 37 rather than
	 * 0.
	 */
	public static Records doGetByUsersFilter(UsersFilter filter, int skipRecords, int fetchAmt)
			throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			return doGetByUsersFilter(filter, dbConn, skipRecords, fetchAmt);
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[37], e);
		}
		finally
		{
			closeConnection(dbConn);
		}
	}

	/**
	 * Builds the SQL at run time from the filter, runs it to get matching ID pairs, and loads each
	 * page entry with a separate primary-key select. The asserts run only when assertions are
	 * enabled, and a null filter string throws NullPointerException at the equals checks.
	 */
	public static Records doGetByUsersFilter(UsersFilter filter, Connection conn, int skipRecords,
			int fetchAmt) throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		Records rs = new Records(10);
		ResultSet rs2 = null;
		assert (skipRecords >= 0);
		assert (fetchAmt > 0);

		String filterString = filter.getFilterString();
		try
		{
			StringBuffer qbuf = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);

			// With an admin filter, the permissions table is added to the source list so its
			// columns can be used in the conditions below.
			if (filter.getUser() != null)
				qbuf.append("").append(UserUserPermissionsPeer.TABLE_NAME);

			// Adds the condition fragment only if there is filter text or an admin; with neither,
			// the query goes straight to the ordering clause.
			if ((!filterString.equals("")) || (filter.getUser() != null))
			{
				qbuf.append(decodedStrings[3]);
				if (!filterString.equals(""))
					qbuf.append(filterString);
				if (filter.getUser() != null)
				{
					User user = filter.getUser();
					// Fragment 44 joins the filter text to the admin conditions only when both are
					// present.
					if (!filterString.equals(""))
						qbuf.append(decodedStrings[44]);
					qbuf.append(UserUserPermissionsPeer.ADMIN_ID_MOST).append(decodedStrings[25]);
					// The admin ID halves are written into the SQL text as long literals, not
					// bound as parameters, so they are not part of the prepared statement's
					// parameter list.
					qbuf.append(user.getUserID().getMostSignificantBits()).append(decodedStrings[21]);
					qbuf.append(UserUserPermissionsPeer.ADMIN_ID_LEAST).append(decodedStrings[25]);
					qbuf.append(user.getUserID().getLeastSignificantBits()).append(decodedStrings[21]);
					qbuf.append(UserUserPermissionsPeer.USER_ID_MOST).append(decodedStrings[25]);
					qbuf.append(USER_ID_MOST).append(decodedStrings[21]);
					qbuf.append(UserUserPermissionsPeer.USER_ID_LEAST).append(decodedStrings[25]);
					qbuf.append(USER_ID_LEAST);
					if (!filterString.equals(""))
						qbuf.append("");
				}
				qbuf.append("");
			}
			qbuf.append(filter.getOrderByString());
			if (logger.isDebugEnabled())
				logger.debug(decodedStrings[45] + qbuf.toString() + "");

			stmt = prepareSelectStatement(conn, qbuf.toString());
			// Prepared once and reused for every ID in the loop, because doGetByPKPS rebinds its
			// parameters on each call.
			stmt2 = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			rs2 = stmt.executeQuery();
			// absolute is 1-based: with skipRecords = 20 the cursor moves to row 21. If fewer rows
			// matched, it returns false and nothing is found. absolute and last both need a result
			// set that is not forward-only.
			if (!rs2.absolute(skipRecords + 1))
				throw getOMNFE();
			// Loop over the matching ids and load each user by primary key.
			do
			{
				// Checked before each load, so at most fetchAmt users are collected. For example,
				// with fetchAmt = 10 and 25 matching rows after the skip, rows 1 to 10 are loaded
				// and the loop stops on row 11.
				if (rs.size() == fetchAmt)
					break;
				UUID userID = new UUID(rs2.getLong(USER_ID_MOST_COL), rs2.getLong(USER_ID_LEAST_COL));
				try
				{
					// A user whose row is gone by the time of this select is skipped, so a page
					// can hold fewer than fetchAmt entries even when more IDs matched.
					User user = doGetByPKPS(userID, stmt2);
					rs.add(user);
				}
				catch (OMNotFoundException nfe)
				{}
			} while (rs2.next());
			
			// Every ID either was past the end or failed to load, so the call reports not found
			// rather than returning an empty set.
			if(rs.size() == 0)
				throw getOMNFE();
			
			// The row number of the last row is the count of all matching IDs, including skipped
			// and unloaded ones. With 25 matches the total is 25, whatever the page size.
			rs2.last();
			rs.setTotalRecordsAvailable(rs2.getRow());
			return rs;
		}
		catch (SQLException e)
		{
			throw new OMException(decodedStrings[43], e);
		}
		finally
		{
			// Closes the result set before its statement and also closes the reused primary-key
			// statement; the caller's connection stays open.
			closeResultSet(rs2);
			closePreparedStmt(stmt);
			closePreparedStmt(stmt2);
		}
	}

	/**
	 * Table of 54 strings filled by the static block below; setup, the error messages and the
	 * debug messages use it by fixed index, so entries must keep their positions.
	 */
	private static final String[] decodedStrings;
	static
	{
		// The state machine writes each slot exactly once in index order: the default branch fills
		// slot 0, case k fills slot k + 1, and case 52 fills slot 53 and ends the loop.
		final String[] array = new String[54];
		String[] array2 = array;
		int n = 0;
		String currentText = "";
		// Starting at -1 sends the first pass to the default branch, which handles slot 0.
		int nextState = -1;
		decodeLoop: while (true)
		{
			final String fixString = currentText;
			// Each literal passes through stringToChars and then xorCharsToString before it is
			// stored.
			final String value = xorCharsToString(stringToChars(fixString));
			switch (nextState)
			{
				case 0:
				{
					array2[n] = value;
					array2 = array;
					n = 2;
					currentText = "";
					nextState = 1;
					continue;
				}
				case 1:
				{
					array2[n] = value;
					array2 = array;
					n = 3;
					currentText = "";
					nextState = 2;
					continue;
				}
				case 2:
				{
					array2[n] = value;
					array2 = array;
					n = 4;
					currentText = "";
					nextState = 3;
					continue;
				}
				case 3:
				{
					array2[n] = value;
					array2 = array;
					n = 5;
					currentText = "";
					nextState = 4;
					continue;
				}
				case 4:
				{
					array2[n] = value;
					array2 = array;
					n = 6;
					currentText = "";
					nextState = 5;
					continue;
				}
				case 5:
				{
					array2[n] = value;
					array2 = array;
					n = 7;
					currentText = "";
					nextState = 6;
					continue;
				}
				case 6:
				{
					array2[n] = value;
					array2 = array;
					n = 8;
					currentText = "";
					nextState = 7;
					continue;
				}
				case 7:
				{
					array2[n] = value;
					array2 = array;
					n = 9;
					currentText = "";
					nextState = 8;
					continue;
				}
				case 8:
				{
					array2[n] = value;
					array2 = array;
					n = 10;
					currentText = "";
					nextState = 9;
					continue;
				}
				case 9:
				{
					array2[n] = value;
					array2 = array;
					n = 11;
					currentText = "";
					nextState = 10;
					continue;
				}
				case 10:
				{
					array2[n] = value;
					array2 = array;
					n = 12;
					currentText = "";
					nextState = 11;
					continue;
				}
				case 11:
				{
					array2[n] = value;
					array2 = array;
					n = 13;
					currentText = "";
					nextState = 12;
					continue;
				}
				case 12:
				{
					array2[n] = value;
					array2 = array;
					n = 14;
					currentText = "";
					nextState = 13;
					continue;
				}
				case 13:
				{
					array2[n] = value;
					array2 = array;
					n = 15;
					currentText = "";
					nextState = 14;
					continue;
				}
				case 14:
				{
					array2[n] = value;
					array2 = array;
					n = 16;
					currentText = "";
					nextState = 15;
					continue;
				}
				case 15:
				{
					array2[n] = value;
					array2 = array;
					n = 17;
					currentText = "";
					nextState = 16;
					continue;
				}
				case 16:
				{
					array2[n] = value;
					array2 = array;
					n = 18;
					currentText = "";
					nextState = 17;
					continue;
				}
				case 17:
				{
					array2[n] = value;
					array2 = array;
					n = 19;
					currentText = "";
					nextState = 18;
					continue;
				}
				case 18:
				{
					array2[n] = value;
					array2 = array;
					n = 20;
					currentText = "";
					nextState = 19;
					continue;
				}
				case 19:
				{
					array2[n] = value;
					array2 = array;
					n = 21;
					currentText = "";
					nextState = 20;
					continue;
				}
				case 20:
				{
					array2[n] = value;
					array2 = array;
					n = 22;
					currentText = "";
					nextState = 21;
					continue;
				}
				case 21:
				{
					array2[n] = value;
					array2 = array;
					n = 23;
					currentText = "";
					nextState = 22;
					continue;
				}
				case 22:
				{
					array2[n] = value;
					array2 = array;
					n = 24;
					currentText = "";
					nextState = 23;
					continue;
				}
				case 23:
				{
					array2[n] = value;
					array2 = array;
					n = 25;
					currentText = "";
					nextState = 24;
					continue;
				}
				case 24:
				{
					array2[n] = value;
					array2 = array;
					n = 26;
					currentText = "";
					nextState = 25;
					continue;
				}
				case 25:
				{
					array2[n] = value;
					array2 = array;
					n = 27;
					currentText = "";
					nextState = 26;
					continue;
				}
				case 26:
				{
					array2[n] = value;
					array2 = array;
					n = 28;
					currentText = "";
					nextState = 27;
					continue;
				}
				case 27:
				{
					array2[n] = value;
					array2 = array;
					n = 29;
					currentText = "";
					nextState = 28;
					continue;
				}
				case 28:
				{
					array2[n] = value;
					array2 = array;
					n = 30;
					currentText = "";
					nextState = 29;
					continue;
				}
				case 29:
				{
					array2[n] = value;
					array2 = array;
					n = 31;
					currentText = "";
					nextState = 30;
					continue;
				}
				case 30:
				{
					array2[n] = value;
					array2 = array;
					n = 32;
					currentText = "";
					nextState = 31;
					continue;
				}
				case 31:
				{
					array2[n] = value;
					array2 = array;
					n = 33;
					currentText = "";
					nextState = 32;
					continue;
				}
				case 32:
				{
					array2[n] = value;
					array2 = array;
					n = 34;
					currentText = "";
					nextState = 33;
					continue;
				}
				case 33:
				{
					array2[n] = value;
					array2 = array;
					n = 35;
					currentText = "";
					nextState = 34;
					continue;
				}
				case 34:
				{
					array2[n] = value;
					array2 = array;
					n = 36;
					currentText = "";
					nextState = 35;
					continue;
				}
				case 35:
				{
					array2[n] = value;
					array2 = array;
					n = 37;
					currentText = "";
					nextState = 36;
					continue;
				}
				case 36:
				{
					array2[n] = value;
					array2 = array;
					n = 38;
					currentText = "";
					nextState = 37;
					continue;
				}
				case 37:
				{
					array2[n] = value;
					array2 = array;
					n = 39;
					currentText = "";
					nextState = 38;
					continue;
				}
				case 38:
				{
					array2[n] = value;
					array2 = array;
					n = 40;
					currentText = "";
					nextState = 39;
					continue;
				}
				case 39:
				{
					array2[n] = value;
					array2 = array;
					n = 41;
					currentText = "";
					nextState = 40;
					continue;
				}
				case 40:
				{
					array2[n] = value;
					array2 = array;
					n = 42;
					currentText = "";
					nextState = 41;
					continue;
				}
				case 41:
				{
					array2[n] = value;
					array2 = array;
					n = 43;
					currentText = "";
					nextState = 42;
					continue;
				}
				case 42:
				{
					array2[n] = value;
					array2 = array;
					n = 44;
					currentText = "";
					nextState = 43;
					continue;
				}
				case 43:
				{
					array2[n] = value;
					array2 = array;
					n = 45;
					currentText = "";
					nextState = 44;
					continue;
				}
				case 44:
				{
					array2[n] = value;
					array2 = array;
					n = 46;
					currentText = "";
					nextState = 45;
					continue;
				}
				case 45:
				{
					array2[n] = value;
					array2 = array;
					n = 47;
					currentText = "";
					nextState = 46;
					continue;
				}
				case 46:
				{
					array2[n] = value;
					array2 = array;
					n = 48;
					currentText = "";
					nextState = 47;
					continue;
				}
				case 47:
				{
					array2[n] = value;
					array2 = array;
					n = 49;
					currentText = "";
					nextState = 48;
					continue;
				}
				case 48:
				{
					array2[n] = value;
					array2 = array;
					n = 50;
					currentText = "";
					nextState = 49;
					continue;
				}
				case 49:
				{
					array2[n] = value;
					array2 = array;
					n = 51;
					currentText = "";
					nextState = 50;
					continue;
				}
				case 50:
				{
					array2[n] = value;
					array2 = array;
					n = 52;
					currentText = "";
					nextState = 51;
					continue;
				}
				case 51:
				{
					array2[n] = value;
					array2 = array;
					n = 53;
					currentText = "";
					nextState = 52;
					continue;
				}
				case 52:
				{
					array2[n] = value;
					break decodeLoop;
				}
				default:
				{
					array2[n] = value;
					array2 = array;
					n = 1;
					currentText = "";
					nextState = 0;
					continue;
				}
			}
		}
		decodedStrings = array;
		// The logger is created before the column loop and setup, so any code that runs from here
		// on can log.
		UserPeer.logger = Logger.getLogger(UserPeer.class.getName());
		String currentText2 = "";
		int nextState2 = -1;
		// Same state-machine pattern: the default branch sets TABLE_NAME, then states 0 to 5 set
		// the six bare column names in order, and state 5 exits.
		columnLoop: while (true)
		{
			final String fixString2 = currentText2;
			final String value2 = xorCharsToString(stringToChars(fixString2));
			switch (nextState2)
			{
				case 0:
				{
					UserPeer.USER_ID_MOST_COL = value2;
					currentText2 = "";
					nextState2 = 1;
					continue;
				}
				case 1:
				{
					UserPeer.USER_ID_LEAST_COL = value2;
					currentText2 = "";
					nextState2 = 2;
					continue;
				}
				case 2:
				{
					UserPeer.USERNAME_COL = value2;
					currentText2 = "";
					nextState2 = 3;
					continue;
				}
				case 3:
				{
					UserPeer.EMAIL_ADDRESS_COL = value2;
					currentText2 = "";
					nextState2 = 4;
					continue;
				}
				case 4:
				{
					UserPeer.PASSWORD_COL = value2;
					currentText2 = "";
					nextState2 = 5;
					continue;
				}
				case 5:
				{
					UserPeer.FLAGS_COL = value2;
					break columnLoop;
				}
				default:
				{
					UserPeer.TABLE_NAME = value2;
					currentText2 = "";
					nextState2 = 0;
					continue;
				}
			}
		}
		// The qualified names need TABLE_NAME and all six *_COL values, so they must come after
		// the column loop.
		UserPeer.USER_ID_MOST = UserPeer.TABLE_NAME + "" + UserPeer.USER_ID_MOST_COL;
		UserPeer.USER_ID_LEAST = UserPeer.TABLE_NAME + "" + UserPeer.USER_ID_LEAST_COL;
		UserPeer.USERNAME = UserPeer.TABLE_NAME + "" + UserPeer.USERNAME_COL;
		UserPeer.EMAIL_ADDRESS = UserPeer.TABLE_NAME + "" + UserPeer.EMAIL_ADDRESS_COL;
		UserPeer.PASSWORD = UserPeer.TABLE_NAME + "" + UserPeer.PASSWORD_COL;
		UserPeer.FLAGS = UserPeer.TABLE_NAME + "" + UserPeer.FLAGS_COL;
		UserPeer.numColumns = 4;
		// These fields have no initializers, so the nulls here only reset them; setup assigns each
		// one before the block ends.
		UserPeer.COLUMNS = null;
		UserPeer.WHERE_CLAUSE = null;
		UserPeer.SELECT_PK_WHERE_CLAUSE = null;
		UserPeer.INSERT_STATEMENT = null;
		UserPeer.UPDATE_STATEMENT = null;
		UserPeer.DELETE_STATEMENT = null;
		UserPeer.SELECT_STATEMENT = null;
		UserPeer.SELECT_PK_STATEMENT = null;
		UserPeer.SELECT_ALL_BY_VOLUME_STATEMENT = null;
		UserPeer.SELECT_ALL_BY_HOST_STATEMENT = null;
		UserPeer.SELECT_ALL_USERS_BY_ADMIN_STATEMENT = null;
		UserPeer.SELECT_ALL_ADMINS_BY_USER_STATEMENT = null;
		UserPeer.SELECT_ALL_BY_FLAGS_STATEMENT = null;
		int nextState3;
		StringBuilder query = new StringBuilder();
		String currentText3 = "";
		nextState3 = -1;
		// Builds the two username statements from five literals: the default branch and state 0
		// produce the table and column part of SELECT_USERNAME_STATEMENT, and state 1 completes
		// it. States 2 to 4 build SEARCH_BY_USER_NAME_STATEMENT the same way in a fresh builder.
		queryLoop: while (true)
		{
			String fixString3 = currentText3;
			String query2 = xorCharsToString(stringToChars(fixString3));
			switch (nextState3)
			{
				case 0:
				{
					query = query.append(query2).append(UserPeer.USERNAME);
					currentText3 = "";
					nextState3 = 1;
					continue;
				}
				case 1:
				{
					UserPeer.SELECT_USERNAME_STATEMENT = query.append(query2).toString();
					// A new builder keeps the search statement from starting with the previous
					// statement's text.
					query = new StringBuilder();
					currentText3 = "";
					nextState3 = 2;
					continue;
				}
				case 2:
				{
					query = query.append(query2).append(UserPeer.TABLE_NAME);
					currentText3 = "";
					nextState3 = 3;
					continue;
				}
				case 3:
				{
					query = query.append(query2).append(UserPeer.USERNAME);
					currentText3 = "";
					nextState3 = 4;
					continue;
				}
				case 4:
				{
					UserPeer.SEARCH_BY_USER_NAME_STATEMENT = query.append(query2).toString();
					UserPeer.SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = null;
					UserPeer.SET_USER_FLAGS_STATEMENT = null;
					UserPeer.UNSET_USER_FLAGS_STATEMENT = null;
					UserPeer.OPTIMIZED_FILTER_SELECT_STATEMENT = null;
					// Called last, once every piece it reads has been set; the nulls just above
					// are then replaced by setup.
					setup();
					break queryLoop;
				}
				default:
				{
					query = query.append(query2).append(UserPeer.TABLE_NAME);
					currentText3 = "";
					nextState3 = 0;
					continue;
				}
			}
		}
	}

	// Flips the first character of a one-character string with 0x3a.
	private static char[] stringToChars(String text)
	{
		char[] chars = text.toCharArray();
		char[] current = chars;
		int length;
		char[] result;
		do
		{
			length = current.length;
			result = chars;
			// Arrays of any length other than one come back unchanged; only a one-character array
			// falls through to the flip below.
			if (length != 1)
			{
				return result;
			}
			chars = result;
			current = result;
		} while (length == 0);
		result = chars;
		// A single character is flipped here and then again with key 117 at index 0 in
		// xorCharsToString, so its overall change is XOR with 0x3a ^ 0x75 = 0x4f.
		current[0] ^= 0x3a;
		return result;
	}

	// XORs each character with a repeating five-value key and interns the result.
	private static String xorCharsToString(char[] chars)
	{
		int length = chars.length;
		// An empty array returns early, so the loops below always see at least one character.
		if (length == 0) return "";
		int index = 0;
		int end = length;
		char[] source = chars;
		int done;
		// When the length is greater than one, done starts at 1, so the end check runs before the
		// first character. For length 1 the first character is processed at once, and the next
		// outer pass finds end <= index and returns.
		if (length <= 1)
		{
			done = 0;
		}
		else
		{
			done = 1;
		}
		while (true)
		{
			if (done != 0)
			{
				if (end <= index)
				{
					// Returns once index reaches the length, after every position has been XORed
					// exactly once.
					return new String(source).intern();
				}
				done = 0;
				continue;
			}
			char[] target = source;
			int position = index;
			while (true)
			{
				char c = target[position];
				int key;
				// The key depends on the position: for example, position 6 gives 6 % 5 = 1 and key
				// 70, and position 10 gives 0 and key 117.
				switch (index % 5)
				{
					case 0:
						key = 117;
						break;
					case 1:
						key = 70;
						break;
					case 2:
						key = 53;
						break;
					case 3:
						key = 34;
						break;
					default:
						key = 58;
						break;
				}
				// The XOR is applied in place, so the char array passed in is changed as well as
				// used for the result.
				target[position] = (char) (c ^ key);
				index++;
				// end is never zero here, so control leaves the inner loop after each character
				// and the outer loop checks whether the end has been reached.
				if (end != 0)
				{
					done = 1;
					break;
				}
				target = source;
				position = end;
			}
		}
	}
}
