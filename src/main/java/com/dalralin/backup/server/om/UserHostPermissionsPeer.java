package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * @see UserHostPermissions
 * @see Peer
 */
public class UserHostPermissionsPeer extends Peer {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UserHostPermissionsPeer.class.getName());


    protected static String TABLE_NAME;

    protected static String USER_ID_MOST_COL;
    protected static String USER_ID_LEAST_COL;
    protected static String HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST_COL;
    protected static String PERMISSIONS_COL;

    protected static String USER_ID_MOST;
    protected static String USER_ID_LEAST;
    protected static String HOST_ID_MOST;
    protected static String HOST_ID_LEAST;
    protected static String PERMISSIONS;
    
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
    protected static String SELECT_ALL_BY_HOST_ID_STATEMENT;
    protected static String DELETE_ALL_BY_USER_ID_STATEMENT;
    protected static String DELETE_ALL_BY_HOST_ID_STATEMENT;
    protected static String SELECT_BY_USER_HOST_STATEMENT;

    // array that stores decoded strings
    private static final String[] decodedStrings;

    static {
        // decode the string table
        String[] strings = new String[28];
        strings[0] = xorCharsToString(stringToChars(""));
        strings[1] = xorCharsToString(stringToChars(""));
        strings[2] = xorCharsToString(stringToChars(""));
        strings[3] = xorCharsToString(stringToChars(""));
        strings[4] = xorCharsToString(stringToChars(""));
        strings[5] = xorCharsToString(stringToChars(""));
        strings[6] = xorCharsToString(stringToChars(""));
        strings[7] = xorCharsToString(stringToChars(""));
        strings[8] = xorCharsToString(stringToChars(""));
        strings[9] = xorCharsToString(stringToChars(""));
        strings[10] = xorCharsToString(stringToChars(""));
        strings[11] = xorCharsToString(stringToChars(""));
        strings[12] = xorCharsToString(stringToChars(""));
        strings[13] = xorCharsToString(stringToChars(""));
        strings[14] = xorCharsToString(stringToChars(""));
        strings[15] = xorCharsToString(stringToChars(""));
        strings[16] = xorCharsToString(stringToChars(""));
        strings[17] = xorCharsToString(stringToChars(""));
        strings[18] = xorCharsToString(stringToChars(""));
        strings[19] = xorCharsToString(stringToChars(""));
        strings[20] = xorCharsToString(stringToChars(""));
        strings[21] = xorCharsToString(stringToChars(""));
        strings[22] = xorCharsToString(stringToChars(""));
        strings[23] = xorCharsToString(stringToChars(""));
        strings[24] = xorCharsToString(stringToChars(""));
        strings[25] = xorCharsToString(stringToChars(""));
        strings[26] = xorCharsToString(stringToChars(""));
        strings[27] = xorCharsToString(stringToChars(""));
        decodedStrings = strings;

        // initialize table names, column names
        TABLE_NAME = xorCharsToString(stringToChars(""));
        USER_ID_MOST_COL = xorCharsToString(stringToChars(""));
        USER_ID_LEAST_COL = xorCharsToString(stringToChars(""));
        HOST_ID_MOST_COL = xorCharsToString(stringToChars(""));
        HOST_ID_LEAST_COL = xorCharsToString(stringToChars(""));
        PERMISSIONS_COL = xorCharsToString(stringToChars(""));
        
        USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
        USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
        HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
        HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
        PERMISSIONS = TABLE_NAME + "" + PERMISSIONS_COL;
        
        // other initialization
		numColumns = 1;
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_USER_ID_STATEMENT = null;
		SELECT_ALL_BY_HOST_ID_STATEMENT = null;
		DELETE_ALL_BY_USER_ID_STATEMENT = null;
		DELETE_ALL_BY_HOST_ID_STATEMENT = null;
		SELECT_BY_USER_HOST_STATEMENT = null;

		setup();
    }

    protected static void setup() {
        UserHostPermissionsPeer baseUserHostPermissionsPeer = new UserHostPermissionsPeer();
  
        COLUMNS = new String[numColumns];
        
        COLUMNS[0] = PERMISSIONS;
  
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        
        UPDATE_STATEMENT = initUpdateStatement(baseUserHostPermissionsPeer);
        DELETE_STATEMENT = initDeleteStatement(baseUserHostPermissionsPeer);
        SELECT_STATEMENT = decodedStrings[14] + TABLE_NAME + "";
  
        INSERT_STATEMENT = decodedStrings[16] + TABLE_NAME + decodedStrings[19] + PERMISSIONS + decodedStrings[21] + USER_ID_MOST + decodedStrings[21] + USER_ID_LEAST + decodedStrings[21] + HOST_ID_MOST + decodedStrings[21] + HOST_ID_LEAST + decodedStrings[18];
  
        SELECT_PK_STATEMENT = initSelectPKStatement(baseUserHostPermissionsPeer);
        StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(decodedStrings[15]);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[22]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[17]);
        SELECT_ALL_BY_HOST_ID_STATEMENT = sb.toString();
  
        sb = new StringBuffer(SELECT_STATEMENT);
        sb.append(decodedStrings[15]);
        sb.append(decodedStrings[19]);
        sb.append(USER_ID_MOST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[22]);
        sb.append(USER_ID_LEAST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[17]);
        SELECT_ALL_BY_USER_ID_STATEMENT = sb.toString();
  
        sb = new StringBuffer(decodedStrings[20]);
        sb.append(TABLE_NAME);
        sb.append(decodedStrings[15]);
        sb.append(decodedStrings[19]);
        sb.append(USER_ID_MOST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[22]);
        sb.append(USER_ID_LEAST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[17]);
        DELETE_ALL_BY_USER_ID_STATEMENT = sb.toString();
  
        sb = new StringBuffer(decodedStrings[20]);
        sb.append(TABLE_NAME);
        sb.append(decodedStrings[15]);
        sb.append(decodedStrings[19]);
        sb.append(HOST_ID_MOST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[22]);
        sb.append(HOST_ID_LEAST);
        sb.append(decodedStrings[6]);
        sb.append(decodedStrings[17]);
        DELETE_ALL_BY_HOST_ID_STATEMENT = sb.toString();
  
    }

    protected static String initSelectPKWhereClause() {
          StringBuffer whereClause = new StringBuffer(decodedStrings[5]);
          whereClause.append(USER_ID_MOST);
          whereClause.append(decodedStrings[7]);
          whereClause.append(USER_ID_LEAST);
          whereClause.append(decodedStrings[7]);
          whereClause.append(HOST_ID_MOST);
          whereClause.append(decodedStrings[7]);
          whereClause.append(HOST_ID_LEAST);
          whereClause.append(decodedStrings[6]);
          whereClause.append("");
      
          return whereClause.toString();
      }

    protected static String initWhereClause() {
        StringBuffer whereClause = new StringBuffer(decodedStrings[5]);
        whereClause.append(USER_ID_MOST);
        whereClause.append(decodedStrings[7]);
        whereClause.append(USER_ID_LEAST);
        whereClause.append(decodedStrings[7]);
        whereClause.append(HOST_ID_MOST);
        whereClause.append(decodedStrings[7]);
        whereClause.append(HOST_ID_LEAST);
        whereClause.append(decodedStrings[27]);

        return whereClause.toString();
    }

    @Override
    protected BaseObject newObject() {
        return new UserHostPermissions(null, null);
    }

    // getByXXXX static methods
   /**
    * Select all userHostPermissionss in the datbase to which User user is related.
    * @param int start The first row to return.
    * @param int count The number of rows to return.
    * @return Records A listing of those user host permissions
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException If an instance needed for a required link does not exist.
    * @see com.dalralin.util.om.Records
    * @see User
    */
    public static Records doGetByUser(User user, int start, int count)
        throws OMException, OMNotFoundException {
        return doGetByUser( user.getUserID(), start, count);
    }

   /**
    * Select all userHostPermissionss in the datbase to which User user is related.
    * @param UUID userID The unique identifier of the user.
    * @param int start The first row to return.
    * @param int count The number of rows to return.
    * @return Records A listing of those user host permissions
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException If an instance needed for a required link does not exist.
    * @see com.dalralin.util.om.Records
    * @see User
    */
    public static Records doGetByUser(UUID userID, int start, int count)
        throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByUser( userID, conn, start, count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[3], e);
        } finally {
            closeConnection(conn);
        }
    }

   /**
    * Select all userHostPermissionss in the datbase to which User user is related.
    * @param UUID userID The unique identifier of the user.
    * @param Connection conn The connection to use for this database access
    * @param int start The first row to return.
    * @param int count The number of rows to return.
    * @return Records A listing of those user host permissionss
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException If an instance needed for a required link does not exist.
    * @see com.dalralin.util.om.Records
    * @see User
    */
    public static Records doGetByUser(UUID userID, Connection conn, int start, int count)
        throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            // Use SELECT_ALL_BY_USER_ID_STATEMENT
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_USER_ID_STATEMENT);

            ps.setLong(1, userID.getMostSignificantBits());
            ps.setLong(2, userID.getLeastSignificantBits());

            UserHostPermissionsPeer peer = new UserHostPermissionsPeer();
            return _doMultipleSelect(peer, ps, start,count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[2], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

   /**
    * Select all userHostPermissionss in the datbase to which Host host is related.
    * @param int start The first row to return.
    * @param int count The number of rows to return.
    * @return Records A listing of those user host permissions
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException If an instance needed for a required link does not exist.
    * @see com.dalralin.util.om.Records
    * @see Host
    */
    public static Records doGetByHost(Host host, int start, int count)
        throws OMException, OMNotFoundException {
        return doGetByHost( host.getHostID(), start, count);
    }

   /**
    * Select all userHostPermissions in the datbase to which Host host is related.
    * @param UUID hostID The unique identifier of the host.
    * @param int start The first row to return.
    * @param int count The number of rows to return.
    * @return Records A listing of those user host permissions
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException If an instance needed for a required link does not exist.
    * @see com.dalralin.util.om.Records
    * @see Host
    */
    public static Records doGetByHost(UUID hostID, int start, int count)
        throws OMException, OMNotFoundException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByHost( hostID, conn, start, count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[3], e);
        } finally {
            closeConnection(conn);
        }
    }

   /**
    * Select all userHostPermissionss in the datbase to which Host host is related.
    * @param UUID hostID The unique identifier of the host.
    * @param Connection conn The connection to use for this database access
    * @param int start The first row to return.
    * @param int count The number of rows to return.
    * @return Records A listing of those user host permissionss
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException If an instance needed for a required link does not exist.
    * @see com.dalralin.util.om.Records
    * @see Host
    */
    public static Records doGetByHost(UUID hostID, Connection conn, int start, int count)
        throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        try {
            // Use SELECT_ALL_BY_HOST_ID_STATEMENT
            ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_HOST_ID_STATEMENT);

            ps.setLong(1, hostID.getMostSignificantBits());
            ps.setLong(2, hostID.getLeastSignificantBits());

            UserHostPermissionsPeer peer = new UserHostPermissionsPeer();
            return _doMultipleSelect(peer, ps, start,count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[0], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

   /**
    * Select all userHostPermissions in the datbase to which User user and Host host relate.
    * @param User user The user to match.
    * @param Host host The host to match.
    * @return Records A listing of those user host permissions
    * @throws OMException If any problems occur.
    * @throws OMNotFoundException if the select fails to return results For example, because there is no such row in the database.
    * @see User
    * @see Host
    */
    public static UserHostPermissions doGetByUserHost(User user, Host host)
        throws OMException, OMNotFoundException {
        return doGetByPK( user.getUserID(), host.getHostID());
    }

    // getByPK methods
	/**
     * Return the database record whose primary key is user and host
     * @param userID the unique identifier of user
     * @param hostID the unique identifier of host
     * @return UserHostPermissions
     * @throws OMException - A database error occurred
     * @throws OMNotFoundException - A record was not found whose primary key is user and host
     */
    public static UserHostPermissions doGetByPK(UUID userID,
            UUID hostID) throws OMException, OMNotFoundException {

        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(userID, hostID, conn);
        }
        catch (SQLException e) {
            throw new OMException(decodedStrings[3], e);
        }
        finally {
            closeConnection(conn);
        }
    }

    /**
     * Return the database record whose primary key is user and host
     * @param userID the unique identifier of user
     * @param hostID the unique identifier of host
     * @param Connection conn The connection object to use for database access
     * @return UserHostPermissions
     * @throws OMException - A database error occurred
     * @throws OMNotFoundException - A record was not found whose primary key is user and host
     */
    public static UserHostPermissions doGetByPK(UUID userID,
            UUID hostID, Connection conn) throws OMException, OMNotFoundException {

        PreparedStatement ps = null;
        UserHostPermissions baseUserHostPermissions = null;

        try {
            if( logger.isDebugEnabled() ){
            	logger.debug( decodedStrings[26]+SELECT_PK_STATEMENT );
            }

            ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
            baseUserHostPermissions = doGetByPKPS(userID, hostID, ps);
        }
        catch (SQLException e) {

            throw new OMException(decodedStrings[25], e);
        }
        finally {
            closePreparedStmt(ps);
        }
        return baseUserHostPermissions;
    }

	/**
     * Return a user_host_permissions whose primary key is user and host
     * @param PreparedStatement ps The prepared statement. The "Where" clause of this
     *                               statement will be set with the primary key values for this method.
     * @param userID the unique identifier of user
     * @param hostID the unique identifier of host
     * @return userHostPermissions
     * @throws OMException - A database error occurred
     * @throws OMNotFoundException - A record was not found whose primary key is user and host
     */
    private static UserHostPermissions doGetByPKPS(UUID userID, UUID hostID, PreparedStatement ps)
            throws OMException, OMNotFoundException {
        UserHostPermissions baseUserHostPermissions = new
                UserHostPermissions(new User(userID), new Host(hostID) );
	
        if( logger.isDebugEnabled() ){
            StringBuffer sb = new StringBuffer(decodedStrings[12]);
            sb.append(userID.toString() );
	        sb.append(decodedStrings[13]);
	     	sb.append(hostID.toString() );
	        sb.append("");
			logger.debug(sb.toString() );
        }

        try {
            baseUserHostPermissions.getPeer().psSetPK(baseUserHostPermissions, ps); //Set PK ids only
            _doSelect(baseUserHostPermissions, ps);

        }
        catch (SQLException e) {
            throw new OMException(decodedStrings[11], e);
        }
       return baseUserHostPermissions;

    }

    // delete static methods
   /**
    * Permanently delete Host's permissions from the database.
    * @param Host host The Host whose permissions are deleted.
    * @return int The number of rows deleted
    * @throws OMException - If a problem occurs whiled attempting to delete the permissions
    * @see Host
    */
    public static int doDeleteAllByHost(Host host)
        throws OMException {
        return doDeleteAllByHost( host.getHostID() );
    }

   /**
    * Permanently delete Host's permissions from the database.
    * @param UUID hostID the unique identifier for the host
    * @return int The number of rows deleted
    * @throws OMException If a problem occurs whiled attempting to delete the permissions
    * @see Host
    */
    public static int doDeleteAllByHost(UUID hostID)
        throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doDeleteAllByHost( hostID, conn );
        } catch (SQLException e) {
            throw new OMException(decodedStrings[4], e);
        } finally {
            commitAndCloseConnection(conn);
        }
    }

   /**
    * Permanently delete Host's permissions from the database.
    * @param UUID hostID the unique identifier for the host
    * @param Connection conn - The connection to use for this database access
    * @return int The number of rows deleted
    * @throws OMException - If a problem occurs whiled attempting to delete the permissions
    * @see Host
    */
    public static int doDeleteAllByHost(UUID hostID, Connection conn)
        throws OMException {
        int rows = 0;
        PreparedStatement ps = null;
        try {
            // Use DELETE_ALL_BY_HOST_ID_STATEMENT
            ps = Peer.prepareSelectStatement(conn, DELETE_ALL_BY_HOST_ID_STATEMENT);

            ps.setLong(1, hostID.getMostSignificantBits());
            ps.setLong(2, hostID.getLeastSignificantBits());
            rows=ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[10], e);
        } finally {
            closePreparedStmt(ps);
        }
        return rows;
    }

   /**
    * Permanently delete User's permissions from the database.
    * @param User user The User whose permissions are deleted.
    * @return int The number of rows deleted
    * @throws OMException - If a problem occurs while attempting to delete the permissions
    * @see User
    */
    public static int doDeleteAllByUser(User user)
        throws OMException {
        return doDeleteAllByUser( user.getUserID() );
    }

   /**
    * Permanently delete User's permissions from the database.
    * @param UUID userID - the unique idenifier for the user
    * @return int The number of rows deleted
    * @throws OMException - If a problem occurs while attempting to delete the permissions
    * @see User
    */
    public static int doDeleteAllByUser(UUID userID)
        throws OMException {
        Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doDeleteAllByUser( userID, conn );
        } catch (SQLException e) {
            throw new OMException(decodedStrings[23], e);
        } finally {
            commitAndCloseConnection(conn);
        }
    }

   /**
    * Permanently delete User's permissions from the database.
    * @Param UUID userID The unique identifier of the user whose permissions are to be deleted
    * @param Conneciton conn The connection to use for this database access
    * @return int The number of rows deleted
    * @throws OMException - If a problem occurs while attempting to delete the permissions 
    * @see User
    */
    public static int doDeleteAllByUser(UUID userID, Connection conn)
        throws OMException {
        int rows = 0;
        PreparedStatement ps = null;
        try {
            // Use DELETE_ALL_BY_USER_ID_STATEMENT
            ps = Peer.prepareSelectStatement(conn, DELETE_ALL_BY_USER_ID_STATEMENT);

            ps.setLong(1, userID.getMostSignificantBits());
            ps.setLong(2, userID.getLeastSignificantBits());
            rows=ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[1], e);
        } finally {
            closePreparedStmt(ps);
        }
        return rows;
    }

    // helper method obj2Statement
    @Override
    protected void obj2Statement(BaseObject pObj, PreparedStatement ps)
        throws SQLException {

        BaseUserHostPermissions baseUserHostPermissions = (BaseUserHostPermissions)pObj;

        // Set Secondary columns for prepared statement
	    ps.setInt(1 , baseUserHostPermissions.getPermissions());

        // Set PK columns for prepared statement
        ps.setLong(2, baseUserHostPermissions.getUser().getUserID().getMostSignificantBits());
        ps.setLong(3, baseUserHostPermissions.getUser().getUserID().getLeastSignificantBits());
        ps.setLong(4, baseUserHostPermissions.getHost().getHostID().getMostSignificantBits());
        ps.setLong(5, baseUserHostPermissions.getHost().getHostID().getLeastSignificantBits());
    }

    //helper method rs2Obj
    @Override
    protected void rs2Obj(BaseObject pObj, ResultSet rs)
        throws OMException, SQLException {

        BaseUserHostPermissions baseUserHostPermissions =  (BaseUserHostPermissions)pObj;
        new User( new UUID() );
        new Host( new UUID() );

        User user;
        Host host;
        long MostSigBits, LeastSigBits;
        UUID uuid;

        MostSigBits = rs.getLong(USER_ID_MOST_COL);
        LeastSigBits = rs.getLong(USER_ID_LEAST_COL);
        uuid = new UUID( MostSigBits, LeastSigBits );
        try {
            user = UserPeer.doGetByPK( uuid );
        } catch (OMNotFoundException e) {
            throw new OMException(decodedStrings[8], e );
        }
        baseUserHostPermissions.setUser(user);

        MostSigBits = rs.getLong(HOST_ID_MOST_COL);
        LeastSigBits = rs.getLong(HOST_ID_LEAST_COL);
        uuid = new UUID( MostSigBits, LeastSigBits );
        try {
            host = HostPeer.doGetByPKIncludeDeleted( uuid );
        } catch (OMNotFoundException e) {
            throw new OMException(decodedStrings[9], e );
        }
        baseUserHostPermissions.setHost(host);

        baseUserHostPermissions.setPermissions(rs.getInt(PERMISSIONS_COL));
        
        markObjectSaved( pObj );
    }

    //helper method psSetPK
    @Override
    protected void psSetPK(BaseObject pObj, PreparedStatement ps)
        throws SQLException {

        BaseUserHostPermissions baseUserHostPermissions = (BaseUserHostPermissions)pObj;

        // Set PK columns for prepared statement
        ps.setLong(1, baseUserHostPermissions.getUser().getUserID().getMostSignificantBits());
        ps.setLong(2, baseUserHostPermissions.getUser().getUserID().getLeastSignificantBits());
        ps.setLong(3, baseUserHostPermissions.getHost().getHostID().getMostSignificantBits());
        ps.setLong(4, baseUserHostPermissions.getHost().getHostID().getLeastSignificantBits());
    }

    // getter methods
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

    // called from insert()
    @Override
    protected void _doInsertPS(BaseObject pObj, PreparedStatement ps)
        throws OMException {

        BaseUserHostPermissions baseUserHostPermissions = (BaseUserHostPermissions)pObj;

        try {
            obj2Statement((BaseUserHostPermissions)baseUserHostPermissions, ps);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[24], e);
        }
        
        markObjectSaved( baseUserHostPermissions );
    }
	
    // XOR decoder methods for decoding strings
    private static char[] stringToChars(String str){
        char[] chars = str.toCharArray();
        // a single character gets an extra mask of its own
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }
    private static String xorCharsToString(char[] st) {
        if (st.length == 0) return "";
        int i = 0;
        do {
            st[i] ^= (i%5==0?51:(i%5==1?35:(i%5==2?2:(i%5==3?96:95))));
            i++;
        } while (i < st.length);
        return (new String(st)).intern();
    }

}
