/*
 * Maps storage-disk records between a JDBC table and StorageDisk objects, as a Peer subclass that
 * the shared Peer code drives through overridden hooks and getters. The static initializer builds
 * every column name and statement string once, in a fixed order that ends with setup(). Each
 * public query comes as a pair: one overload borrows an embedded connection from DataEngine and
 * closes it, and the other runs on a caller's connection without closing it. The pool and
 * cluster-node references are stored as two BIGINT halves of a UUID and resolved through
 * StoragePoolPeer and ClusterNodePeer when rows are read.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Holds all SQL and names in static fields shared by every instance, so instances created here
 * carry no state of their own and only serve as handles for the inherited select and insert logic.
 */
public class StorageDiskPeer extends Peer {
    private static final long serialVersionUID = 1;
    /**
     * Assigned in the static block after decodedStrings is filled and before any statement is
     * built.
     */
    private static Logger logger;
    /**
     * TABLE_NAME and the *_COL fields are unqualified names; rs2Obj and doLoadUsageAndQuota read
     * ResultSet columns by these, while statement text uses the qualified fields below.
     */
    protected static String TABLE_NAME;
    protected static String STORAGE_DISK_ID_MOST_COL;
    protected static String STORAGE_DISK_ID_LEAST_COL;
    protected static String PATH_COL;
    protected static String STORAGE_POOL_ID_MOST_COL;
    protected static String STORAGE_POOL_ID_LEAST_COL;
    protected static String LIMIT_COL;
    protected static String DISK_USAGE_COL;
    protected static String CLUSTER_NODE_ID_MOST_COL;
    protected static String CLUSTER_NODE_ID_LEAST_COL;
    /**
     * Each qualified name is TABLE_NAME joined to the matching *_COL value; these are the forms
     * placed into statement text and into COLUMNS.
     */
    protected static String STORAGE_DISK_ID_MOST;
    protected static String STORAGE_DISK_ID_LEAST;
    protected static String PATH;
    protected static String STORAGE_POOL_ID_MOST;
    protected static String STORAGE_POOL_ID_LEAST;
    protected static String LIMIT;
    protected static String DISK_USAGE;
    protected static String CLUSTER_NODE_ID_MOST;
    protected static String CLUSTER_NODE_ID_LEAST;
    /**
     * Counts only the seven non-key columns that COLUMNS holds; the two storage-disk ID halves are
     * not part of it.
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
    protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
    protected static String SELECT_ALL_UNASSIGNED_STATEMENT;
    protected static String SELECT_ALL_ORDER_BY_PATH_STATEMENT;
    protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
    protected static String CHANGE_USAGE_STATEMENT;
    protected static String SELECT_ALL_BY_PATH_STATEMENT;
    protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
    protected static String SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT;
    protected static String SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT;
    /**
     * Holds 43 entries: indices 0 to 23 are the fragments that setup() and the where-clause
     * builders splice into SQL, and 24 to 42 are the texts for OMException and debug messages.
     */
    private static final String[] decodedStrings;

