/*
 * Maps cluster node records, each keyed by a server UUID, to a single database table. A static
 * block derives column names, qualified column names and SQL texts once at class load, and setup()
 * combines them into the insert, select, update, delete and key where-clause statements. Static
 * query methods bind parameters to a prepared statement and pass it to inherited select helpers.
 * The overridden instance hooks move fields between ClusterNode objects and JDBC statements or
 * result sets. Each public query has a form that opens and closes an embedded connection and a
 * form that uses a caller's connection and leaves it open.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ClusterNodePeer extends Peer {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned in the static block before any query method can run.
     */
    private static Logger LOG;

    protected static String TABLE_NAME;

    /**
     * The _COL fields hold bare column names, which rs2Obj uses to read result sets; the fields
     * without the suffix join TABLE_NAME to the bare name and are used in the SQL texts.
     */
    protected static String SERVER_ID_MOST_COL;

    protected static String SERVER_ID_LEAST_COL;

    protected static String HOST_NAME_COL;

    protected static String SERVER_TYPE_COL;

    protected static String MODULUS_COL;

    protected static String PUBLIC_EXPONENT_COL;

    protected static String FLAGS_COL;

    /**
     * The server UUID is stored as two signed long columns holding its most and least significant
     * bits, which together form the primary key.
     */
    protected static String SERVER_ID_MOST;

    protected static String SERVER_ID_LEAST;

    protected static String HOST_NAME;

    protected static String SERVER_TYPE;

    protected static String MODULUS;

    protected static String PUBLIC_EXPONENT;

    protected static String FLAGS;

    /**
     * The number of columns for instances of this class
     */
    protected static int numColumns;

    /**
     * An Array of the columns used for instances of this class
     */
    protected static String[] COLUMNS;

    /**
     * A where clause that matches the PRIMARYKEY on an instance of this class
     */
    protected static String WHERE_CLAUSE;

    /**
     * A where clause that matches the PRIMARYKEY on an instance of this class
     */
    protected static String SELECT_PK_WHERE_CLAUSE;

    /**
     * The prepared statement used for inserting into this table
     */
    private static String INSERT_STATEMENT;

    /**
     * The prepared statement used for updating this table
     */
    protected static String UPDATE_STATEMENT;

    /**
     * The prepared statement used for deleting from this table
     */
    protected static String DELETE_STATEMENT;

    /**
     * The base select statement used for selecting data from this table
     */
    protected static String SELECT_STATEMENT;

    /**
     * The select statement used for selecting by the PRIMARYKEY on this table
     */
    protected static String SELECT_PK_STATEMENT;

    /**
     * The statements from here down are derived in setup() from SELECT_STATEMENT, and the query
     * methods below bind their parameters.
     */
    protected static String SELECT_ALL_BY_SERVER_TYPE_STATEMENT;

    protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;

    protected static String SELECT_BY_HOST_NAME_STATEMENT;

    protected static String SELECT_BY_PUBLIC_KEY_STATEMENT;

    /**
     * Holds 22 indexed fragments used to assemble the SQL texts, along with the messages passed to
     * OMException and the debug log; code refers to them only by index.
     */
    private static final String[] strings;

    /**
     * Static initialization of statics
     */
    static {
        strings = new String[] {
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ),
            xorCharsToString( stringToChars( "" ) ) };

        // The column fields must be assigned before the qualified names below, because string
        // concatenation with a still-null field would embed the text "null".
        LOG = Logger.getLogger( ClusterNodePeer.class.getName() );

        TABLE_NAME = xorCharsToString( stringToChars( "" ) );
        SERVER_ID_MOST_COL = xorCharsToString( stringToChars( "" ) );
        SERVER_ID_LEAST_COL = xorCharsToString( stringToChars( "" ) );
        HOST_NAME_COL = xorCharsToString( stringToChars( "" ) );
        SERVER_TYPE_COL = xorCharsToString( stringToChars( "" ) );
        MODULUS_COL = xorCharsToString( stringToChars( "" ) );
        PUBLIC_EXPONENT_COL = xorCharsToString( stringToChars( "" ) );
        FLAGS_COL = xorCharsToString( stringToChars( "" ) );

        SERVER_ID_MOST = TABLE_NAME + "" + SERVER_ID_MOST_COL;
        SERVER_ID_LEAST = TABLE_NAME + "" + SERVER_ID_LEAST_COL;
        HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
        SERVER_TYPE = TABLE_NAME + "" + SERVER_TYPE_COL;
        MODULUS = TABLE_NAME + "" + MODULUS_COL;
        PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
        FLAGS = TABLE_NAME + "" + FLAGS_COL;

        // Counts only the five non-key columns in COLUMNS; the two server ID columns are not part
        // of it.
        numColumns = 5;

        // Runs last because setup() reads every field assigned above.
        setup();
    }

    /**
     * This should only be called by the static initialization method of this class.
     */
    protected static void setup() {
        // create our const dummy object
        ClusterNodePeer peer = new ClusterNodePeer();

        // initialize COLUMNS array
        COLUMNS = new String[numColumns];
        // This order (host name, type, modulus, exponent, flags) matches parameters 1 to 5 that
        // obj2Statement binds.
        int i = 0;
        COLUMNS[i++] = HOST_NAME;
        COLUMNS[i++] = SERVER_TYPE;
        COLUMNS[i++] = MODULUS;
        COLUMNS[i++] = PUBLIC_EXPONENT;
        COLUMNS[i++] = FLAGS;

        // initialize WHERE_CLAUSE
        WHERE_CLAUSE = ClusterNodePeer.initWhereClause();
        // Both where clauses are built the same way and take two parameters, the most significant
        // bits and then the least significant bits, which is the order psSetPK and doGetByPKPS
        // bind.
        SELECT_PK_WHERE_CLAUSE = ClusterNodePeer.initSelectPKWhereClause();

        // initialize UPDATE_STATEMENT
        UPDATE_STATEMENT = ClusterNodePeer.initUpdateStatement( peer );

        // initialize DELETE_STATEMENT
        DELETE_STATEMENT = ClusterNodePeer.initDeleteStatement( peer );

        // Base select; the derived select statements below append to it, so it must be set first.
        SELECT_STATEMENT = strings[14] + TABLE_NAME;
        // The seven columns here follow the same order as parameters 1 to 7 in obj2Statement, with
        // the two key columns last; reordering either one alone would store values in the wrong
        // columns.
        INSERT_STATEMENT = strings[13] + TABLE_NAME
            + strings[6] + HOST_NAME + strings[7] + SERVER_TYPE + strings[7] + MODULUS
            + strings[7] + PUBLIC_EXPONENT + strings[7] + FLAGS + strings[7] + SERVER_ID_MOST + strings[7]
            + SERVER_ID_LEAST + strings[10];
        // initialize SELECT_PK_STATEMENT
        SELECT_PK_STATEMENT = initSelectPKStatement( peer );

        // Takes no parameters and orders rows by the qualified host name column.
        SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " " + strings[8] + HOST_NAME + "";

        // Takes one parameter, the numeric server type, which doGetAllByServerType binds with
        // setInt.
        StringBuffer buf = new StringBuffer( SELECT_STATEMENT );
        buf.append( strings[9] );
        buf.append( strings[6] );
        buf.append( SERVER_TYPE );
        buf.append( strings[11] );
        buf.append( strings[15] );
        SELECT_ALL_BY_SERVER_TYPE_STATEMENT = buf.toString();

        buf = new StringBuffer( SELECT_STATEMENT );
        buf.append( strings[9] );
        buf.append( strings[6] );
        buf.append( HOST_NAME );
        buf.append( strings[11] );
        buf.append( strings[15] );
        SELECT_BY_HOST_NAME_STATEMENT = buf.toString();

        // Takes two parameters, modulus bytes and then public exponent, in the order
        // doGetAllByPublicKey binds them.
        buf = new StringBuffer( SELECT_STATEMENT );
        buf.append( strings[9] );
        buf.append( strings[6] );
        buf.append( MODULUS );
        buf.append( strings[12] );
        buf.append( PUBLIC_EXPONENT );
        buf.append( strings[11] );
        buf.append( strings[15] );
        SELECT_BY_PUBLIC_KEY_STATEMENT = buf.toString();

    }

    /**
     * Produces the same text as initWhereClause; both are kept because the base class asks for
     * each one through its own getter.
     */
    protected static String initSelectPKWhereClause() {
        StringBuffer sb = new StringBuffer( strings[16] );
        sb.append( SERVER_ID_MOST );
        sb.append( strings[12] );
        sb.append( SERVER_ID_LEAST );
        sb.append( strings[11] );
        sb.append( "" );
        return sb.toString();
    }

    protected static String initWhereClause() {
        StringBuffer sb = new StringBuffer( strings[16] );
        sb.append( SERVER_ID_MOST );
        sb.append( strings[12] );
        sb.append( SERVER_ID_LEAST );
        sb.append( strings[11] );
        sb.append( "" );
        return sb.toString();
    }

    /**
     * 
     * @param serverID
     *            serverID of the record to return
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    private static ClusterNode doGetByPKPS( UUID serverID, PreparedStatement ps )
        throws OMException, OMNotFoundException {
        // The lookup key is placed in a new ClusterNode, so the overload below can read its bits
        // and fill in the same object.
        ClusterNode object = new ClusterNode( serverID );
        doGetByPKPS( object, ps );
        return object;
    }

    private static ClusterNode doGetByPKPS( ClusterNode object, PreparedStatement ps )
        throws OMException, OMNotFoundException {

        // A null ID is rejected before any parameter is bound.
        if ( object.getServerID() == null ) {
            throw new OMException( strings[3] );
        }
        if ( LOG.isDebugEnabled() ) {
            LOG.debug( strings[4] + object.getServerID().toString() );
        }

        try {
            // populate arguments
            ps.setLong( 1, object.getServerID().getMostSignificantBits() );
            ps.setLong( 2, object.getServerID().getLeastSignificantBits() );

            // Parameters 1 and 2 must be bound before this call, because the statement's where
            // clause takes the two halves of the ID.
            ClusterNodePeer._doSelect( object, ps );

        } catch ( SQLException sqle ) {
            throw new OMException( strings[2], sqle );
        }

        return object;
    }

    public static ClusterNode doGetByPK( UUID serverID ) throws OMException, OMNotFoundException {
        Connection c = null;
        try {
            // Only a SQLException is wrapped here; an OMException or OMNotFoundException from the
            // inner call passes through unchanged, and the finally block closes the connection
            // either way.
            c = DataEngine.getEmbeddedConnection();
            return doGetByPK( serverID, c );
        } catch ( SQLException e ) {
            throw new OMException( strings[0], e );
        } finally {
            Peer.closeConnection( c );
        }
    }

    /**
     * 
     * @param serverID
     *            serverID of the record to return
     * @param c
     *            connection to use
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static ClusterNode doGetByPK( UUID serverID, Connection c )
        throws OMException, OMNotFoundException {
        // The statement is closed in finally, but the caller's connection stays open and remains
        // the caller's to close.
        PreparedStatement ps = null;
        ClusterNode object = null;
        try {
            ps = Peer.prepareSelectStatement( c, SELECT_PK_STATEMENT );
            object = ClusterNodePeer.doGetByPKPS( serverID, ps );
        } catch ( SQLException sqle ) {
            throw new OMException( strings[21], sqle );
        } finally {
            Peer.closePreparedStmt( ps );
        }

        return object;
    }

    public static Records doGetAllOrderByHostName( int startRow, int numRows )
        throws OMException, OMNotFoundException {
        Connection c = null;
        try {
            c = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByHostName( c, startRow, numRows );
        } catch ( SQLException e ) {
            throw new OMException( strings[0], e );
        } finally {
            Peer.closeConnection( c );
        }
    }

    public static Records doGetAllOrderByHostName( Connection c, int startRow, int numRows )
        throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records objects = null;
        try {
            ps = Peer.prepareSelectStatement( c, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT );
            // startRow and numRows are passed to the inherited helper unchanged.
            objects = _doMultipleSelect( new ClusterNodePeer(), ps, startRow, numRows );
        } catch ( SQLException sqle ) {
            throw new OMException( strings[20], sqle );
        } finally {
            Peer.closePreparedStmt( ps );
        }

        return objects;
    }

    public static Records doGetAllByServerType( ServerType serverType, int startRow, int numRows )
        throws OMException, OMNotFoundException {
        Connection c = null;
        try {
            c = DataEngine.getEmbeddedConnection();
            return doGetAllByServerType( serverType, c, startRow, numRows );
        } catch ( SQLException e ) {
            throw new OMException( strings[0], e );
        } finally {
            Peer.closeConnection( c );
        }
    }

    public static Records doGetAllByServerType( ServerType serverType, Connection c, int startRow,
                                                int numRows ) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records objects = null;
        try {

            ps = Peer.prepareSelectStatement( c, SELECT_ALL_BY_SERVER_TYPE_STATEMENT );
            // The type is matched by its numeric value, the same encoding obj2Statement writes and
            // rs2Obj reads back through ServerType.valueOf; a null serverType throws
            // NullPointerException here, and that exception is not wrapped.
            ps.setInt( 1, serverType.getNumericValue() );
            objects = _doMultipleSelect( new ClusterNodePeer(), ps, startRow, numRows );
        } catch ( SQLException sqle ) {
            throw new OMException( strings[19], sqle );
        } finally {
            Peer.closePreparedStmt( ps );
        }

        return objects;
    }

    public static Records doGetAllByPublicKey( PublicKey publicKey, int startRow, int numRows )
        throws OMException, OMNotFoundException {
        Connection c = null;
        try {
            c = DataEngine.getEmbeddedConnection();
            return doGetAllByPublicKey( publicKey, c, startRow, numRows );
        } catch ( SQLException e ) {
            throw new OMException( strings[0], e );
        } finally {
            Peer.closeConnection( c );
        }
    }

    public static Records doGetAllByPublicKey( PublicKey publicKey, Connection c, int startRow,
                                               int numRows ) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records objects = null;
        RSAPublicKeySpec keySpec = null;
        try {
            // The key is converted before any statement is prepared, so a conversion failure gives
            // its own OMException and leaves nothing to close.
            keySpec = CryptoUtils.getPublicKeySpec( publicKey );
        } catch ( CryptoException e1 ) {
            throw new OMException( strings[18], e1 );
        }

        try {

            ps = Peer.prepareSelectStatement( c, SELECT_BY_PUBLIC_KEY_STATEMENT );

            // Uses the same two's-complement encoding obj2Statement stores, so equal moduli
            // compare equal byte for byte; for example, 255 becomes {0x00, 0xFF}.
            ps.setBytes( 1, keySpec.getModulus().toByteArray() );
            // longValue keeps only the low 64 bits, matching the long column; a common exponent
            // such as 65537 fits unchanged.
            ps.setLong( 2, keySpec.getPublicExponent().longValue() );

            objects = _doMultipleSelect( new ClusterNodePeer(), ps, startRow, numRows );
        } catch ( SQLException sqle ) {
            throw new OMException( strings[17], sqle );
        } finally {
            Peer.closePreparedStmt( ps );
        }

        return objects;
    }

    public static ClusterNode doGetByHostName( String hostName ) throws OMException, OMNotFoundException {
        Connection c = null;
        try {
            c = DataEngine.getEmbeddedConnection();
            return doGetByHostName( hostName, c );
        } catch ( SQLException e ) {
            throw new OMException( strings[0], e );
        } finally {
            Peer.closeConnection( c );
        }
    }

    public static ClusterNode doGetByHostName( String hostName, Connection c )
        throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        // new UUID() gives the object a non-null ID; when the row is mapped through rs2Obj, the
        // stored server ID replaces it.
        ClusterNode object = new ClusterNode( new UUID() );

        try {
            ps = Peer.prepareSelectStatement( c, SELECT_BY_HOST_NAME_STATEMENT );

            ps.setString( 1, hostName );

            _doSelect( object, ps );
        } catch ( SQLException sqle ) {
            throw new OMException( strings[5], sqle );
        } finally {
            Peer.closePreparedStmt( ps );
        }

        return object;
    }

    @Override
    protected BaseObject newObject() {
        return new ClusterNode( new UUID() );
    }

    @Override
    protected void obj2Statement( BaseObject object, PreparedStatement ps )
        throws SQLException {
        // Parameters 1 to 7 follow INSERT_STATEMENT's column order; the two halves of the key are
        // bound last at 6 and 7.
        BaseClusterNode dbObject = (BaseClusterNode) object;

        ps.setString( 1, dbObject.getHostName() );
        ps.setInt( 2, dbObject.getServerType().getNumericValue() );
        ps.setBytes( 3,
                     dbObject.getModulus().toByteArray() );
        ps.setLong( 4, dbObject.getPublicExponent() );
        ps.setInt( 5, dbObject.getFlags() );
        ps.setLong( 6, dbObject.getServerID().getMostSignificantBits() );
        ps.setLong( 7, dbObject.getServerID().getLeastSignificantBits() );

    }

    /**
     * Converts a ResultSet for an instance of this class to an instance of this classes object ClusterNode
     * 
     * @param object
     *            object to populate w/ data from ResultSet
     * @param rs
     *            result set result
     */
    @Override
    protected void rs2Obj( BaseObject object, ResultSet rs )
        throws OMException, SQLException {
        BaseClusterNode dbObject = (BaseClusterNode) object;

        // The row is read by bare column name, and the UUID is rebuilt from the two halves in
        // most-then-least order.
        dbObject.setServerID( new UUID( rs.getLong( SERVER_ID_MOST_COL ), rs
            .getLong( SERVER_ID_LEAST_COL ) ) );
        dbObject.setHostName( rs.getString( HOST_NAME_COL ) );
        dbObject.setServerType( ServerType.valueOf( rs.getInt( SERVER_TYPE_COL ) ) );
        dbObject.setModulus( new BigInteger( rs.getBytes( MODULUS_COL ) ) );
        dbObject.setPublicExponent( rs.getLong( PUBLIC_EXPONENT_COL ) );
        dbObject.setFlags( rs.getInt( FLAGS_COL ) );
        // The object is marked saved only after every field has been set from the row.
        markObjectSaved( object );

    }

    @Override
    protected void psSetPK( BaseObject object, PreparedStatement ps )
        throws SQLException {

        // Binds the key in the order the where clauses expect: most significant bits as parameter
        // 1, least significant bits as parameter 2.
        BaseClusterNode dbObject = (BaseClusterNode) object;
        ps.setLong( 1, dbObject.getServerID().getMostSignificantBits() );
        ps.setLong( 2, dbObject.getServerID().getLeastSignificantBits() );

    }

    @Override
    protected String[] getCOLUMNS() {
        return COLUMNS;
    }

    @Override
    protected String getDATABASE_NAME() {
        // DATABASE_NAME is not declared in this class; the value comes from the supertype.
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
        // PRIMARYKEY is also not declared here and comes from the supertype.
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

    @Override
    protected void _doInsertPS( BaseObject obj, PreparedStatement ps )
        throws OMException {
        try {
            // obj2Statement binds all seven insert parameters before the update runs.
            obj2Statement( obj, ps );

            ps.executeUpdate();

        } catch ( SQLException sqle ) {
            throw new OMException( strings[1], sqle );
        }
        // Reached only when no SQLException was thrown, so a failed insert leaves the object
        // unmarked.
        markObjectSaved( obj );
    }

    /**
     * First unmasking step for the constant strings: a one-character input gets an extra mask.
     */
    private static char[] stringToChars( String str ) {
        // toCharArray returns a new array, so the changes below never touch the input string.
        char[] chars = str.toCharArray();
        if ( chars.length == 1 ) {
            // A one-character input is later XORed again with 105 at position 0, so its net mask
            // is 0x29 XOR 105, which is 64.
            chars[0] ^= 0x29;
        }
        return chars;
    }

    /**
     * Second unmasking step: XORs every character with a repeating five-value key.
     */
    private static String xorCharsToString( char[] chars ) {
        // Each character at index i uses key xor[i % 5]; for example, index 6 uses 44 and index 7
        // uses 33.
        final int[] xor = new int[] { 105, 44, 33, 4, 41 };
        // The early return is needed because the do-while runs once before its test and would
        // throw ArrayIndexOutOfBoundsException on chars[0] for an empty array.
        if ( chars.length == 0 ) return "";
        int i = 0;
        do {
            chars[i] ^= xor[( i % xor.length )];
            i++;
        } while ( i < chars.length );
        // The result is interned, so equal results share one pooled String instance.
        return new String( chars ).intern();
    }

}
