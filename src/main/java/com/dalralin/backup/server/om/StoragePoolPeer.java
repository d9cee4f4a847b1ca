/*
 * Maps storage pool objects to rows of one SQL table through the Peer base class, storing each
 * UUID as a pair of long columns holding its most and least significant bits. At class load a
 * static initializer unmasks the stored text fragments, derives the column names, and then calls
 * setup() to assemble every SQL string once, so these steps must stay in that order. Each public
 * lookup comes in a pair: one variant opens an embedded connection and closes it in a finally
 * block, and the other uses a connection owned by the caller and closes only its prepared
 * statement. The base class calls back into obj2Statement, rs2Obj, psSetPK and the getters to bind
 * parameters, read rows and fetch the table's SQL.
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
 * Peer through which client code obtains {@link StoragePool} records.
 */
public class StoragePoolPeer extends Peer {

	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(StoragePoolPeer.class.getName());

	/**
	 * Bare column names, assigned in the static block; rs2Obj reads result-set columns by these
	 * unqualified names.
	 */
	protected static String TABLE_NAME;
	protected static String STORAGE_POOL_NAME_COL;
	protected static String STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST_COL;
	protected static String CLUSTER_NODE_ID_MOST_COL;
	protected static String CLUSTER_NODE_ID_LEAST_COL;

	/**
	 * Qualified names built by joining TABLE_NAME with each bare column name; they are used when
	 * composing SQL, never when reading a ResultSet.
	 */
	protected static String STORAGE_POOL_NAME;
	protected static String STORAGE_POOL_ID_MOST;
	protected static String STORAGE_POOL_ID_LEAST;
	protected static String CLUSTER_NODE_ID_MOST;
	protected static String CLUSTER_NODE_ID_LEAST;

	/**
	 * Sizes COLUMNS, which holds the name and the two cluster node halves but not the two pool ID
	 * halves.
	 */
	protected static int numColumns = 3;
	protected static String[] COLUMNS = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
	protected static String SELECT_STORAGE_POOL_NAME_STATEMENT = null;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
	protected static String SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = null;

	/**
	 * Fragments of messages and SQL are looked up by position across setup() and the error paths,
	 * so reordering entries changes the SQL text as well as the log and exception messages.
	 */
	private static final String[] decodedStrings;
	static {
		// The array size of 28 covers the highest index in use, 27, used as the doGetByPK error
		// message.
		String[] strings = new String[28];
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		strings[4] = decode(toChars(""));
		strings[5] = decode(toChars(""));
		strings[6] = decode(toChars(""));
		strings[7] = decode(toChars(""));
		strings[8] = decode(toChars(""));
		strings[9] = decode(toChars(""));
		strings[10] = decode(toChars(""));
		strings[11] = decode(toChars(""));
		strings[12] = decode(toChars(""));
		strings[13] = decode(toChars(""));
		strings[14] = decode(toChars(""));
		strings[15] = decode(toChars(""));
		strings[16] = decode(toChars(""));
		strings[17] = decode(toChars(""));
		strings[18] = decode(toChars(""));
		strings[19] = decode(toChars(""));
		strings[20] = decode(toChars(""));
		strings[21] = decode(toChars(""));
		strings[22] = decode(toChars(""));
		strings[23] = decode(toChars(""));
		strings[24] = decode(toChars(""));
		strings[25] = decode(toChars(""));
		strings[26] = decode(toChars(""));
		strings[27] = decode(toChars(""));
		decodedStrings = strings;

		// These must be assigned before the qualified names below and before setup(), since both
		// read them during the same static initialization.
		TABLE_NAME = decode(toChars(""));
		STORAGE_POOL_NAME_COL = decode(toChars(""));
		STORAGE_POOL_ID_MOST_COL = decode(toChars(""));
		STORAGE_POOL_ID_LEAST_COL = decode(toChars(""));
		CLUSTER_NODE_ID_MOST_COL = decode(toChars(""));
		CLUSTER_NODE_ID_LEAST_COL = decode(toChars(""));

		STORAGE_POOL_NAME = TABLE_NAME + "" + STORAGE_POOL_NAME_COL;
		STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
		STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
		CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
		CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;

		// Runs last because it reads decodedStrings and the qualified column names, which are all
		// set by now.
		setup();
	}