    /**
     * Builds every statement from the names set in the static block, so it must run after those
     * names and numColumns are assigned; the static block calls it last for that reason. The
     * throwaway obj is handed to the inherited init*Statement builders.
     */
    protected static void setup() {
        final StorageDiskPeer obj = new StorageDiskPeer();
        // Sized from numColumns (7), so index 6 is the last slot; adding a column needs both
        // numColumns and this list changed, and the same order as parameters 1 to 7 in
        // obj2Statement.
        StorageDiskPeer.COLUMNS = new String[StorageDiskPeer.numColumns];
        StorageDiskPeer.COLUMNS[0] = StorageDiskPeer.PATH;
        StorageDiskPeer.COLUMNS[1] = StorageDiskPeer.LIMIT;
        StorageDiskPeer.COLUMNS[2] = StorageDiskPeer.DISK_USAGE;
        StorageDiskPeer.COLUMNS[3] = StorageDiskPeer.STORAGE_POOL_ID_MOST;
        StorageDiskPeer.COLUMNS[4] = StorageDiskPeer.STORAGE_POOL_ID_LEAST;
        StorageDiskPeer.COLUMNS[5] = StorageDiskPeer.CLUSTER_NODE_ID_MOST;
        StorageDiskPeer.COLUMNS[6] = StorageDiskPeer.CLUSTER_NODE_ID_LEAST;
        // COLUMNS and both where clauses are assigned before the init*Statement(obj) calls, so any
        // builder that reads them through obj's getters finds them filled.
        StorageDiskPeer.WHERE_CLAUSE = initWhereClause();
        StorageDiskPeer.SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        StorageDiskPeer.UPDATE_STATEMENT = initUpdateStatement(obj);
        StorageDiskPeer.DELETE_STATEMENT = initDeleteStatement(obj);
        // SELECT_STATEMENT is set before the StringBuffer builds below, because each of those
        // starts from it; built earlier it would be null and the buffers would start with the text
        // "null".
        StorageDiskPeer.SELECT_STATEMENT = StorageDiskPeer.decodedStrings[16] + StorageDiskPeer.TABLE_NAME + "";
        // The column order here is path, limit, usage, pool halves, node halves, then disk ID
        // halves, which is exactly the parameter order 1 to 9 that obj2Statement binds; reordering
        // one without the other stores values in the wrong columns.
        StorageDiskPeer.INSERT_STATEMENT = StorageDiskPeer.decodedStrings[21] + StorageDiskPeer.TABLE_NAME + StorageDiskPeer.decodedStrings[7] + StorageDiskPeer.PATH + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.LIMIT + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.DISK_USAGE + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.STORAGE_POOL_ID_MOST + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.STORAGE_POOL_ID_LEAST + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.CLUSTER_NODE_ID_MOST + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.CLUSTER_NODE_ID_LEAST + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.STORAGE_DISK_ID_MOST + StorageDiskPeer.decodedStrings[18] + StorageDiskPeer.STORAGE_DISK_ID_LEAST + StorageDiskPeer.decodedStrings[5];
        StorageDiskPeer.SELECT_PK_STATEMENT = initSelectPKStatement(obj);
        // Joins in StoragePoolPeer's table and pairs each pool ID half of that table with the
        // disk's own, then ends with PATH; doGetByStoragePool binds the pool's most then least
        // bits, so the two placeholders must stay in that order. Reading StoragePoolPeer's statics
        // here starts that class's initialization if it has not run.
        StringBuffer buf = new StringBuffer(StorageDiskPeer.SELECT_STATEMENT);
        buf.append(StorageDiskPeer.decodedStrings[11]);
        buf.append(StoragePoolPeer.TABLE_NAME);
        buf.append(" ");
        buf.append(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[0]);
        buf.append(StorageDiskPeer.decodedStrings[8]);
        buf.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[20]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[8]);
        buf.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[20]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[9]);
        buf.append(StorageDiskPeer.PATH);
        buf.append(StorageDiskPeer.decodedStrings[22]);
        StorageDiskPeer.SELECT_ALL_STORAGE_POOL_ID_STATEMENT = buf.toString();
        // Built from the disk's own pool ID columns only, with no placeholders, since
        // doGetAllUnassigned binds nothing.
        buf = new StringBuffer(StorageDiskPeer.SELECT_STATEMENT);
        buf.append(" ");
        buf.append(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[3]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[12]);
        buf.append(StorageDiskPeer.decodedStrings[9]);
        buf.append(StorageDiskPeer.PATH);
        buf.append(StorageDiskPeer.decodedStrings[22]);
        StorageDiskPeer.SELECT_ALL_UNASSIGNED_STATEMENT = buf.toString();
        // Takes no parameters; doGetAllOrderByPath runs it unchanged.
        StorageDiskPeer.SELECT_ALL_ORDER_BY_PATH_STATEMENT = StorageDiskPeer.SELECT_STATEMENT + " " + StorageDiskPeer.decodedStrings[13] + StorageDiskPeer.PATH + "";
        // Selects only the usage and limit columns for one disk; the two storage-disk ID halves
        // are its parameters 1 and 2, as doLoadUsageAndQuota binds them.
        buf = new StringBuffer(StorageDiskPeer.decodedStrings[2]);
        buf.append(StorageDiskPeer.DISK_USAGE_COL);
        buf.append(StorageDiskPeer.decodedStrings[18]);
        buf.append(StorageDiskPeer.LIMIT_COL);
        buf.append(StorageDiskPeer.decodedStrings[1]);
        buf.append(StorageDiskPeer.TABLE_NAME);
        buf.append(StorageDiskPeer.decodedStrings[4]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[23]);
        StorageDiskPeer.LOAD_USAGE_AND_QUOTA_STATEMENT = buf.toString();
        // Names DISK_USAGE_COL twice around the first placeholder, and doChangeUsage binds
        // usageChange there before the two ID halves at 2 and 3, so the ID must stay after the
        // usage part of the text.
        buf = new StringBuffer(StorageDiskPeer.decodedStrings[17]);
        buf.append(StorageDiskPeer.TABLE_NAME);
        buf.append(StorageDiskPeer.decodedStrings[14]);
        buf.append(StorageDiskPeer.DISK_USAGE_COL);
        buf.append(StorageDiskPeer.decodedStrings[20]);
        buf.append(StorageDiskPeer.DISK_USAGE_COL);
        buf.append(StorageDiskPeer.decodedStrings[6]);
        buf.append(StorageDiskPeer.decodedStrings[4]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[23]);
        StorageDiskPeer.CHANGE_USAGE_STATEMENT = buf.toString();
        // Has a single placeholder for the path, bound by doGetAllByPath as parameter 1.
        buf = new StringBuffer(StorageDiskPeer.SELECT_STATEMENT);
        buf.append(" ");
        buf.append(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.PATH);
        buf.append(StorageDiskPeer.decodedStrings[0]);
        buf.append(StorageDiskPeer.decodedStrings[10]);
        StorageDiskPeer.SELECT_ALL_BY_PATH_STATEMENT = buf.toString();
        // Node ID halves come first and the pool part follows; doGetAllUnassignedByClusterNode
        // binds only parameters 1 and 2, both node halves.
        buf = new StringBuffer(StorageDiskPeer.SELECT_STATEMENT);
        buf.append(" ");
        buf.append(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.CLUSTER_NODE_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.CLUSTER_NODE_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[3]);
        buf.append(StorageDiskPeer.STORAGE_POOL_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[12]);
        buf.append(StorageDiskPeer.decodedStrings[9]);
        buf.append(StorageDiskPeer.PATH);
        buf.append(StorageDiskPeer.decodedStrings[22]);
        StorageDiskPeer.SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT = buf.toString();
        // Node most, node least, then path, matching doGetAllByPathByClusterNode binding
        // parameters 1, 2 and 3 in that order.
        buf = new StringBuffer(StorageDiskPeer.SELECT_STATEMENT);
        buf.append(" ");
        buf.append(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.CLUSTER_NODE_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.CLUSTER_NODE_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.PATH);
        buf.append(StorageDiskPeer.decodedStrings[0]);
        buf.append(StorageDiskPeer.decodedStrings[10]);
        StorageDiskPeer.SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT = buf.toString();
        // Node ID halves are its only parameters, 1 and 2, and the text ends with PATH.
        buf = new StringBuffer(StorageDiskPeer.SELECT_STATEMENT);
        buf.append(" ");
        buf.append(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.CLUSTER_NODE_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.CLUSTER_NODE_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[0]);
        buf.append(StorageDiskPeer.decodedStrings[9]);
        buf.append(StorageDiskPeer.PATH);
        buf.append(StorageDiskPeer.decodedStrings[22]);
        StorageDiskPeer.SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = buf.toString();
    }

    /**
     * Places the disk's most-significant ID column before the least-significant one, so callers
     * bind most at 1 and least at 2, as psSetPK and doGetByPKPS do.
     */
    protected static String initSelectPKWhereClause() {
        final StringBuffer buf = new StringBuffer(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[23]);
        buf.append("");
        return buf.toString();
    }

    /**
     * Assembled from the same fragments and columns as initSelectPKWhereClause, so both clauses
     * expect the ID halves in most, least order.
     */
    protected static String initWhereClause() {
        final StringBuffer buf = new StringBuffer(StorageDiskPeer.decodedStrings[19]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_MOST);
        buf.append(StorageDiskPeer.decodedStrings[15]);
        buf.append(StorageDiskPeer.STORAGE_DISK_ID_LEAST);
        buf.append(StorageDiskPeer.decodedStrings[23]);
        buf.append("");
        return buf.toString();
    }

    @Override
	protected BaseObject newObject() {
        return new StorageDisk((UUID) null);
    }

    @Override
	protected void obj2Statement(final BaseObject baseObj, final PreparedStatement stmt) throws SQLException {
        final BaseStorageDisk obj = (BaseStorageDisk) baseObj;
        stmt.setString(1, obj.getPath());
        stmt.setLong(2, obj.getLimit().getQuota());
        stmt.setLong(3, obj.getDiskUsage());
        // A missing pool or node is written as SQL NULL of type -5, the java.sql.Types.BIGINT code
        // used by name in the later methods, so that rs2Obj's wasNull checks read it back as no
        // reference.
        if (obj.getStoragePool() != null) {
            stmt.setLong(4, obj.getStoragePool().getStoragePoolID().getMostSignificantBits());
            stmt.setLong(5, obj.getStoragePool().getStoragePoolID().getLeastSignificantBits());
        } else {
            stmt.setNull(4, -5);
            stmt.setNull(5, -5);
        }
        if (obj.getClusterNode() != null) {
            stmt.setLong(6, obj.getClusterNode().getServerID().getMostSignificantBits());
            stmt.setLong(7, obj.getClusterNode().getServerID().getLeastSignificantBits());
        } else {
            stmt.setNull(6, -5);
            stmt.setNull(7, -5);
        }
        stmt.setLong(8, obj.getStorageDiskID().getMostSignificantBits());
        stmt.setLong(9, obj.getStorageDiskID().getLeastSignificantBits());
    }

    @Override
	protected void rs2Obj(final BaseObject baseObj, final ResultSet res) throws OMException, SQLException {
        final BaseStorageDisk obj = (BaseStorageDisk) baseObj;
        // A fresh Quota is created per row so objects from different rows never share one limit
        // instance.
        Quota limit = new Quota();
        StoragePool storagePool = null;
        ClusterNode clusterNode = null;
        obj.setStorageDiskID(new UUID(res.getLong(StorageDiskPeer.STORAGE_DISK_ID_MOST_COL), res.getLong(StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL)));
        obj.setPath(res.getString(StorageDiskPeer.PATH_COL));
        limit.setQuota(res.getLong(StorageDiskPeer.LIMIT_COL));
        obj.setLimit(limit);
        obj.setDiskUsage(res.getLong(StorageDiskPeer.DISK_USAGE_COL));
        try {
            boolean failsafe = true;
            // getLong returns 0 for SQL NULL, so wasNull is checked after each half; for a disk
            // with no pool both reads give 0, failsafe turns false, and no lookup of UUID(0, 0) is
            // attempted.
            final long id_most = res.getLong(StorageDiskPeer.STORAGE_POOL_ID_MOST_COL);
            failsafe &= !res.wasNull();
            final long id_least = res.getLong(StorageDiskPeer.STORAGE_POOL_ID_LEAST_COL);
            failsafe &= !res.wasNull();
            if (failsafe) {
                // A non-null pair becomes a UUID and is resolved through
                // StoragePoolPeer.doGetByPK, so each row read may cost a further lookup.
                storagePool = StoragePoolPeer.doGetByPK(new UUID(id_most, id_least));
            } else {
                storagePool = null;
            }
        } catch (SQLException e2) {
            storagePool = null;
        } catch (OMNotFoundException e) {
            storagePool = null;
        }
        obj.setStoragePool(storagePool);
        try {
            boolean failsafe = true;
            // Same pattern as the pool block: both halves must be non-NULL before ClusterNodePeer
            // is asked for the node, and a read failure or a node that is not found gives a null
            // node.
            final long id_most2 = res.getLong(StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL);
            failsafe &= !res.wasNull();
            final long id_least2 = res.getLong(StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL);
            failsafe &= !res.wasNull();
            if (failsafe) {
                clusterNode = ClusterNodePeer.doGetByPK(new UUID(id_most2, id_least2));
            } else {
                clusterNode = null;
            }
        } catch (SQLException e2) {
            clusterNode = null;
        } catch (OMNotFoundException e) {
            clusterNode = null;
        }
        obj.setClusterNode(clusterNode);
        // Runs only after every field is set, so an exception earlier in the method leaves the
        // object unmarked.
        markObjectSaved(baseObj);
    }

    @Override
	protected void psSetPK(final BaseObject baseObj, final PreparedStatement stmt) throws SQLException {
        final BaseStorageDisk obj = (BaseStorageDisk) baseObj;
        stmt.setLong(1, obj.getStorageDiskID().getMostSignificantBits());
        stmt.setLong(2, obj.getStorageDiskID().getLeastSignificantBits());
    }

    @Override
	protected String[] getCOLUMNS() {
        return StorageDiskPeer.COLUMNS;
    }

    @Override
	protected String getDATABASE_NAME() {
        // DATABASE_NAME and PRIMARYKEY are not declared in this class, so these two read inherited
        // statics.
        return StorageDiskPeer.DATABASE_NAME;
    }

    @Override
	protected String getDELETE_STATEMENT() {
        return StorageDiskPeer.DELETE_STATEMENT;
    }

    @Override
	protected String getINSERT_STATEMENT() {
        return StorageDiskPeer.INSERT_STATEMENT;
    }

    @Override
	protected int getNumColumns() {
        return StorageDiskPeer.numColumns;
    }

    @Override
	protected String getPRIMARYKEY() {
        return StorageDiskPeer.PRIMARYKEY;
    }

    @Override
	protected String getSELECT_PK_STATEMENT() {
        return StorageDiskPeer.SELECT_PK_STATEMENT;
    }

    @Override
	protected String getSELECT_STATEMENT() {
        return StorageDiskPeer.SELECT_STATEMENT;
    }

    @Override
	protected String getTABLE_NAME() {
        return StorageDiskPeer.TABLE_NAME;
    }

    @Override
	protected String getUPDATE_STATEMENT() {
        return StorageDiskPeer.UPDATE_STATEMENT;
    }

    @Override
	protected String getWHERE_CLAUSE() {
        return StorageDiskPeer.WHERE_CLAUSE;
    }

    @Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
        return StorageDiskPeer.SELECT_PK_WHERE_CLAUSE;
    }

    @Override
	protected void _doInsertPS(final BaseObject baseObj, final PreparedStatement stmt) throws OMException {
        final BaseStorageDisk obj = (BaseStorageDisk) baseObj;
        try {
            obj2Statement(obj, stmt);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[31], e);
        }
        markObjectSaved(baseObj);
    }

    /**
     * Opens an embedded connection for this single lookup and closes it in finally whether the
     * lookup returns or throws; only a failure to get the connection is wrapped here, since the
     * inner overload wraps its own.
     */
    public static StorageDisk doGetByPK(final UUID storageDiskID) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(storageDiskID, conn);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e2);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Uses the caller's connection and never closes it; only the prepared statement is closed, in
     * finally, so the caller keeps ownership of conn.
     */
    public static StorageDisk doGetByPK(final UUID storageDiskID, final Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        Object obj = null;
        try {
            // The isDebugEnabled guard skips building the concatenated message when debug logging
            // is off.
            if (StorageDiskPeer.logger.isDebugEnabled()) {
                StorageDiskPeer.logger.debug(StorageDiskPeer.decodedStrings[27] + StorageDiskPeer.SELECT_PK_STATEMENT);
            }
            stmt = Peer.prepareSelectStatement(conn, StorageDiskPeer.SELECT_PK_STATEMENT);
            obj = doGetByPKPS(storageDiskID, stmt);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[26], e2);
        } finally {
            closePreparedStmt(stmt);
        }
        return (StorageDisk) obj;
    }

    /**
     * Creates the target object with the requested ID up front, binds that ID's halves at 1 and 2,
     * and lets _doSelect fill the remaining fields from the row.
     */
    private static StorageDisk doGetByPKPS(final UUID storageDiskID, final PreparedStatement stmt) throws OMException, OMNotFoundException {
        final StorageDisk obj = new StorageDisk(storageDiskID);
        if (StorageDiskPeer.logger.isDebugEnabled()) {
            StorageDiskPeer.logger.debug(StorageDiskPeer.decodedStrings[36] + storageDiskID + "");
        }
        try {
            stmt.setLong(1, storageDiskID.getMostSignificantBits());
            stmt.setLong(2, storageDiskID.getLeastSignificantBits());
            _doSelect(obj, stmt);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[35], e2);
        }
        return obj;
    }

    /**
     * page and count are passed through unchanged to _doMultipleSelect, which decides the slice of
     * rows returned.
     */
    public static Records doGetAllOrderByPath(final int page, final int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByPath(conn, page, count);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e2);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * A new StorageDiskPeer is passed to _doMultipleSelect so the inherited code can call this
     * class's newObject and rs2Obj for each row.
     */
    public static Records doGetAllOrderByPath(final Connection conn, final int page, final int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        Object obj = null;
        try {
            if (StorageDiskPeer.logger.isDebugEnabled()) {
                StorageDiskPeer.logger.debug(StorageDiskPeer.decodedStrings[40] + StorageDiskPeer.SELECT_ALL_ORDER_BY_PATH_STATEMENT);
            }
            stmt = Peer.prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_ORDER_BY_PATH_STATEMENT);
            obj = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[41], e2);
        } finally {
            closePreparedStmt(stmt);
        }
        return (Records) obj;
    }

    /**
     * Unwraps the pool's ID and delegates; a null storagePool fails with NullPointerException
     * before any connection is taken.
     */
    public static Records doGetByStoragePool(final StoragePool storagePool, final int page, final int count) throws OMException, OMNotFoundException {
        return doGetByStoragePool(storagePool.getStoragePoolID(), page, count);
    }

    /**
     * Takes an embedded connection, delegates, and closes it in finally.
     */
    public static Records doGetByStoragePool(final UUID storagePoolID, final int page, final int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByStoragePool(storagePoolID, conn, page, count);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e2);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Binds the pool ID's most bits at 1 and least bits at 2, the order in which setup() spliced
     * the pool columns into SELECT_ALL_STORAGE_POOL_ID_STATEMENT.
     */
    public static Records doGetByStoragePool(final UUID storagePoolID, final Connection conn, final int page, final int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        Object obj = null;
        try {
            stmt = Peer.prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
            stmt.setLong(1, storagePoolID.getMostSignificantBits());
            stmt.setLong(2, storagePoolID.getLeastSignificantBits());
            obj = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[39], e2);
        } finally {
            closePreparedStmt(stmt);
        }
        return (Records) obj;
    }

    /**
     * Takes an embedded connection, delegates, and closes it in finally.
     */
    public static Records doGetAllUnassigned(final int page, final int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllUnassigned(conn, page, count);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e2);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Binds no parameters, since SELECT_ALL_UNASSIGNED_STATEMENT holds none.
     */
    public static Records doGetAllUnassigned(final Connection conn, final int page, final int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        Object obj = null;
        try {
            stmt = Peer.prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_UNASSIGNED_STATEMENT);
            obj = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e2) {
            throw new OMException(StorageDiskPeer.decodedStrings[38], e2);
        } finally {
            closePreparedStmt(stmt);
        }
        return (Records) obj;
    }

    /**
     * Ends with commitAndCloseConnection rather than closeConnection, unlike the query wrappers;
     * the connection-taking overload never commits, leaving that to its caller.
     */
    public static StorageDisk doLoadUsageAndQuota(StorageDisk sd) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doLoadUsageAndQuota(sd, conn);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[29], e);
        } finally {
            commitAndCloseConnection(conn);
        }
    }

    /**
     * Updates only usage and limit on the given object in place and returns that same instance, so
     * other fields of sd keep their in-memory values.
     */
    public static StorageDisk doLoadUsageAndQuota(StorageDisk sd, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = prepareStatement(conn, StorageDiskPeer.LOAD_USAGE_AND_QUOTA_STATEMENT);
            stmt.setLong(1, sd.getStorageDiskID().getMostSignificantBits());
            stmt.setLong(2, sd.getStorageDiskID().getLeastSignificantBits());
            rs = stmt.executeQuery();
            // Only the first row is read; a disk with no row ends in getOMNFE's exception, which
            // is not a SQLException and so passes the catch below unchanged.
            if (rs.next()) {
                sd.setDiskUsage(rs.getLong(StorageDiskPeer.DISK_USAGE_COL));
                long quota = rs.getLong(StorageDiskPeer.LIMIT_COL);
                sd.setLimit(new Quota(quota));
            } else {
                throw getOMNFE();
            }
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[42], e);
        } finally {
            // The result set is closed before its statement, and both closes run in finally on
            // every path.
            closeResultSet(rs);
            closePreparedStmt(stmt);
        }

        return sd;
    }

    /**
     * Like doLoadUsageAndQuota, this wrapper ends with commitAndCloseConnection, so the change is
     * committed here while the overload taking a connection leaves committing to its caller.
     */
    public static void doChangeUsage(StorageDisk sd, long usageChange) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            doChangeUsage(sd, usageChange, conn);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[24], e);
        } finally {
            commitAndCloseConnection(conn);
        }
    }

    /**
     * usageChange is bound as parameter 1 and the ID halves as 2 and 3; sd's in-memory usage is
     * neither read nor updated, so doLoadUsageAndQuota is needed to see the new value.
     */
    public static void doChangeUsage(StorageDisk sd, long usageChange, Connection conn) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        try {
            stmt = prepareStatement(conn, StorageDiskPeer.CHANGE_USAGE_STATEMENT);
            stmt.setLong(1, usageChange);
            stmt.setLong(2, sd.getStorageDiskID().getMostSignificantBits());
            stmt.setLong(3, sd.getStorageDiskID().getLeastSignificantBits());
            int r = stmt.executeUpdate();
            // Zero updated rows means no disk has this ID, so getOMNFE's exception is thrown, for
            // example after the disk's row was deleted.
            if (r < 1) {
                throw getOMNFE();
            }
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[37], e);
        } finally {
            closePreparedStmt(stmt);
        }
    }


    /**
     * Takes an embedded connection, delegates, and closes it in finally.
     */
    public static com.dalralin.util.om.Records doGetAllByPath(String path, int page, int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByPath(path, conn, page, count);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * The path is bound as parameter 1, the only placeholder in SELECT_ALL_BY_PATH_STATEMENT.
     */
    public static com.dalralin.util.om.Records doGetAllByPath(String path, Connection conn, int page, int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        com.dalralin.util.om.Records recs = null;
        try {
            stmt = prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_BY_PATH_STATEMENT);
            stmt.setString(1, path);
            recs = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[28], e);
        } finally {
            closePreparedStmt(stmt);
        }
        return recs;
    }

    /**
     * Takes an embedded connection, delegates, and closes it in finally.
     */
    public static com.dalralin.util.om.Records doGetAllByPathByClusterNode(String path, ClusterNode cn, int page, int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByPathByClusterNode(path, cn, conn, page, count);

        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Node halves are bound at 1 and 2 and the path at 3, matching the order setup() used when
     * building SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT.
     */
    public static com.dalralin.util.om.Records doGetAllByPathByClusterNode(String path, ClusterNode cn, Connection conn, int page, int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        com.dalralin.util.om.Records recs = null;
        try {
            stmt = prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT);
            if (cn != null) {
                stmt.setLong(1, cn.getServerID().getMostSignificantBits());
                stmt.setLong(2, cn.getServerID().getLeastSignificantBits());
            } else {
                // A null node binds both halves as SQL NULL of type BIGINT instead of
                // dereferencing cn.
                stmt.setNull(1, Types.BIGINT);
                stmt.setNull(2, Types.BIGINT);
            }

            stmt.setString(3, path);
            recs = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[25], e);
        } finally {
            closePreparedStmt(stmt);
        }
        return recs;
    }


    /**
     * Takes an embedded connection, delegates, and closes it in finally.
     */
    public static com.dalralin.util.om.Records doGetAllUnassignedByClusterNode(ClusterNode cn, int page, int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllUnassignedByClusterNode(cn, conn, page, count);

        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Binds only the node halves at 1 and 2; a null node binds SQL NULL for both instead of
     * dereferencing cn.
     */
    public static com.dalralin.util.om.Records doGetAllUnassignedByClusterNode(ClusterNode cn, Connection conn, int page, int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        com.dalralin.util.om.Records recs = null;
        try {
            stmt = prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT);
            if (cn != null) {
                stmt.setLong(1, cn.getServerID().getMostSignificantBits());
                stmt.setLong(2, cn.getServerID().getLeastSignificantBits());
            } else {
                stmt.setNull(1, Types.BIGINT);
                stmt.setNull(2, Types.BIGINT);
            }
            recs = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[34], e);
        } finally {
            closePreparedStmt(stmt);
        }
        return recs;
    }

    /**
     * Takes an embedded connection, delegates, and closes it in finally.
     */
    public static com.dalralin.util.om.Records doGetAllByClusterNode(ClusterNode cn, int page, int count) throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByClusterNode(cn, conn, page, count);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[30], e);
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Same null-node binding as the other cluster-node queries, with the node halves as the only
     * parameters, 1 and 2.
     */
    public static com.dalralin.util.om.Records doGetAllByClusterNode(ClusterNode cn, Connection conn, int page, int count) throws OMException, OMNotFoundException {
        PreparedStatement stmt = null;
        com.dalralin.util.om.Records recs = null;
        try {
            if (StorageDiskPeer.logger.isDebugEnabled()) {
                StorageDiskPeer.logger.debug(StorageDiskPeer.decodedStrings[33] + StorageDiskPeer.SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
            }
            stmt = prepareSelectStatement(conn, StorageDiskPeer.SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
            if (cn != null) {
                stmt.setLong(1, cn.getServerID().getMostSignificantBits());
                stmt.setLong(2, cn.getServerID().getLeastSignificantBits());
            } else {
                stmt.setNull(1, Types.BIGINT);
                stmt.setNull(2, Types.BIGINT);
            }
            recs = _doMultipleSelect(new StorageDiskPeer(), stmt, page, count);
        } catch (SQLException e) {
            throw new OMException(StorageDiskPeer.decodedStrings[32], e);
        } finally {
            closePreparedStmt(stmt);
        }
        return recs;
    }

    // Strings of two or more chars are returned unchanged; a single char is XOR-ed with 0x26.
    private static char[] stringToChars(String input) {
        // toCharArray returns a new array, so the in-place changes here and in xorCharsToString
        // never alter the input string.
        char[] chars = input.toCharArray();
        char[] clone = chars;
        int length;
        do {
            chars = clone;
            length = chars.length;
            if (length != 1) {
                return chars;
            }
            clone = chars;
        } while (length == 0);

        chars = clone;
        length = 0;

        // Reached only for a one-char input, so index 0 is the sole char changed here.
        chars[length] = (char) (chars[length] ^ 0x26);
        return chars;
    }

    // XORs every char with a five-value rotating key and interns the result.
    private static String xorCharsToString(final char[] array) {
        // Edits the given array in place and builds the result from it, so callers must not reuse
        // the array.
        int length = array.length;
        // An empty array returns "" at once, before any key is applied.
        if (length == 0) return "";
        int index = 0;
        char[] stringArray = array;
        int i;
        // i acts as a phase flag: 1 means check the index against length, 0 means transform one
        // char; a one-char array starts at 0, so its char is transformed before the first bound
        // check.
        if (length <= 1) {
            i = 0;
        } else {
            i = 1;
        }
        int keyIndex;
        char c;
        while (true) {
            if (i != 0) {
                if ((length = length) <= index) {
                    break;
                }
                i = 0;
            } else {
                keyIndex = (c = stringArray[index]);
                // The key repeats every five chars by index % 5; for example index 7 gives 7 % 5 =
                // 2 and key 28, and index 10 gives 0 and key 5.
                switch (index % 5) {
                    case 0: {
                        keyIndex = 5;
                        break;
                    }
                    case 1: {
                        keyIndex = 117;
                        break;
                    }
                    case 2: {
                        keyIndex = 28;
                        break;
                    }
                    case 3: {
                        keyIndex = 55;
                        break;
                    }
                    default: {
                        keyIndex = 38;
                        break;
                    }
                }

                int newChar = c ^ keyIndex;
                stringArray[index] = (char) newChar;
                ++index;
                // length is never zero inside the loop, so i always goes back to 1 and the next
                // pass checks the bound before touching the next char.
                if ((length = length) != 0) {
                    i = 1;
                } else {
                    stringArray = array;
                }
            }
        }
        // Interning makes equal results share one String instance.
        return new String(stringArray).intern();
    }

    static {
        // Filled first because the name fields below are also built through xorCharsToString, and
        // setup() splices these entries into every statement.
        decodedStrings = new String[43];
        StorageDiskPeer.decodedStrings[0] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[1] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[2] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[3] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[4] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[5] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[6] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[7] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[8] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[9] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[10] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[11] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[12] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[13] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[14] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[15] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[16] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[17] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[18] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[19] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[20] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[21] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[22] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[23] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[24] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[25] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[26] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[27] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[28] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[29] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[30] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[31] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[32] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[33] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[34] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[35] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[36] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[37] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[38] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[39] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[40] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[41] = xorCharsToString(stringToChars(""));
        StorageDiskPeer.decodedStrings[42] = xorCharsToString(stringToChars(""));
        // The logger is set before setup() runs; the query methods use it for their debug output.
        StorageDiskPeer.logger = Logger.getLogger(StorageDiskPeer.class.getName());
        StorageDiskPeer.TABLE_NAME = xorCharsToString(stringToChars(""));
        StorageDiskPeer.STORAGE_DISK_ID_MOST_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.PATH_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.STORAGE_POOL_ID_MOST_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.STORAGE_POOL_ID_LEAST_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.LIMIT_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.DISK_USAGE_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL = xorCharsToString(stringToChars(""));
        StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL = xorCharsToString(stringToChars(""));
        // The qualified names need TABLE_NAME and every *_COL value already assigned, which is why
        // they follow those lines.
        StorageDiskPeer.STORAGE_DISK_ID_MOST = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.STORAGE_DISK_ID_MOST_COL;
        StorageDiskPeer.STORAGE_DISK_ID_LEAST = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.STORAGE_DISK_ID_LEAST_COL;
        StorageDiskPeer.PATH = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.PATH_COL;
        StorageDiskPeer.STORAGE_POOL_ID_MOST = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.STORAGE_POOL_ID_MOST_COL;
        StorageDiskPeer.STORAGE_POOL_ID_LEAST = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.STORAGE_POOL_ID_LEAST_COL;
        StorageDiskPeer.LIMIT = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.LIMIT_COL;
        StorageDiskPeer.DISK_USAGE = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.DISK_USAGE_COL;
        StorageDiskPeer.CLUSTER_NODE_ID_MOST = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.CLUSTER_NODE_ID_MOST_COL;
        StorageDiskPeer.CLUSTER_NODE_ID_LEAST = StorageDiskPeer.TABLE_NAME + "" + StorageDiskPeer.CLUSTER_NODE_ID_LEAST_COL;
        // Must be set before setup(), which sizes COLUMNS from it; at 0 the first COLUMNS
        // assignment would throw ArrayIndexOutOfBoundsException.
        StorageDiskPeer.numColumns = 7;
        // These null assignments come before setup(), which then assigns each of these fields;
        // placed after setup() they would wipe every statement.
        StorageDiskPeer.COLUMNS = null;
        StorageDiskPeer.WHERE_CLAUSE = null;
        StorageDiskPeer.SELECT_PK_WHERE_CLAUSE = null;
        StorageDiskPeer.INSERT_STATEMENT = null;
        StorageDiskPeer.UPDATE_STATEMENT = null;
        StorageDiskPeer.DELETE_STATEMENT = null;
        StorageDiskPeer.SELECT_STATEMENT = null;
        StorageDiskPeer.SELECT_PK_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_STORAGE_POOL_ID_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_UNASSIGNED_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_ORDER_BY_PATH_STATEMENT = null;
        StorageDiskPeer.LOAD_USAGE_AND_QUOTA_STATEMENT = null;
        StorageDiskPeer.CHANGE_USAGE_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_BY_PATH_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT = null;
        StorageDiskPeer.SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT = null;
        // Runs last so every name, numColumns and the logger already hold their values when the
        // statements are built.
        setup();
    }
}
