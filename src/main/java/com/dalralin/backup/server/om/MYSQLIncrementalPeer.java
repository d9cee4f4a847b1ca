/*
 * Maps rows of one table, each linking a MySQL instance to an incremental record by instance ID,
 * host ID, device path, incremental ID and set ID, to MYSQLIncremental objects and back. When the
 * class loads, the static block restores text fragments and table and column names, then calls
 * setup(). setup() concatenates those into every cached statement, so all statement fields depend
 * on that order. Public static doGet and doDelete methods come in pairs: one takes an embedded
 * connection from DataEngine and releases it, the other works on a caller's Connection. The
 * Connection form binds the UUID halves and IDs in the order the statement's columns were appended
 * and runs the query itself or through the inherited _doSelect or _doMultipleSelect. rs2Obj
 * rebuilds an object from a row by loading its MYSQLInstance and Incremental through their own
 * peers, and every public method reports SQLException as OMException.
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
 * Peer subclass whose state is all static: statements and column names are shared by every
 * instance. New instances carry no fields of their own; they are handed to the inherited statement
 * builders in setup and to _doMultipleSelect.
 */
public class MYSQLIncrementalPeer extends Peer
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(MYSQLIncrementalPeer.class.getName());

    /**
     * Unqualified table name, filled by the static block and prefixed to every qualified column
     * name below, so it has to be restored before any of them.
     */
    protected static String TABLE_NAME;

    /**
     * The _COL fields hold bare column names; rs2Obj reads ResultSet columns by these, while the
     * statements use the table-qualified forms declared further down. The instance UUID is split
     * across this column and the LEAST one as its most and least significant 64 bits.
     */
    protected static String MYSQLINSTANCE_ID_MOST_COL;

    protected static String MYSQLINSTANCE_ID_LEAST_COL;

    /**
     * The host ID is stored the same way as the instance ID, as two long columns for the most and
     * least significant bits of its UUID.
     */
    protected static String HOST_ID_MOST_COL;

    protected static String HOST_ID_LEAST_COL;

    protected static String INCREMENTAL_ID_COL;

    protected static String SET_ID_COL;

    /**
     * Bare device-path column name; rs2Obj reads the path by this name, and the qualified
     * DEVICE_PATH is built from it.
     */
    protected static String DEVICE_PATH_ID;

    /**
     * Bare flags column; the flag statements built in setup use this unqualified form inside their
     * flag expressions, while COLUMNS holds the qualified FLAGS.
     */
    protected static String FLAGS_COL;

    // Prepend table name for use in clauses where multiple tables are in use.
    protected static String MYSQLINSTANCE_ID_MOST;

    protected static String MYSQLINSTANCE_ID_LEAST;

    protected static String HOST_ID_MOST;

    protected static String HOST_ID_LEAST;

    protected static String INCREMENTAL_ID;

    protected static String SET_ID;

    protected static String DEVICE_PATH;

    protected static String FLAGS;

    /**
     * Size of COLUMNS. Its initializer sits above the static block, so it is already 1 when setup
     * allocates the array, giving a single entry, FLAGS.
     */
    protected static int numColumns = 1;

    protected static String[] COLUMNS;

    // The where clauses used by this table.

    protected static String WHERE_CLAUSE = null;

    /**
     * These null initializers run before the static block, because Java runs static initializers
     * in text order, so the values setup assigns are the ones that remain. A field declared with
     * an initializer below the block would overwrite setup's value after it ran.
     */
    protected static String SELECT_PK_WHERE_CLAUSE = null;

    protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;

    protected static String DELETE_PK_WHERE_CLAUSE = null;

    /**
     * Private unlike its neighbours; the base class reaches it only through getINSERT_STATEMENT.
     */
    private static String INSERT_STATEMENT = null;

    protected static String UPDATE_STATEMENT = null;

    protected static String DELETE_STATEMENT = null;

    protected static String DELETE_INCREMENTAL_STATEMENT = null;

    protected static String SELECT_STATEMENT = null;

    protected static String SELECT_COUNT_STATEMENT = null;

    protected static String SELECT_STATMENT_COUNT = null;

    protected static String SELECT_PK_STATEMENT = null;

    protected static String SELECT_ALL_BY_HOST_STATEMENT = null;

    protected static String SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT = null;

    protected static String SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT = null;

    protected static String SET_DELETE_ALL_BY_INCRMENTAL = null;

    protected static String SELECT_COUNT_BY_HOST_STATEMENT = null;

    protected static String SELECT_ALL_BY_PARTITION_STATEMENT = null;

    protected static String SELECT_COUNT_BY_PARTITION_STATEMENT = null;

    protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;

    /**
     * setup builds both flag statements from FLAGS_COL followed by the seven identifying columns,
     * in the same order as the primary-key clause.
     */
    protected static String SET_INCREMENTAL_FLAGS_STATEMENT = null;

    protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT = null;

    protected static String SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT = null;

    protected static String SELECT_ALL_BY_INCRMENTAL = null;

    protected static String SELECT_ALL_BY_INSTANCE_INCRMENTAL = null;

    protected static String SELECT_ALL_BY_INSTANCE = null;

    protected static String SELECT_ALL_BY_HOST_SET = null;

    /**
     * Fragments used to build statements and the texts of exceptions and debug messages, addressed
     * by fixed index. The field is final, so the array is assigned exactly once, in the static
     * block and before setup reads it.
     */
    private static final String[] stringTable;

    // Strings are stored scrambled and restored when the class is loaded.
    static
    {
        // Each entry is restored on its own through scrambledChars and then decode. Its position
        // in this array becomes its stringTable index, which setup and the error paths use
        // directly, so inserting or removing an entry shifts every later index.
        String[] scrambled = {"", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""};
        String[] strings = new String[scrambled.length];
        for(int index = 0; index < scrambled.length; index++)
        {
            strings[index] = decode(scrambledChars(scrambled[index]));
        }
        // Assigned only after every entry is restored, since setup reads entries by index.
        stringTable = strings;

        // Table and bare column names go through the same restoring steps but are kept in named
        // fields rather than in stringTable.
        TABLE_NAME = decode(scrambledChars(""));
        MYSQLINSTANCE_ID_MOST_COL = decode(scrambledChars(""));
        MYSQLINSTANCE_ID_LEAST_COL = decode(scrambledChars(""));
        HOST_ID_MOST_COL = decode(scrambledChars(""));
        HOST_ID_LEAST_COL = decode(scrambledChars(""));
        INCREMENTAL_ID_COL = decode(scrambledChars(""));
        SET_ID_COL = decode(scrambledChars(""));
        DEVICE_PATH_ID = decode(scrambledChars(""));
        FLAGS_COL = decode(scrambledChars(""));

        // Each qualified name joins TABLE_NAME, a literal separator and the bare column. These
        // assignments must follow the bare names, because Java evaluates them in order and an
        // earlier use would read null.
        MYSQLINSTANCE_ID_MOST = TABLE_NAME + "" + MYSQLINSTANCE_ID_MOST_COL;
        MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" + MYSQLINSTANCE_ID_LEAST_COL;
        HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
        INCREMENTAL_ID = TABLE_NAME + "" + INCREMENTAL_ID_COL;
        SET_ID = TABLE_NAME + "" + SET_ID_COL;
        DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_ID;
        FLAGS = TABLE_NAME + "" + FLAGS_COL;

        // Runs last, since every statement it builds reads stringTable and the names restored
        // above.
        setup();
    }

    /**
     * Builds every cached statement by concatenating stringTable fragments with column names. The
     * parameter positions each query method binds follow the order in which columns are appended
     * here, so reordering appends means changing the matching ps.setXxx indexes as well.
     */
    protected static void setup()
    {
        MYSQLIncremental table = null;
        MYSQLIncrementalPeer peer = new MYSQLIncrementalPeer();
        COLUMNS = new String[numColumns];
        COLUMNS[0] = FLAGS;

        WHERE_CLAUSE = initWhereClause();

        SELECT_PK_WHERE_CLAUSE = initWhereClause();

        // The update, delete and primary-key select statements come from builders inherited from
        // Peer, which receive a fresh instance of this class.
        UPDATE_STATEMENT = initUpdateStatement(peer);

        DELETE_STATEMENT = initDeleteStatement(peer);

        // These three base statements end with the unqualified TABLE_NAME, and most filtered
        // variants below start from a copy of one of them.
        SELECT_STATEMENT = stringTable[15] + TABLE_NAME + "";

        SELECT_COUNT_STATEMENT = stringTable[30] + TABLE_NAME + "";

        // DELETE_INCREMENTAL_STATEMENT is the base for SET_DELETE_ALL_BY_INCRMENTAL. The insert
        // assembled next lists instance most and least, host most and least, device path,
        // incremental ID and set ID, which is the order obj2Statement binds.
        DELETE_INCREMENTAL_STATEMENT = stringTable[25] + TABLE_NAME + "";

        //

        // INSERT statement

        //

        INSERT_STATEMENT = stringTable[18] + TABLE_NAME + stringTable[12] + MYSQLINSTANCE_ID_MOST + "" + MYSQLINSTANCE_ID_LEAST + stringTable[13] + HOST_ID_MOST + stringTable[13] + HOST_ID_LEAST + stringTable[13] + DEVICE_PATH + stringTable[13]
                                      + INCREMENTAL_ID + stringTable[13] + SET_ID + stringTable[24];

        SELECT_PK_STATEMENT = initSelectPKStatement(peer);

        // Replaces the SELECT_PK_WHERE_CLAUSE set from initWhereClause above. Both builders append
        // the same seven columns in the same order.
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

        // Peer-defined select statements

        StringBuffer buf = new StringBuffer(SELECT_STATEMENT);
        // The space separates the table name at the end of the base statement from the first
        // filter fragment.
        buf.append(" ");
        buf.append(stringTable[6]);
        // Filters on the two host ID halves, which are the only values doGetAllHost binds;
        // INCREMENTAL_ID is appended after further fragments.
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[14]);
        buf.append(stringTable[31]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[23]);

        SELECT_ALL_BY_HOST_STATEMENT = buf.toString();

        // Peer-defined select statements

        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Five keyed columns: instance most, instance least, host most, host least, set.
        // doGetAllByInstanceHostSet binds parameters 1 to 5 in exactly this order.
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[14]);
        buf.append(stringTable[31]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[20]);

        SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT = buf.toString();

        // Peer-defined select statements

        buf = new StringBuffer(SELECT_COUNT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Same five columns in the same order as the select above, starting from the count base;
        // doGetCountByInstanceHostSet binds them.
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[14]);
        buf.append("");

        SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT = buf.toString();

        // Peer-defined select statements

        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Host halves, set and device path, then a flag expression on FLAGS_COL.
        // doGetAllByHostPartitionSetNotFlags binds the four key values as parameters 1 to 4 before
        // the flag values.
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[5]);
        buf.append(stringTable[27] + FLAGS_COL + stringTable[29]);
        buf.append(stringTable[22]);

        SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT = buf.toString();

        buf = new StringBuffer(DELETE_INCREMENTAL_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Here the incremental ID comes first, unlike the primary-key clause where the instance
        // halves lead. doDeleteAllByIncremental binds incremental, host most, host least, set,
        // device path.
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[17]);

        SET_DELETE_ALL_BY_INCRMENTAL = buf.toString();

        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Same column order as the delete above; doGetAllByIncremental binds it with identical
        // indexes.
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[17]);

        SELECT_ALL_BY_INCRMENTAL = buf.toString();

        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Three parameters: host most, host least, set, as bound by doGetAllByHostSet.
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[17]);

        SELECT_ALL_BY_HOST_SET = buf.toString();

        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Seven parameters, with the instance halves first and the incremental ID before the host
        // halves; doGetByInstanceIncremental binds them in this order.
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[17]);

        SELECT_ALL_BY_INSTANCE_INCRMENTAL = buf.toString();

        buf = new StringBuffer(SELECT_STATEMENT);
        buf.append(" ");
        buf.append(stringTable[6]);
        // Only the two instance halves, as doGetAllByInstance binds them.
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[17]);

        SELECT_ALL_BY_INSTANCE = buf.toString();

        // The flag statements start from their own fragment followed by TABLE_NAME, not from one
        // of the base statements.
        buf = new StringBuffer(stringTable[21]);
        buf.append(TABLE_NAME);
        buf.append(stringTable[32]);
        buf.append(FLAGS_COL);
        buf.append(stringTable[16] + FLAGS_COL + stringTable[29]);
        buf.append(stringTable[19]);
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[7]);
        buf.append("");

        SET_INCREMENTAL_FLAGS_STATEMENT = buf.toString();

        buf = new StringBuffer(stringTable[21]);
        buf.append(TABLE_NAME);
        buf.append(stringTable[32]);
        buf.append(FLAGS_COL);
        buf.append(stringTable[26] + FLAGS_COL + stringTable[28]);
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[7]);
        buf.append("");

        UNSET_INCREMENTAL_FLAGS_STATEMENT = buf.toString();
    }

    protected static String initSelectPKWhereClause()
    {
        // Seven key columns in the order psSetPK and doGetByPKPS bind them: instance most, least,
        // host most, least, incremental, set, device path. The device path comes last here, but
        // fifth in the insert.
        StringBuffer buf = new StringBuffer(stringTable[6]);
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[7]);
        buf.append("");
        return buf.toString();
    }

    protected static String initWhereClause()
    {
        // Builds the same seven-column clause as initSelectPKWhereClause, column for column. A
        // change to one leaves WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE different unless it is
        // mirrored in the other.
        StringBuffer buf = new StringBuffer(stringTable[6]);
        buf.append(MYSQLINSTANCE_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(MYSQLINSTANCE_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_MOST);
        buf.append(stringTable[5]);
        buf.append(HOST_ID_LEAST);
        buf.append(stringTable[5]);
        buf.append(INCREMENTAL_ID);
        buf.append(stringTable[5]);
        buf.append(SET_ID);
        buf.append(stringTable[5]);
        buf.append(DEVICE_PATH);
        buf.append(stringTable[7]);
        buf.append("");
        return buf.toString();
    }

    protected void _doInsertPS(final BaseObject obj, final PreparedStatement ps) throws OMException
    {
        // Binds the object's values through obj2Statement and executes the insert. Any
        // SQLException, including the one obj2Statement raises for an object that is not new,
        // becomes an OMException and leaves the object unmarked. markObjectSaved runs only after
        // executeUpdate returns.
        BaseMYSQLIncremental table = (BaseMYSQLIncremental)obj;
        try
        {
            obj2Statement(table, ps);
            ps.executeUpdate();
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[4], e);
        }
        markObjectSaved(obj);
    }

    protected String[] getCOLUMNS()
    {
        return COLUMNS;
    }

    /**
     * Returns the database name shared on Peer rather than a value defined for this table.
     */
    protected String getDATABASE_NAME()
    {
        return Peer.DATABASE_NAME;
    }

    protected String getDELETE_STATEMENT()
    {
        return DELETE_STATEMENT;
    }

    /**
     * Gives the base class access to the private INSERT_STATEMENT.
     */
    protected String getINSERT_STATEMENT()
    {
        return INSERT_STATEMENT;
    }

    protected int getNumColumns()
    {
        return numColumns;
    }

    /**
     * PRIMARYKEY is not assigned in this class; the value comes from the field inherited from
     * Peer.
     */
    protected String getPRIMARYKEY()
    {
        return PRIMARYKEY;
    }

    protected String getSELECT_PK_STATEMENT()
    {
        return SELECT_PK_STATEMENT;
    }

    protected String getSELECT_PK_WHERE_CLAUSE()
    {
        return SELECT_PK_WHERE_CLAUSE;
    }

    protected String getSELECT_STATEMENT()
    {
        return SELECT_STATEMENT;
    }

    protected String getTABLE_NAME()
    {
        return TABLE_NAME;
    }

    protected String getUPDATE_STATEMENT()
    {
        return UPDATE_STATEMENT;
    }

    protected String getWHERE_CLAUSE()
    {
        return WHERE_CLAUSE;
    }

    protected BaseObject newObject()
    {
        // Supplies a fresh MYSQLIncremental on each call.
        return new MYSQLIncremental();
    }

    protected void obj2Statement(final BaseObject obj, final PreparedStatement ps) throws SQLException
    {
        // Fills insert parameters 1 to 7 in the insert's column order: instance most and least
        // bits, host most and least bits, device path, incremental ID, set ID. Objects whose isNew
        // is false are refused with a SQLException before ps is touched.
        BaseMYSQLIncremental table = (BaseMYSQLIncremental)obj;
        if(!table.isNew())
        {
            throw new SQLException(stringTable[33]);
        }
        int i = 1;
        ps.setLong(i++, table.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
        ps.setLong(i++, table.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
        // The host comes from the instance's host, not from the incremental, while the device
        // path, incremental ID and set ID come from the incremental.
        ps.setLong(i++, table.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
        ps.setLong(i++, table.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
        ps.setString(i++, table.getIncremental().getDevice().getDevicePath());
        ps.setLong(i++, table.getIncremental().getIncrementalID());
        ps.setLong(i++, table.getIncremental().getSet().getSetID());
    }

    protected void psSetPK(final BaseObject obj, final PreparedStatement ps) throws SQLException
    {
        // Binds the seven key values in primary-key clause order, where incremental and set come
        // before the device path, which differs from obj2Statement. Every value is reached through
        // the instance and incremental chains, so a null anywhere in them ends the call with a
        // NullPointerException.
        BaseMYSQLIncremental table = (BaseMYSQLIncremental)obj;
        int i = 1;
        ps.setLong(i++, table.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
        ps.setLong(i++, table.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
        ps.setLong(i++, table.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
        ps.setLong(i++, table.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
        ps.setLong(i++, table.getIncremental().getIncrementalID());
        ps.setLong(i++, table.getIncremental().getSet().getSetID());
        ps.setString(i++, table.getIncremental().getDevice().getDevicePath());
    }

    protected void rs2Obj(final BaseObject obj, final ResultSet rs) throws OMException, SQLException
    {
        // Reads the row by bare column names, loads the referenced instance and incremental,
        // stores both on the object and marks it saved. The row's host ID columns are not read;
        // the host always comes from the loaded instance.
        BaseMYSQLIncremental table = (BaseMYSQLIncremental)obj;
        Host host = null;
        Set set = null;
        Partition partition = null;
        MYSQLInstance instance = null;

        //
        // create mysqlInstancePK
        //
        UUID instanceId = new UUID(rs.getLong(MYSQLINSTANCE_ID_MOST_COL), rs.getLong(MYSQLINSTANCE_ID_LEAST_COL));
        //
        // create incremental pk
        //
        long incrementalID = rs.getLong(INCREMENTAL_ID_COL);
        long setID = rs.getLong(SET_ID_COL);
        String devicePath = rs.getString(DEVICE_PATH_ID);
        //
        // get objects
        //
        try
        {
            // Looks up the instance by the UUID rebuilt from the two halves; for example, columns
            // holding 5 and 9 give new UUID(5, 9). OMNotFoundException is converted so that
            // callers see an OMException naming the missing ID.
            instance = MYSQLInstancePeer.doGetByPK(instanceId);
        }
        catch(OMNotFoundException e2)
        {
            throw new OMException(stringTable[34] + instanceId + stringTable[36]);
        }
        table.setMysqlInstance(instance);

        Incremental incremental = null;
        try
        {
            // The host halves are taken from the instance just loaded, which is why the instance
            // lookup has to succeed first.
            incremental = IncrementalPeer.doGetByPK(incrementalID, setID, devicePath, instance.getHost().getHostID().getMostSignificantBits(), instance.getHost().getHostID().getLeastSignificantBits());
        }
        catch(OMNotFoundException e)
        {
            throw new OMException(stringTable[35] + incrementalID + stringTable[36]);
        }
        table.setIncremental(incremental);
        // The device path read from the row is also stored directly on the object, in addition to
        // the incremental's own device.
        table.setDevicePath(devicePath);
        // Reached only when both lookups succeed; any exception above leaves the object unmarked.
        markObjectSaved(table);
    }

    public static MYSQLIncremental doGetByPK(final MYSQLInstance instance, final Partition partition, final Incremental incremental, final Set set) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Gets an embedded connection and delegates to the Connection overload, closing the
            // connection in finally. A SQLException while getting the connection becomes an
            // OMException.
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(instance, partition, incremental, set, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static MYSQLIncremental doGetByPK(final long mysqlInstanceIDMost, final long mysqlInstanceIDLeast, final long hostIDMost, final long hostIDLeast, final String devicePath, final long incrementalID, final long setID)
            throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Same wrapper for callers holding raw ID halves instead of objects.
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(mysqlInstanceIDMost, mysqlInstanceIDLeast, hostIDMost, hostIDLeast, devicePath, incrementalID, setID, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static MYSQLIncremental doGetByPK(final MYSQLInstance instance, final Partition partition, final Incremental incremental, final Set set, final Connection conn) throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        MYSQLIncremental table = null;
        try
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(stringTable[10] + SELECT_PK_STATEMENT);
            }
            // Prepares the statement on the caller's connection, which stays open; only the
            // statement is closed in finally.
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            return doGetByPKPS(instance, partition, incremental, set, ps);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[9], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    public static MYSQLIncremental doGetByPK(final long mysqlInstanceIDMost, final long mysqlInstanceIDLeast, final long hostIDMost, final long hostIDLeast, final String devicePath, final long incrementalID, final long setID, final Connection conn)
            throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        MYSQLIncremental table = null;
        try
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(stringTable[10] + SELECT_PK_STATEMENT);
            }
            // Same as the object overload, on the caller's connection; only the prepared statement
            // is closed here.
            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            return doGetByPKPS(mysqlInstanceIDMost, mysqlInstanceIDLeast, hostIDMost, hostIDLeast, devicePath, incrementalID, setID, ps);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[9], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    private static MYSQLIncremental doGetByPKPS(final MYSQLInstance instance, final Partition partition, final Incremental incremental, final Set set, final PreparedStatement ps) throws OMException, OMNotFoundException
    {
        // Splits the objects into the seven key values. The device path comes from partition and
        // the host from the instance's host, so the host of incremental and set plays no part.
        return doGetByPKPS(instance.getMysqlInstanceID().getMostSignificantBits(), instance.getMysqlInstanceID().getLeastSignificantBits(), instance.getHost().getHostID().getMostSignificantBits(), instance.getHost().getHostID()
                                                                                                                                                                                                                          .getLeastSignificantBits(), partition.getDevicePath(), incremental.getIncrementalID(), set.getSetID(), ps);
    }

    private static MYSQLIncremental doGetByPKPS(final long mysqlInstanceIDMost, final long mysqlInstanceIDLeast, final long hostIDMost, final long hostIDLeast, final String devicePath, final long incrementalID, final long setID, final PreparedStatement ps)
            throws OMException, OMNotFoundException
    {
        MYSQLIncremental table = new MYSQLIncremental();
        try
        {
            // Parameters 1 to 7 follow primary-key order, matching psSetPK, and the inherited
            // _doSelect then fills the new object, which is returned.
            ps.setLong(1, mysqlInstanceIDMost);
            ps.setLong(2, mysqlInstanceIDLeast);
            ps.setLong(3, hostIDMost);
            ps.setLong(4, hostIDLeast);
            ps.setLong(5, incrementalID);
            ps.setLong(6, setID);
            ps.setString(7, devicePath);
            //
            // Just use the generic _doSelect()
            _doSelect(table, ps);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[43], e);
        }
        return table;
    }

    public static Records doGetAllHost(final Host host, final int start, final int limit) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper; closeConnection runs in finally whether or not the
            // query succeeds.
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllHost(host, conn, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static Records doGetAllHost(final Host host, final Connection conn, final int start, final int limit) throws OMException, OMNotFoundException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;

        try
        {
            // start and limit pass unchanged to _doMultipleSelect, which receives a fresh peer
            // along with the bound statement.
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_STATEMENT);

            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());

            return (_doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, limit));
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[8], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    public static Records doGetAllByInstanceHostSet(final MYSQLInstance instance, final Host host, final Set set, final int start, final int limit) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper for the object form, closed in finally.
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByInstanceHostSet(instance, host, set, conn, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static Records doGetAllByInstanceHostSet(final long mysqlInstanceIDMost, final long mysqlInstanceIDLeast, final long hostIDMost, final long hostIDLeast, final long setID, final int start, final int limit)
            throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper for the raw-ID form.
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByInstanceHostSet(mysqlInstanceIDMost, mysqlInstanceIDLeast, hostIDMost, hostIDLeast, setID, conn, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static Records doGetAllByInstanceHostSet(final MYSQLInstance instance, final Host host, final Set set, final Connection conn, final int start, final int limit) throws OMException, OMNotFoundException
    {
        // Converts the objects to raw halves and the set ID, then reuses the raw overload on the
        // same connection, which is where errors are wrapped.
        return doGetAllByInstanceHostSet(instance.getMysqlInstanceID().getMostSignificantBits(), instance.getMysqlInstanceID().getLeastSignificantBits(), host.getHostID().getMostSignificantBits(), host.getHostID()
                                                                                                                                                                                                            .getLeastSignificantBits(), set.getSetID(), conn, start, limit);
    }

    public static Records doGetAllByInstanceHostSet(final long mysqlInstanceIDMost, final long mysqlInstanceIDLeast, final long hostIDMost, final long hostIDLeast, final long setID, final Connection conn, final int start, final int limit)
            throws OMException, OMNotFoundException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;

        try
        {
            // Binding follows setup's column order for this statement: instance most, instance
            // least, host most, host least, set.
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT);

            ps.setLong(1, mysqlInstanceIDMost);
            ps.setLong(2, mysqlInstanceIDLeast);
            ps.setLong(3, hostIDMost);
            ps.setLong(4, hostIDLeast);
            ps.setLong(5, setID);

            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[0], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    public static int doGetCountByInstanceHostSet(final MYSQLInstance instance, final Host host, final Set set, final int start, final int limit) throws OMException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper for the count.
            conn = DataEngine.getEmbeddedConnection();
            return doGetCountByInstanceHostSet(instance, host, set, conn, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static int doGetCountByInstanceHostSet(final MYSQLInstance instance, final Host host, final Set set, final Connection conn, final int start, final int limit) throws OMException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int count = 0;

        try
        {
            // Runs the count with the same five key values as the matching select and reads the
            // first column of the first row.
            ps = Peer.prepareSelectStatement(conn, SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT);

            ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
            ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
            ps.setLong(3, host.getHostID().getMostSignificantBits());
            ps.setLong(4, host.getHostID().getLeastSignificantBits());
            ps.setLong(5, set.getSetID());
            rs = ps.executeQuery();

            if(rs.next())
            {
                // When no row comes back, count keeps its initial 0, and that is what the method
                // returns.
                count = rs.getInt(1);
            }
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[0], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
        return count;
    }

    public static Records doGetAllByHostPartitionSetNotFlags(final Host host, final Set set, final Partition partition, final int flags, final int start, final int limit) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper; the connection is the last argument of the overload it
            // calls.
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByHostPartitionSetNotFlags(host, set, partition, flags, start, limit, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            closeConnection(conn);
        }
    }

    public static Records doGetAllByHostPartitionSetNotFlags(final Host host, final Set set, final Partition partition, final int flags, final int start, final int limit, final Connection conn) throws OMException, OMNotFoundException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;

        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT);

            // Binds host halves, set and the partition's device path, then flags as parameter 5
            // and the constant 0 as parameter 6, in the order setup appended them.
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            ps.setLong(3, set.getSetID());
            ps.setString(4, partition.getDevicePath());
            ps.setInt(5, flags);
            ps.setInt(6, 0);
            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[42], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    public static Records doGetAllByIncremental(Incremental incremental, final int start, final int limit) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        // Unlike the earlier wrappers, this one hands the connection to commitAndCloseConnection
        // in finally, on both the success and the exception path.
        logger.debug(stringTable[3]);
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByIncremental(incremental, start, limit, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            commitAndCloseConnection(conn);
        }
    }

    public static Records doGetAllByIncremental(final Incremental incremental, final int start, final int limit, final Connection conn) throws OMException, OMNotFoundException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INCRMENTAL);

            // Incremental ID first, then host halves taken from the incremental itself, set and
            // device path, following SET_DELETE_ALL_BY_INCRMENTAL's sibling select.
            ps.setLong(1, incremental.getIncrementalID());
            ps.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
            ps.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
            ps.setLong(4, incremental.getSet().getSetID());
            ps.setString(5, incremental.getDevice().getDevicePath());
            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[11], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    public static int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        // Returns the count from the Connection overload; the connection goes through
        // commitAndCloseConnection in finally, as in doGetAllByIncremental.
        logger.debug(stringTable[41]);
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            return doDeleteAllByIncremental(incremental, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            commitAndCloseConnection(conn);
        }
    }

    public static int doDeleteAllByIncremental(final Incremental incremental, final Connection conn) throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        int rs = 0;
        try
        {
            // Prepares SET_DELETE_ALL_BY_INCRMENTAL and runs it with executeUpdate, so the result
            // is the number of rows affected, 0 when nothing matched.
            ps = Peer.prepareSelectStatement(conn, SET_DELETE_ALL_BY_INCRMENTAL);
            // Logs whether the connection auto-commits. With auto-commit on, JDBC commits the
            // delete as soon as it executes, otherwise only when the connection is committed.
            logger.debug(stringTable[39] + conn.getAutoCommit() + stringTable[37]);
            logger.debug(stringTable[40] + incremental.getIncrementalID() + stringTable[38] + incremental.getHost().getHostID().getMostSignificantBits() + stringTable[38] + incremental.getHost().getHostID().getLeastSignificantBits()
                         + stringTable[38] + incremental.getSet().getSetID() + stringTable[38] + incremental.getDevice().getDevicePath() + stringTable[37]);
            ps.setLong(1, incremental.getIncrementalID());
            ps.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
            ps.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
            ps.setLong(4, incremental.getSet().getSetID());
            ps.setString(5, incremental.getDevice().getDevicePath());
            rs = ps.executeUpdate();
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[0], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
        return rs;
    }

    public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, final Incremental incremental) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper using commitAndCloseConnection in finally.
            conn = DataEngine.getEmbeddedConnection();
            return doGetByInstanceIncremental(instance, incremental, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            commitAndCloseConnection(conn);
        }
    }

    public static MYSQLIncremental doGetByInstanceIncremental(final MYSQLInstance instance, final Incremental incremental, final Connection conn) throws OMException, OMNotFoundException
    {
        PreparedStatement ps = null;
        // Binds instance halves, then incremental ID, host halves from the incremental, set and
        // device path, and fills one object through _doSelect.
        MYSQLIncremental table = new MYSQLIncremental();
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_INCRMENTAL);

            ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
            ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());
            ps.setLong(3, incremental.getIncrementalID());
            ps.setLong(4, incremental.getHost().getHostID().getMostSignificantBits());
            ps.setLong(5, incremental.getHost().getHostID().getLeastSignificantBits());
            ps.setLong(6, incremental.getSet().getSetID());
            ps.setString(7, incremental.getDevice().getDevicePath());

            //
            // Just use the generic _doSelect()
            _doSelect(table, ps);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[11], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
        return table;
    }

    public static Records doGetAllByInstance(MYSQLInstance instance, final int start, final int limit) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper using commitAndCloseConnection in finally.
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByInstance(instance, start, limit, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            commitAndCloseConnection(conn);
        }
    }

    public static Records doGetAllByInstance(final MYSQLInstance instance, final int start, final int limit, final Connection conn) throws OMException, OMNotFoundException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE);

            // Only the two instance halves are bound, so every row of that instance is paged by
            // start and limit.
            ps.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
            ps.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());

            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[1], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    public static Records doGetAllByHostSet(final Host host, final Set set, final int start, final int limit) throws OMException, OMNotFoundException
    {
        Connection conn = null;
        try
        {
            // Embedded-connection wrapper using commitAndCloseConnection in finally.
            conn = DataEngine.getEmbeddedConnection();
            return doGetAllByHostSet(host, set, start, limit, conn);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[2], e);
        }
        finally
        {
            commitAndCloseConnection(conn);
        }
    }

    public static Records doGetAllByHostSet(final Host host, final Set set, final int start, final int limit, final Connection conn) throws OMException, OMNotFoundException
    {
        MYSQLIncrementalPeer peer = null;
        PreparedStatement ps = null;
        try
        {
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_SET);
            // Three parameters, host most, host least and set, in the order setup appended them.
            ps.setLong(1, host.getHostID().getMostSignificantBits());
            ps.setLong(2, host.getHostID().getLeastSignificantBits());
            ps.setLong(3, set.getSetID());

            return _doMultipleSelect(new MYSQLIncrementalPeer(), ps, start, limit);
        }
        catch(SQLException e)
        {
            throw new OMException(stringTable[1], e);
        }
        finally
        {
            closePreparedStmt(ps);
        }
    }

    // A single-character string gets an extra mask on its only character.
    private static char[] scrambledChars(String s)
    {
        // toCharArray returns a new array, so decode can overwrite it without touching the
        // literal. Only length-1 inputs get this extra XOR, which stacks with decode's key for
        // position 0.
        char[] chars = s.toCharArray();
        if(chars.length == 1)
        {
            chars[0] ^= 0x35;
        }
        return chars;
    }

    // Unmasks each character with a five-value rolling key.
    private static String decode(char[] chars)
    {
        // XORs each character with a key chosen by its position modulo 5; for example, position 7
        // uses the key for 7 % 5 = 2. The array is changed in place, and the result is interned,
        // so equal restored strings share one instance.
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