	/**
	 * Builds COLUMNS and every statement string from the static names; the throwaway instance is
	 * handed to the inherited init* builders so they can call this peer's overridden getters.
	 */
	protected static void setup() {
		StoragePoolPeer instance = new StoragePoolPeer();
		COLUMNS = new String[numColumns];

		COLUMNS[0] = STORAGE_POOL_NAME;
		COLUMNS[1] = CLUSTER_NODE_ID_MOST;
		COLUMNS[2] = CLUSTER_NODE_ID_LEAST;

		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		UPDATE_STATEMENT = initUpdateStatement(instance);
		DELETE_STATEMENT = initDeleteStatement(instance);
		SELECT_STATEMENT = (new StringBuilder(decodedStrings[15])).append(TABLE_NAME).toString();
		// Column order here is name, cluster node most, cluster node least, pool ID most, pool ID
		// least, which is exactly the order obj2Statement binds parameters 1 to 5; changing one
		// without the other misassigns values.
		INSERT_STATEMENT = (new StringBuilder(decodedStrings[25])).append(TABLE_NAME).append(decodedStrings[24]).append(STORAGE_POOL_NAME).append(decodedStrings[19]).append(CLUSTER_NODE_ID_MOST).append(decodedStrings[19]).append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[19]).append(STORAGE_POOL_ID_MOST).append(decodedStrings[19]).append(STORAGE_POOL_ID_LEAST).append(decodedStrings[17]).toString();
		SELECT_PK_STATEMENT = initSelectPKStatement(instance);
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = (new StringBuilder(String.valueOf(SELECT_STATEMENT))).append(" ").append(decodedStrings[16]).append(STORAGE_POOL_NAME).append("").toString();
		SELECT_STORAGE_POOL_NAME_STATEMENT = (new StringBuilder(decodedStrings[15])).append(TABLE_NAME).append(decodedStrings[20]).append(STORAGE_POOL_NAME).append(decodedStrings[21]).toString();
		// The two cluster node halves become parameters 1 and 2, matching the binding in
		// doGetAllByClusterNode.
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = (new StringBuilder(String.valueOf(SELECT_STATEMENT))).append(decodedStrings[20]).append(CLUSTER_NODE_ID_MOST).append(decodedStrings[22]).append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[18]).append(decodedStrings[23]).append(STORAGE_POOL_NAME).append("").toString();
		// Parameters are the cluster node halves at 1 and 2 and the pool name at 3, matching
		// doGetByStoragePoolNameAndClusterNode.
		SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = (new StringBuilder(decodedStrings[15])).append(TABLE_NAME).append(decodedStrings[20]).append(CLUSTER_NODE_ID_MOST).append(decodedStrings[22]).append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[18]).append(STORAGE_POOL_NAME).append(decodedStrings[21]).toString();
	}

	/**
	 * Conditions on the pool ID's most significant column, then its least significant one, the
	 * same order psSetPK and doGetByPKPS bind them as parameters 1 and 2.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer buf = new StringBuffer(decodedStrings[2]);
		buf.append(STORAGE_POOL_ID_MOST).append(decodedStrings[3]).append(decodedStrings[1]).append(STORAGE_POOL_ID_LEAST).append(decodedStrings[3]).append("");
		return buf.toString();
	}

	protected static String initWhereClause() {
		StringBuffer buf = new StringBuffer(decodedStrings[2]);
		buf.append(STORAGE_POOL_ID_MOST).append(decodedStrings[3]).append(decodedStrings[1]).append(STORAGE_POOL_ID_LEAST).append(decodedStrings[3]).append("");
		return buf.toString();
	}

	@Override
	protected BaseObject newObject() {
		// A blank pool with no ID; rs2Obj later sets its name, ID and cluster node from a row.
		return new StoragePool((UUID) null);
	}

	/**
	 * Any SQLException from obtaining the connection or from the inner query is wrapped in
	 * OMException, and the finally block closes the connection on success and on failure.
	 */
	public static Records doGetAllOrderByName(int startRow, int endRow) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByName(conn, startRow, endRow);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * The caller keeps ownership of conn; only the prepared statement is closed here. startRow and
	 * endRow are passed to _doMultipleSelect unchanged as the row range.
	 */
	public static Records doGetAllOrderByName(Connection conn, int startRow, int endRow) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The guard avoids building the log string when debug logging is off.
			if (logger.isDebugEnabled())
				logger.debug((new StringBuilder(decodedStrings[12])).append(SELECT_ALL_ORDER_BY_NAME_STATEMENT).toString());
			ps = prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			Records results = _doMultipleSelect(new StoragePoolPeer(), ps, startRow, endRow);
			return results;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[13], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Wraps the connection-taking overload, closing the embedded connection afterwards.
	 */
	public static StoragePool doGetByPK(UUID uuid) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(uuid, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * The caller owns conn; the statement is prepared here, filled and run by doGetByPKPS, then
	 * closed.
	 */
	public static StoragePool doGetByPK(UUID uuid, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug((new StringBuilder(decodedStrings[26])).append(SELECT_PK_STATEMENT).toString());
			}
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(uuid, ps);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[27], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * uuid must be non-null, since its bits are read unconditionally. The pool is created with
	 * that ID and _doSelect fills the rest, so the returned object carries the requested ID.
	 */
	private static StoragePool doGetByPKPS(UUID uuid, PreparedStatement ps) throws OMException, OMNotFoundException {
		StoragePool storagepool = new StoragePool(uuid);
		if (logger.isDebugEnabled()) {
			logger.debug((new StringBuilder(decodedStrings[8])).append(uuid.toString()).append("").toString());
		}
		try {
			// A UUID whose most significant bits are 1 and least are 2 binds 1 to parameter 1 and
			// 2 to parameter 2, mirroring the order of the PK where clause.
			ps.setLong(1, uuid.getMostSignificantBits());
			ps.setLong(2, uuid.getLeastSignificantBits());
			_doSelect(storagepool, ps);
			if (logger.isDebugEnabled()) {
				logger.debug((new StringBuilder(decodedStrings[10])).append(storagepool.getStoragePoolName()).toString());
			}
			return storagepool;
		} catch (SQLException e) {
			throw new OMException(decodedStrings[9], e);
		}

	}

	/**
	 * Same connection handling as the other single-argument lookups.
	 */
	public static StoragePool doGetByStoragePoolName(String storagePoolName) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByStoragePoolName(storagePoolName, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * The pool starts with no ID; _doSelect fills it from the matching row, with the name bound as
	 * the only parameter.
	 */
	public static StoragePool doGetByStoragePoolName(String storagePoolName, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		StoragePool storagePool = new StoragePool((UUID) null);
		try {
			ps = prepareSelectStatement(conn, SELECT_STORAGE_POOL_NAME_STATEMENT);
			ps.setString(1, storagePoolName);
			_doSelect(storagePool, ps);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[11], e);
		} finally {
			closePreparedStmt(ps);
		}

		return storagePool;
	}

	/**
	 * i and j are the row range passed through to the connection-taking overload.
	 */
	public static Records doGetAllByClusterNode(ClusterNode clusterNode, int i, int j) throws OMException, OMNotFoundException {
		Connection c = null;
		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetAllByClusterNode(clusterNode, c, i, j);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	public static Records doGetAllByClusterNode(ClusterNode clusterNode, Connection c, int i, int j) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug((new StringBuilder(decodedStrings[5])).append(SELECT_ALL_BY_CLUSTER_NODE_STATEMENT).toString());
			}
			ps = prepareSelectStatement(c, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			// A null cluster node binds typed BIGINT nulls to both halves instead of dereferencing
			// the node.
			if (clusterNode != null) {
				ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());
			} else {
				ps.setNull(1, java.sql.Types.BIGINT);
				ps.setNull(2, java.sql.Types.BIGINT);
			}
			return _doMultipleSelect(new StoragePoolPeer(), ps, i, j);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[6], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, int i, int j)
	throws OMException, OMNotFoundException {
		Connection c = null;
		try {
			c = DataEngine.getEmbeddedConnection();
			return doGetByStoragePoolNameAndClusterNode(storagePoolName, clusterNode, c, i, j);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * Binds the cluster node halves first and the name third, following the placeholder order of
	 * SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT.
	 */
	public static Records doGetByStoragePoolNameAndClusterNode(String storagePoolName, ClusterNode clusterNode, Connection c, int startRow, int endRow)
	throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepareSelectStatement(c, SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT);
			if (clusterNode != null) {
				ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
				ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());
			} else {
				ps.setNull(1, java.sql.Types.BIGINT);
				ps.setNull(2, java.sql.Types.BIGINT);
			}
			ps.setString(3, storagePoolName);
			return _doMultipleSelect(new StoragePoolPeer(), ps, startRow, endRow);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[4], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Binds five parameters in the INSERT column order. A pool without a cluster node stores NULL
	 * in both halves, and the pool ID must be non-null, since its bits are read unconditionally.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseStoragePool storagePool = (BaseStoragePool) obj;

		ps.setString(1, storagePool.getStoragePoolName());
		if (storagePool.getClusterNode() != null) {
			ps.setLong(2, storagePool.getClusterNode().getServerID().getMostSignificantBits());
			ps.setLong(3, storagePool.getClusterNode().getServerID().getLeastSignificantBits());

		} else {
			ps.setNull(2, java.sql.Types.BIGINT);
			ps.setNull(3, java.sql.Types.BIGINT);
		}
		ps.setLong(4, storagePool.getStoragePoolID().getMostSignificantBits());
		ps.setLong(5, storagePool.getStoragePoolID().getLeastSignificantBits());

	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		ClusterNode clusterNode = null;
		BaseStoragePool storagePool = (BaseStoragePool) obj;

		// Columns are read by bare name, not by the table-qualified names used in the SQL.
		storagePool.setStoragePoolName(rs.getString(STORAGE_POOL_NAME_COL));
		if (logger.isDebugEnabled()) {
			logger.debug((new StringBuilder(decodedStrings[14])).append(rs.getString(STORAGE_POOL_NAME_COL)).toString());
		}

		// Rebuilds the pool ID from its two long columns.
		storagePool.setStoragePoolID(new UUID(rs.getLong(STORAGE_POOL_ID_MOST_COL), rs.getLong(STORAGE_POOL_ID_LEAST_COL)));
		// getLong returns 0 for SQL NULL, so wasNull is checked after each half; if most is NULL,
		// it reads as 0, indexFound becomes false and no lookup is made. Only when both halves are
		// present is the node fetched by its UUID.
		try{
			long clusterNodeMost;
			long clusterNodeLeast;
			boolean indexFound = true;
			clusterNodeMost = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
			indexFound &= !rs.wasNull();
			clusterNodeLeast = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
			indexFound &= !rs.wasNull();
			if (indexFound) {
				clusterNode = ClusterNodePeer.doGetByPK(new UUID(clusterNodeMost, clusterNodeLeast));
			}
		} catch (SQLException e) {
			clusterNode = null;
		} catch (OMNotFoundException e) {
			clusterNode = null;
		}
		storagePool.setClusterNode(clusterNode);
		// Marks the object as saved only after every field has been set from the row.
		markObjectSaved(obj);
	}

	/**
	 * Sets the PK on the PreparedStatement in the right order.
	 */
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		// Order must match SELECT_PK_WHERE_CLAUSE: most significant bits first, least second.
		BaseStoragePool storagePool = (BaseStoragePool) obj;
		ps.setLong(1, storagePool.getStoragePoolID().getMostSignificantBits());
		ps.setLong(2, storagePool.getStoragePoolID().getLeastSignificantBits());
	}

	@Override
	protected String[] getCOLUMNS() {
		// The getters expose this class's static SQL and column metadata to the base class's
		// generic insert, update, delete and select code.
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
	protected String getSELECT_PK_WHERE_CLAUSE()
	{
		return SELECT_PK_WHERE_CLAUSE;
	}

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		// Parameters are bound through obj2Statement, so their order follows INSERT_STATEMENT.
		BaseStoragePool storagePool = (BaseStoragePool) obj;
		try {
			obj2Statement(storagePool, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(decodedStrings[7], e);
		}
		// Reached only when executeUpdate does not throw, because any SQLException is rethrown as
		// OMException first.
		markObjectSaved(obj);
	}

	// First step of unmasking a stored string: a one-char string gets its char flipped with 0x37.
	private static char[] toChars(String s) {
		// For any length other than 1 the loop returns on its first pass with the array unchanged;
		// for a single char, the loop ends and that char is flipped in place.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x37;
		return chars;
	}

	// Second step of unmasking: each char is XORed with a key cycling over five values.
	private static String decode(char[] chars) {
		// The array is changed in place, and the key is chosen by the position modulo 5, so
		// positions 0 and 5 share a key.
		if (chars.length == 0) return "";
		int index = 0;
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 25;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 55;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}
	
}
