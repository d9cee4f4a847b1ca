/*
 * Maps links between users and volumes to database rows, storing each user and each volume UUID as
 * two long columns holding its most and least significant bits. The static initializer decodes a
 * table of string fragments, builds table-qualified column names, and then calls setup, which
 * joins those pieces into the SQL used by every query here. Each lookup or delete comes in layers:
 * an overload taking a User or Volume unwraps its UUID, one without a Connection opens an embedded
 * connection and releases it, and one taking a Connection binds the UUID halves and runs the
 * statement. The overridden hooks give the Peer base class this table's SQL text, parameter
 * binding and row mapping.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserVolumePermissionsPeer extends Peer {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only for debug logging in the primary-key lookups.
	 */
	private static Logger logger;
	/**
	 * Besides naming the table in SQL, this is the prefix for the four qualified column names
	 * below.
	 */
	protected static String TABLE_NAME;
	protected static String USER_ID_MOST_COL;
	/**
	 * The *_COL names are bare column names, read from result sets in rs2Obj, while USER_ID_MOST
	 * and the three after it are table-qualified forms used inside SQL text.
	 */
	protected static String USER_ID_LEAST_COL;
	protected static String VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST_COL;
	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String VOLUME_ID_MOST;
	protected static String VOLUME_ID_LEAST;
	/**
	 * Sizes COLUMNS in setup; the static initializer sets it to 0 before setup runs.
	 */
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT;
	protected static String SELECT_ALL_BY_VOLUME_ID_STATEMENT;
	protected static String SELECT_BY_USER_VOLUME_STATEMENT;
	protected static String DELETE_ALL_BY_USER_ID_STATEMENT;
	protected static String DELETE_ALL_BY_VOLUME_ID_STATEMENT;
	/**
	 * Fragment table of 28 entries, filled once in the static initializer; setup and the error
	 * messages pick entries by index.
	 */
	private static final String[] strings;

	/**
	 * Builds every SQL string from the fragment table and the qualified names, so it must run only
	 * after the static initializer has set strings, TABLE_NAME and the column names. Each lookup
	 * and delete statement places the most-significant-bits column before the least one, which
	 * fixes parameter 1 as most bits and parameter 2 as least bits in every caller.
	 */
	protected static void setup() {
		PreparedStatement ps = null;
		UserVolumePermissionsPeer peer = new UserVolumePermissionsPeer();
		COLUMNS = new String[numColumns];
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		// Serves as the shared prefix of both select-all statements built below.
		SELECT_STATEMENT = strings[10] + TABLE_NAME + "";
		// Lists the four qualified columns in the order user most, user least, volume most, volume
		// least, matching parameter indexes 1 to 4 in obj2Statement.
		INSERT_STATEMENT = strings[14] + TABLE_NAME + strings[9] + USER_ID_MOST
				+ strings[13] + USER_ID_LEAST + strings[13] + VOLUME_ID_MOST + strings[13]
				+ VOLUME_ID_LEAST + strings[18];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// Filters on the two user columns, bound by doGetByUser as parameter 1 (most bits) and 2
		// (least bits).
		StringBuffer select_all_by_user_id_sql = new StringBuffer(SELECT_STATEMENT);
		select_all_by_user_id_sql.append(strings[16]);
		select_all_by_user_id_sql.append(strings[9]);
		select_all_by_user_id_sql.append(USER_ID_MOST);
		select_all_by_user_id_sql.append(strings[11]);
		select_all_by_user_id_sql.append(strings[15]);
		select_all_by_user_id_sql.append(USER_ID_LEAST);
		select_all_by_user_id_sql.append(strings[11]);
		select_all_by_user_id_sql.append(strings[17]);
		SELECT_ALL_BY_USER_ID_STATEMENT = select_all_by_user_id_sql.toString();
		// Same layout as the user query but on the two volume columns, as bound by doGetByVolume.
		StringBuffer select_all_by_volume_id_sql = new StringBuffer(SELECT_STATEMENT);
		select_all_by_volume_id_sql.append(strings[16]);
		select_all_by_volume_id_sql.append(strings[9]);
		select_all_by_volume_id_sql.append(VOLUME_ID_MOST);
		select_all_by_volume_id_sql.append(strings[11]);
		select_all_by_volume_id_sql.append(strings[15]);
		select_all_by_volume_id_sql.append(VOLUME_ID_LEAST);
		select_all_by_volume_id_sql.append(strings[11]);
		select_all_by_volume_id_sql.append(strings[17]);
		SELECT_ALL_BY_VOLUME_ID_STATEMENT = select_all_by_volume_id_sql.toString();
		// Starts from a delete fragment rather than SELECT_STATEMENT, then appends the same user
		// filter as the select above.
		StringBuffer delete_all_by_user_id_sql = new StringBuffer(strings[12]);
		delete_all_by_user_id_sql.append(TABLE_NAME);
		delete_all_by_user_id_sql.append(strings[16]);
		delete_all_by_user_id_sql.append(strings[9]);
		delete_all_by_user_id_sql.append(USER_ID_MOST);
		delete_all_by_user_id_sql.append(strings[11]);
		delete_all_by_user_id_sql.append(strings[15]);
		delete_all_by_user_id_sql.append(USER_ID_LEAST);
		delete_all_by_user_id_sql.append(strings[11]);
		delete_all_by_user_id_sql.append(strings[17]);
		DELETE_ALL_BY_USER_ID_STATEMENT = delete_all_by_user_id_sql.toString();
		// Volume counterpart of the user delete, bound by doDeleteAllByVolume.
		StringBuffer delete_all_by_volume_id_sql = new StringBuffer(strings[12]);
		delete_all_by_volume_id_sql.append(TABLE_NAME);
		delete_all_by_volume_id_sql.append(strings[16]);
		delete_all_by_volume_id_sql.append(strings[9]);
		delete_all_by_volume_id_sql.append(VOLUME_ID_MOST);
		delete_all_by_volume_id_sql.append(strings[11]);
		delete_all_by_volume_id_sql.append(strings[15]);
		delete_all_by_volume_id_sql.append(VOLUME_ID_LEAST);
		delete_all_by_volume_id_sql.append(strings[11]);
		delete_all_by_volume_id_sql.append(strings[17]);
		DELETE_ALL_BY_VOLUME_ID_STATEMENT = delete_all_by_volume_id_sql.toString();
	}

	/**
	 * Lists all four key columns in the same order psSetPK binds them; it differs from
	 * initWhereClause only in the closing fragment (index 11 instead of 8).
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer select_pk_where_clause = new StringBuffer(strings[7]);
		select_pk_where_clause.append(USER_ID_MOST);
		select_pk_where_clause.append(strings[6]);
		select_pk_where_clause.append(USER_ID_LEAST);
		select_pk_where_clause.append(strings[6]);
		select_pk_where_clause.append(VOLUME_ID_MOST);
		select_pk_where_clause.append(strings[6]);
		select_pk_where_clause.append(VOLUME_ID_LEAST);
		select_pk_where_clause.append(strings[11]);
		select_pk_where_clause.append("");
		return select_pk_where_clause.toString();
	}

	/**
	 * Same four-column key order as the primary-key clause, closed with fragment 8.
	 */
	protected static String initWhereClause() {
		StringBuffer where_clause = new StringBuffer(strings[7]);
		where_clause.append(USER_ID_MOST);
		where_clause.append(strings[6]);
		where_clause.append(USER_ID_LEAST);
		where_clause.append(strings[6]);
		where_clause.append(VOLUME_ID_MOST);
		where_clause.append(strings[6]);
		where_clause.append(VOLUME_ID_LEAST);
		where_clause.append(strings[8]);
		return where_clause.toString();
	}

	@Override
	protected BaseObject newObject() {
		// Both parts start as null; rs2Obj fills in the user and volume after a row is read.
		return new UserVolumePermissions(null, null);
	}

	public static Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException {
		// Dereferences volume immediately, so a null volume ends in a NullPointerException before
		// any database work.
		return doGetByVolume(volume.getVolumeID(), offset, limit);
	}

	/**
	 * Opens an embedded connection, delegates, and closes it in finally; a failure to obtain the
	 * connection is wrapped in an OMException. No commit is made because the query only reads.
	 */
	public static Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException,
			OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByVolume(volumeID, connection, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[2], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Uses the caller's connection and leaves it open; only the prepared statement is closed here.
	 * Offset and limit are passed through unchanged to _doMultipleSelect.
	 */
	public static Records doGetByVolume(UUID volumeID, Connection connection, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_BY_VOLUME_ID_STATEMENT);
			ps.setLong(1, volumeID.getMostSignificantBits());
			ps.setLong(2, volumeID.getLeastSignificantBits());
			return _doMultipleSelect(new UserVolumePermissionsPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[27], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Dereferences user immediately, so a null user ends in a NullPointerException.
	 */
	public static Records doGetByUser(User user, int offset, int limit) throws OMException, OMNotFoundException {
		return doGetByUser(user.getUserID(), offset, limit);
	}

	/**
	 * Same connection handling as the volume variant: open, delegate, close, with no commit.
	 */
	public static Records doGetByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByUser(userID, connection, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[2], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Binds the user UUID as two longs, most bits first, and closes only the statement; the
	 * connection stays with the caller.
	 */
	public static Records doGetByUser(UUID userID, Connection connection, int offset, int limit) throws OMException,
			OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			ps = prepareSelectStatement(connection, SELECT_ALL_BY_USER_ID_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			return _doMultipleSelect(new UserVolumePermissionsPeer(), ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[19], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * The user and volume pair together forms the primary key, so this is a key lookup.
	 */
	public static UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException,
			OMNotFoundException {
		return doGetByPK(user.getUserID(), volume.getVolumeID());
	}

	public static UserVolumePermissions doGetByPK(UUID userID, UUID volumeID) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK(userID, volumeID, connection);
		} catch (SQLException e) {
			throw new OMException(strings[2], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Logs the key query at debug level before preparing it, then closes the statement in finally
	 * whether or not the lookup succeeds.
	 */
	public static UserVolumePermissions doGetByPK(UUID userID, UUID volumeID, Connection connection) throws OMException,
			OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet results = null;
		try {
			if (logger.isDebugEnabled())
				logger.debug(strings[1] + SELECT_PK_STATEMENT);
			ps = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			return doGetByPKPS(userID, volumeID, ps);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Builds a key-only object from the two UUIDs, lets its peer bind the four key parameters
	 * through psSetPK, and has _doSelect fill the object from the matching row. An
	 * OMNotFoundException passes through as declared, while an SQLException becomes an
	 * OMException.
	 */
	private static UserVolumePermissions doGetByPKPS(UUID userID, UUID volumeID, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		UserVolumePermissions object = new UserVolumePermissions(new User(userID), new Volume(volumeID));
		if (logger.isDebugEnabled())
			logger.debug(strings[5] + userID.toString() + strings[4] + volumeID.toString() + "");
		try {
			object.getPeer().psSetPK(object, ps);
			_doSelect(object, ps);
			return object;
		} catch (SQLException e) {
			throw new OMException(strings[3], e);
		}
	}

	/**
	 * commitAndCloseConnection runs in finally, so it is reached whether the delete succeeded or
	 * threw.
	 */
	public static int doDeleteAllByVolume(UUID volume_id) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doDeleteAllByVolume(volume_id, connection);
		} catch (SQLException e) {
			throw new OMException(strings[26], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Returns the row count from executeUpdate, which is 0 when the volume has no permission rows.
	 * Committing is left to whoever owns the connection.
	 */
	public static int doDeleteAllByVolume(UUID volume_id, Connection connection) throws OMException {
		PreparedStatement ps = null;
		ResultSet results = null;
		int rows_affected = 0;
		try {
			ps = prepareSelectStatement(connection, DELETE_ALL_BY_VOLUME_ID_STATEMENT);
			ps.setLong(1, volume_id.getMostSignificantBits());
			ps.setLong(2, volume_id.getLeastSignificantBits());
			rows_affected = ps.executeUpdate();
			return rows_affected;
		} catch (SQLException e) {
			throw new OMException(strings[20], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Same commit-in-finally handling as doDeleteAllByVolume.
	 */
	public static int doDeleteAllByUser(UUID user_id) throws OMException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser(user_id, connection);
		} catch (SQLException e) {
			throw new OMException(strings[24], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Returns the number of rows deleted for the user; committing is left to whoever owns the
	 * connection.
	 */
	public static int doDeleteAllByUser(UUID user_id, Connection connection) throws OMException {
		PreparedStatement ps = null;
		ResultSet results = null;
		int rows_affected = 0;
		try {
			ps = prepareSelectStatement(connection, DELETE_ALL_BY_USER_ID_STATEMENT);
			ps.setLong(1, user_id.getMostSignificantBits());
			ps.setLong(2, user_id.getLeastSignificantBits());
			rows_affected = ps.executeUpdate();
			return rows_affected;
		} catch (SQLException e) {
			throw new OMException(strings[25], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Requires both user and volume to be set, since each UUID is read through them; the four
	 * longs fill parameters 1 to 4 in the INSERT column order.
	 */
	@Override
	protected void obj2Statement(BaseObject object, PreparedStatement ps) throws SQLException {
		BaseUserVolumePermissions userVolumePermissions = (BaseUserVolumePermissions) object;
		ps.setLong(1, userVolumePermissions.getUser().getUserID().getMostSignificantBits());
		ps.setLong(2, userVolumePermissions.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(3, userVolumePermissions.getVolume().getVolumeID().getMostSignificantBits());
		ps.setLong(4, userVolumePermissions.getVolume().getVolumeID().getLeastSignificantBits());
	}

	/**
	 * Reads the four key columns by bare name, rebuilds the two UUIDs, and loads the full User and
	 * Volume through their own peers, so each mapped row costs two further lookups. A user or
	 * volume that is no longer found is reported as an OMException.
	 */
	@Override
	protected void rs2Obj(BaseObject object, ResultSet results) throws OMException, SQLException {
		BaseUserVolumePermissions userVolumePermissions = (BaseUserVolumePermissions) object;
		User user = new User(new UUID());
		Volume volume = new Volume(new UUID());
		long user_id_most = results.getLong(USER_ID_MOST_COL);
		long user_id_least = results.getLong(USER_ID_LEAST_COL);
		UUID user_id = new UUID(user_id_most, user_id_least);
		try {
			user = UserPeer.doGetByPK(user_id);
		} catch (OMNotFoundException e) {
			throw new OMException(strings[22], e);
		}
		userVolumePermissions.setUser(user);
		long volume_id_most = results.getLong(VOLUME_ID_MOST_COL);
		long volume_id_least = results.getLong(VOLUME_ID_LEAST_COL);
		UUID volume_id = new UUID(volume_id_most, volume_id_least);
		try {
			volume = VolumePeer.doGetByPK(volume_id);
		} catch (OMNotFoundException e) {
			throw new OMException(strings[23], e);
		}
		userVolumePermissions.setVolume(volume);
		// Runs only after both lookups succeed, so a half-filled object is never marked saved.
		markObjectSaved(object);
	}

	/**
	 * Binds the same four values as obj2Statement, in the order SELECT_PK_WHERE_CLAUSE lists the
	 * key columns.
	 */
	@Override
	protected void psSetPK(BaseObject object, PreparedStatement ps) throws SQLException {
		BaseUserVolumePermissions userVolumePermissions = (BaseUserVolumePermissions) object;
		ps.setLong(1, userVolumePermissions.getUser().getUserID().getMostSignificantBits());
		ps.setLong(2, userVolumePermissions.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(3, userVolumePermissions.getVolume().getVolumeID().getMostSignificantBits());
		ps.setLong(4, userVolumePermissions.getVolume().getVolumeID().getLeastSignificantBits());
	}

	/**
	 * These getters hand this class's static SQL and metadata to the Peer base class;
	 * DATABASE_NAME and PRIMARYKEY are not declared here, so they are inherited.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	/**
	 * Binds and executes the insert; markObjectSaved is reached only when no SQLException was
	 * thrown, because the catch rethrows.
	 */
	@Override
	protected void _doInsertPS(BaseObject object, PreparedStatement ps) throws OMException {
		BaseUserVolumePermissions userVolumePermissions = (BaseUserVolumePermissions) object;
		try {
			obj2Statement(userVolumePermissions, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[21], e);
		}
		markObjectSaved(object);
	}

	// First step of decoding a scrambled string constant: single-character strings get their char flipped.
	private static char[] unscramble(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			// Any length other than one, including zero, returns the array untouched; the loop
			// never runs a second pass, since it either returns or falls through the first time.
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 5;
		return chars;
	}

	// Second step of decoding: XOR every character with a repeating five-value key.
	private static String decode(char[] chars) {
		// The early return is needed because the do-while below would otherwise index chars[0] on
		// an empty array.
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int key;
			// The key cycles by position modulo 5: positions 0, 5, 10 use 4; positions 1, 6 use
			// 115; and so on up to position 4 using 5.
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 115;
					break;
				case 2:
					key = 16;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning returns the canonical instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	static {
		// The order matters: strings and the names must exist before setup reads them, so setup is
		// called last.
		String[] decoded = new String[28];
		decoded[0] = decode(unscramble(""));
		decoded[1] = decode(unscramble(""));
		decoded[2] = decode(unscramble(""));
		decoded[3] = decode(unscramble(""));
		decoded[4] = decode(unscramble(""));
		decoded[5] = decode(unscramble(""));
		decoded[6] = decode(unscramble(""));
		decoded[7] = decode(unscramble(""));
		decoded[8] = decode(unscramble(""));
		decoded[9] = decode(unscramble(""));
		decoded[10] = decode(unscramble(""));
		decoded[11] = decode(unscramble(""));
		decoded[12] = decode(unscramble(""));
		decoded[13] = decode(unscramble(""));
		decoded[14] = decode(unscramble(""));
		decoded[15] = decode(unscramble(""));
		decoded[16] = decode(unscramble(""));
		decoded[17] = decode(unscramble(""));
		decoded[18] = decode(unscramble(""));
		decoded[19] = decode(unscramble(""));
		decoded[20] = decode(unscramble(""));
		decoded[21] = decode(unscramble(""));
		decoded[22] = decode(unscramble(""));
		decoded[23] = decode(unscramble(""));
		decoded[24] = decode(unscramble(""));
		decoded[25] = decode(unscramble(""));
		decoded[26] = decode(unscramble(""));
		decoded[27] = decode(unscramble(""));
		strings = decoded;
		logger = Logger.getLogger(UserVolumePermissionsPeer.class.getName());
		TABLE_NAME = decode(unscramble(""));
		USER_ID_MOST_COL = decode(unscramble(""));
		USER_ID_LEAST_COL = decode(unscramble(""));
		VOLUME_ID_MOST_COL = decode(unscramble(""));
		VOLUME_ID_LEAST_COL = decode(unscramble(""));
		// Each qualified name is TABLE_NAME joined to the bare column name with an empty
		// separator.
		USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
		VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
		VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
		// The SQL fields are cleared here and then filled by setup below; with numColumns at 0,
		// COLUMNS becomes a zero-length array.
		numColumns = 0;
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_USER_ID_STATEMENT = null;
		SELECT_ALL_BY_VOLUME_ID_STATEMENT = null;
		SELECT_BY_USER_VOLUME_STATEMENT = null;
		DELETE_ALL_BY_USER_ID_STATEMENT = null;
		DELETE_ALL_BY_VOLUME_ID_STATEMENT = null;
		setup();
	}
}
