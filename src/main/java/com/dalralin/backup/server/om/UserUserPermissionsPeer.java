/*
 * Maps rows of one table, each linking a user to an admin by two UUIDs stored as pairs of longs
 * (most and least significant bits), to UserUserPermissions objects and back. A static initializer
 * builds every SQL string once, from the fragments in STATIC_ENCODED_VALS and the column names.
 * The instance overrides then hand these strings, and the code that binds statements and reads
 * rows, to the Peer base class. Public static methods read by user, by admin or by the user-admin
 * key, and delete by user, by admin or by one id matched against both pairs. Most come in a form
 * that opens and afterwards closes an embedded DataEngine connection, and a form that works on a
 * connection the caller supplies.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserUserPermissionsPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	private static Logger logger =
        Logger.getLogger(UserUserPermissionsPeer.class.getName());

    /**
     * Each name is produced at class load by passing a literal through longToString and then
     * stringToLong. The compound names below concatenate these, so they must stay declared after
     * them, because static fields initialize in textual order.
     */
    protected static String TABLE_NAME = stringToLong(longToString(""));
	protected static String USER_ID_MOST_COL = stringToLong(longToString(""));
	protected static String USER_ID_LEAST_COL = stringToLong(longToString(""));
	protected static String ADMIN_ID_MOST_COL = stringToLong(longToString(""));
	protected static String ADMIN_ID_LEAST_COL = stringToLong(longToString(""));

	protected static String USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
	protected static String USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;

	protected static String ADMIN_ID_MOST = TABLE_NAME + "" + ADMIN_ID_MOST_COL;
	protected static String ADMIN_ID_LEAST = TABLE_NAME + "" + ADMIN_ID_LEAST_COL;

	protected static int numColumns = 0;
	
	protected static String[] COLUMNS = null;

	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT = null;
	protected static String SELECT_ALL_BY_ADMIN_ID_STATEMENT = null;
	protected static String SELECT_BY_USER_ADMIN_STATEMENT = null;
	protected static String DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = null;
	protected static String DELETE_ALL_BY_USER_STATEMENT = null;

	protected static String DELETE_ALL_BY_ADMIN_STATEMENT = null;

	
	/**
	 * Fragments used by position in setup and in the where-clause builders. The array must stay
	 * declared above the static block: setup runs during class initialization and would otherwise
	 * read null here.
	 */
	private final static String[] STATIC_ENCODED_VALS = 
		new String[]{
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString("")),
			stringToLong(longToString("")), stringToLong(longToString("")), stringToLong(longToString(""))};
    
	static{
		// Runs once when the class is first loaded, after every static field initializer above it,
		// so all statement strings are ready before any static method or peer instance uses them.
		setup();
	}

    protected static void setup()
    {
        Object obj = null;
        // This instance is passed to initUpdateStatement, initDeleteStatement and
        // initSelectPKStatement to build from.
        UserUserPermissionsPeer peer = new UserUserPermissionsPeer();

		COLUMNS = new String[numColumns];
		// Both where clauses are assigned before the statement builders below are called, so they
		// are already in place for them.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

        
        UPDATE_STATEMENT = initUpdateStatement(peer);
        DELETE_STATEMENT = initDeleteStatement(peer);
        
        SELECT_STATEMENT = STATIC_ENCODED_VALS[4] + TABLE_NAME + "";
        // The four column names are appended in the order user-most, user-least, admin-most,
        // admin-least. This is the same order in which obj2Statement binds parameters 1 to 4;
        // reordering one side without the other would store the halves in the wrong columns.
        INSERT_STATEMENT = STATIC_ENCODED_VALS[8] + TABLE_NAME +
							STATIC_ENCODED_VALS[6] + USER_ID_MOST + STATIC_ENCODED_VALS[5] + USER_ID_LEAST +
							STATIC_ENCODED_VALS[5] + ADMIN_ID_MOST + STATIC_ENCODED_VALS[5] + ADMIN_ID_LEAST +
							STATIC_ENCODED_VALS[3];

        SELECT_PK_STATEMENT = initSelectPKStatement(peer);

        // Extends SELECT_STATEMENT with the two user-id columns, so doGetByUser binds exactly two
        // parameters, most bits first and then least bits.
        StringBuffer sb1 = new StringBuffer(SELECT_STATEMENT);
        sb1.append(STATIC_ENCODED_VALS[10]);
        sb1.append(STATIC_ENCODED_VALS[6]);
        sb1.append(USER_ID_MOST);
        sb1.append(STATIC_ENCODED_VALS[1]);
        sb1.append(STATIC_ENCODED_VALS[2]);
        sb1.append(USER_ID_LEAST);
        sb1.append(STATIC_ENCODED_VALS[1]);
        sb1.append(STATIC_ENCODED_VALS[9]);
        SELECT_ALL_BY_USER_ID_STATEMENT = sb1.toString();

        // Same shape as the user query, but over the admin columns, for doGetByAdmin.
        StringBuffer sb2 = new StringBuffer(SELECT_STATEMENT);
        sb2.append(STATIC_ENCODED_VALS[10]);
        sb2.append(STATIC_ENCODED_VALS[6]);
        sb2.append(ADMIN_ID_MOST);
        sb2.append(STATIC_ENCODED_VALS[1]);
        sb2.append(STATIC_ENCODED_VALS[2]);
        sb2.append(ADMIN_ID_LEAST);
        sb2.append(STATIC_ENCODED_VALS[1]);
        sb2.append(STATIC_ENCODED_VALS[9]);
        SELECT_ALL_BY_ADMIN_ID_STATEMENT = sb2.toString();

         
        // Starts from fragment 0 and the table name rather than from SELECT_STATEMENT, then lists
        // the user pair and the admin pair joined by fragment 7. doDeleteAllByUserOrAdmin binds
        // one id's halves to parameters 1-2 and again to 3-4, in this order.
        StringBuffer sb4 = new StringBuffer(STATIC_ENCODED_VALS[0]);
        sb4.append(TABLE_NAME);
        sb4.append(STATIC_ENCODED_VALS[10]);
        sb4.append(STATIC_ENCODED_VALS[6]);
        sb4.append(USER_ID_MOST);
        sb4.append(STATIC_ENCODED_VALS[1]);
        sb4.append(STATIC_ENCODED_VALS[2]);
        sb4.append(USER_ID_LEAST);
        sb4.append(STATIC_ENCODED_VALS[1]);
        sb4.append(STATIC_ENCODED_VALS[9]);
        sb4.append(STATIC_ENCODED_VALS[7]);
        sb4.append(ADMIN_ID_MOST);
        sb4.append(STATIC_ENCODED_VALS[1]);
        sb4.append(STATIC_ENCODED_VALS[2]);
        sb4.append(ADMIN_ID_LEAST);
        sb4.append(STATIC_ENCODED_VALS[1]);
        sb4.append(STATIC_ENCODED_VALS[9]);
        DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = sb4.toString();
       
        // Same prefix as the statement above but stops after the user pair; doDeleteAllByUser
        // binds two parameters to it.
        StringBuffer sb401 = new StringBuffer(STATIC_ENCODED_VALS[0]);
        sb401.append(TABLE_NAME);
        sb401.append(STATIC_ENCODED_VALS[10]);
        sb401.append(STATIC_ENCODED_VALS[6]);
        sb401.append(USER_ID_MOST);
        sb401.append(STATIC_ENCODED_VALS[1]);
        sb401.append(STATIC_ENCODED_VALS[2]);
        sb401.append(USER_ID_LEAST);
        sb401.append(STATIC_ENCODED_VALS[1]);
        sb401.append(STATIC_ENCODED_VALS[9]);
        DELETE_ALL_BY_USER_STATEMENT = sb401.toString();
        
        // Admin-pair counterpart, used by doDeleteAllByAdmin with two parameters.
        StringBuffer sb402 = new StringBuffer(STATIC_ENCODED_VALS[0]);
        sb402.append(TABLE_NAME);
        sb402.append(STATIC_ENCODED_VALS[10]);
        sb402.append(STATIC_ENCODED_VALS[6]);
        sb402.append(ADMIN_ID_MOST);
        sb402.append(STATIC_ENCODED_VALS[1]);
        sb402.append(STATIC_ENCODED_VALS[2]);
        sb402.append(ADMIN_ID_LEAST);
        sb402.append(STATIC_ENCODED_VALS[1]);
        sb402.append(STATIC_ENCODED_VALS[9]);
        DELETE_ALL_BY_ADMIN_STATEMENT = sb402.toString();
        
    }
     
    /**
     * Lists the four key columns separated by fragment 27. It differs from initWhereClause only in
     * its closing fragment: 1 here against 29 there, followed by an empty append.
     */
    protected static String initSelectPKWhereClause()
    {
        StringBuffer sb = new StringBuffer(STATIC_ENCODED_VALS[28]);
        sb.append(USER_ID_MOST);
        sb.append(STATIC_ENCODED_VALS[27]);
        sb.append(USER_ID_LEAST);
        sb.append(STATIC_ENCODED_VALS[27]);
        sb.append(ADMIN_ID_MOST);
        sb.append(STATIC_ENCODED_VALS[27]);
        sb.append(ADMIN_ID_LEAST);
        sb.append(STATIC_ENCODED_VALS[1]);
        sb.append("");
        return sb.toString();    
    }

    /**
     * The column order must match the parameter order of psSetPK and obj2Statement.
     */
    protected static String initWhereClause()
    {
        StringBuffer sb = new StringBuffer(STATIC_ENCODED_VALS[28]);
        sb.append(USER_ID_MOST);
        sb.append(STATIC_ENCODED_VALS[27]);
        sb.append(USER_ID_LEAST);
        sb.append(STATIC_ENCODED_VALS[27]);
        sb.append(ADMIN_ID_MOST);
        sb.append(STATIC_ENCODED_VALS[27]);
        sb.append(ADMIN_ID_LEAST);
        sb.append(STATIC_ENCODED_VALS[29]);
        return sb.toString();
    }
    
    @Override
    protected BaseObject newObject()
    {
        // The record starts with null user and admin; rs2Obj sets both parties when it reads a
        // row.
        BaseUserUserPermissions bobj = new UserUserPermissions(null,null);
        
        return bobj;
    }
	
	/**
	 * u is dereferenced at once, so a null user throws NullPointerException before any connection
	 * is opened.
	 */
	public static Records doGetByUser(User u, int offset, int limit)
								  throws OMException, OMNotFoundException
	{
		return doGetByUser(u.getUserID(), offset, limit);
	}
	
	/**
	 * Opens its own embedded connection and passes it to closeConnection in finally on every path,
	 * including when the query throws.
	 */
	public static Records doGetByUser(UUID id, int offset, int limit)
								  throws OMException, OMNotFoundException
	{
		 Connection con = null;
		 
		 try
		 {
			con = DataEngine.getEmbeddedConnection();
			return doGetByUser(id,con,offset, limit); 
		 }
		 catch (SQLException e){
		 	// Wraps a SQLException from opening the connection; OMNotFoundException from the inner
		 	// call passes through unchanged.
		 	throw new OMException(STATIC_ENCODED_VALS[14],e);
		 }
		 finally{
		 	closeConnection(con);
		 }
	}

	/**
	 * Uses the caller's connection and leaves it open; only the prepared statement is closed here.
	 * offset and limit go straight to _doMultipleSelect, whose Records result is returned.
	 */
	public static Records doGetByUser(UUID id, Connection con, int offset, int limit)
						  throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Object obj = null;
		try
		{
			ps = prepareSelectStatement(con,SELECT_ALL_BY_USER_ID_STATEMENT);
			// A UUID is stored as two longs, so the id is split into its most and least
			// significant halves for parameters 1 and 2.
			ps.setLong(1,id.getMostSignificantBits());
			ps.setLong(2,id.getLeastSignificantBits());
			return _doMultipleSelect(new UserUserPermissionsPeer(),ps, offset, limit);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[15],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	public static Records doGetByAdmin(User u, int offset, int limit)
								  throws OMException, OMNotFoundException
	{
		return doGetByAdmin(u.getUserID(), offset, limit);
	}
	
	/**
	 * Mirrors doGetByUser over the admin columns, with the same connection handling.
	 */
	public static Records doGetByAdmin(UUID id, int offset, int limit)
								  throws OMException, OMNotFoundException
	{
		 Connection con = null;
		 
		 try
		 {
			con = DataEngine.getEmbeddedConnection();
			return doGetByAdmin(id,con,offset, limit); 
		 }
		 catch (SQLException e){
		 	throw new OMException(STATIC_ENCODED_VALS[14],e);
		 }
		 finally{
		 	closeConnection(con);
		 }
	}

	/**
	 * Same binding as doGetByUser, but against SELECT_ALL_BY_ADMIN_ID_STATEMENT.
	 */
	public static Records doGetByAdmin(UUID id, Connection con, int offset, int limit)
						  throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Object obj = null;
		try
		{
			ps = prepareSelectStatement(con,SELECT_ALL_BY_ADMIN_ID_STATEMENT);
			ps.setLong(1,id.getMostSignificantBits());
			ps.setLong(2,id.getLeastSignificantBits());
			return _doMultipleSelect(new UserUserPermissionsPeer(),ps, offset, limit);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[26],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	

	
	public static UserUserPermissions doGetByUserAdmin(User u,User admin)
						  throws OMException, OMNotFoundException
	{
		// The user-admin pair forms the key, so this is a key lookup; both arguments are
		// dereferenced, so neither may be null.
		return doGetByPK(u.getUserID(),admin.getUserID());		
	}

	public static UserUserPermissions doGetByPK(UUID uid, UUID aid)
						  throws OMException, OMNotFoundException
	{
		 Connection con = null;
		 
		 try
		 {
			con = DataEngine.getEmbeddedConnection();
			return doGetByPK(uid,aid,con); 
		 }
		 catch (SQLException e){
		 	throw new OMException(STATIC_ENCODED_VALS[14],e);
		 }
		 finally{
		 	closeConnection(con);
		 }
	}

	public static UserUserPermissions doGetByPK(UUID uid,UUID aid, Connection con)
						  throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Object obj = null;
		try
		{
			// The statement text is logged only at debug level, so the string concatenation is
			// skipped otherwise.
			if (logger.isDebugEnabled()){
				logger.debug(STATIC_ENCODED_VALS[18] + SELECT_PK_STATEMENT);
			}
			ps = prepareSelectStatement(con,SELECT_PK_STATEMENT);
			return doGetByPKPS(uid,aid,ps);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[17],e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	private static UserUserPermissions doGetByPKPS(UUID uid, UUID aid,PreparedStatement ps)
						  throws OMException, OMNotFoundException
	
	{
		// Builds a record holding only the two ids, binds them through psSetPK and lets _doSelect
		// work on that same instance. t is returned as it stands after _doSelect.
		UserUserPermissions t = new UserUserPermissions(new User(uid),new User(aid));
		if (logger.isDebugEnabled()){
			logger.debug(STATIC_ENCODED_VALS[22] + uid.toString() + STATIC_ENCODED_VALS[21] + aid.toString() + "");
		}
		try
		{
			t.getPeer().psSetPK(t,ps);
			_doSelect(t,ps);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[23],e);
		}		
		return t 	;
	}	

  

	/**
	 * Hands the connection to commitAndCloseConnection in finally, whereas the read methods use
	 * closeConnection.
	 */
	public static int doDeleteAllByUserOrAdmin(UUID id) throws OMException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUserOrAdmin(id,con);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[19],e);
		}finally{
			commitAndCloseConnection(con);
		}
	}

	
	/**
	 * Fills both the user pair (parameters 1, 2) and the admin pair (3, 4) with the same id.
	 * Returns executeUpdate's row count, which is 0 when no row matches. Commit and closing of con
	 * are left to the caller.
	 */
	public static int doDeleteAllByUserOrAdmin(UUID id,Connection con) throws OMException
	{
		PreparedStatement ps = null;
		int ret = 0;
		try
		{
			ps = prepareSelectStatement(con,DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT);
			ps.setLong(1,id.getMostSignificantBits());
			ps.setLong(2,id.getLeastSignificantBits());
			ps.setLong(3,id.getMostSignificantBits());
			ps.setLong(4,id.getLeastSignificantBits());
			return ps.executeUpdate();	
		}
		catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[16],e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	public static int doDeleteAllByUser(UUID uid) throws OMException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser(uid,con);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[24],e);
		}finally{
			commitAndCloseConnection(con);
		}
	}

	/**
	 * Returns the number of rows removed; commit and closing of con are left to the caller.
	 */
	public static int doDeleteAllByUser(UUID id,Connection con) throws OMException
	{
		PreparedStatement ps = null;
		int ret = 0;
		try
		{
			ps = prepareSelectStatement(con,DELETE_ALL_BY_USER_STATEMENT);
			ps.setLong(1,id.getMostSignificantBits());
			ps.setLong(2,id.getLeastSignificantBits());
			return ps.executeUpdate();	
		}
		catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[20],e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	public static int doDeleteAllByAdmin(UUID aid) throws OMException
	{
		Connection con = null;
		try
		{
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByAdmin(aid,con);
		}catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[13],e);
		}finally{
			commitAndCloseConnection(con);
		}
	}

	/**
	 * Admin-column counterpart of doDeleteAllByUser(UUID, Connection), with the same parameter
	 * order and connection ownership.
	 */
	public static int doDeleteAllByAdmin(UUID id,Connection con) throws OMException
	{
		PreparedStatement ps = null;
		int ret = 0;
		try
		{
			ps = prepareSelectStatement(con,DELETE_ALL_BY_ADMIN_STATEMENT);
			ps.setLong(1,id.getMostSignificantBits());
			ps.setLong(2,id.getLeastSignificantBits());
			return ps.executeUpdate();	
		}
		catch (SQLException e){
			throw new OMException(STATIC_ENCODED_VALS[12],e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	
	@Override
	protected void obj2Statement(BaseObject bobj,PreparedStatement ps) throws  SQLException
	{	
		BaseUserUserPermissions tobj = (BaseUserUserPermissions)bobj;
		ps.setLong(1,tobj.getUser().getUserID().getMostSignificantBits());
		ps.setLong(2,tobj.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(3,tobj.getAdmin().getUserID().getMostSignificantBits());
		ps.setLong(4,tobj.getAdmin().getUserID().getLeastSignificantBits());
	}
	

	@Override
	protected void rs2Obj(BaseObject bobj, ResultSet rs) throws OMException, SQLException
	{
		BaseUserUserPermissions tobj = (BaseUserUserPermissions)bobj;

		User u = new User(new UUID());
		User a = new User(new UUID());

        
        long umb = rs.getLong(USER_ID_MOST_COL);
        long ulb = rs.getLong(USER_ID_LEAST_COL);
        UUID uid = new UUID(umb,ulb);
        try{
            u = UserPeer.doGetByPK(uid);
        }catch (OMNotFoundException ome){
            throw new OMException(STATIC_ENCODED_VALS[25],ome);
        }
        tobj.setUser(u);
            
        long amb = rs.getLong(ADMIN_ID_MOST_COL);
        long alb = rs.getLong(ADMIN_ID_LEAST_COL);
        UUID aid = new UUID(amb,alb);
        try{
            a = UserPeer.doGetByPK(aid);
        }catch (OMNotFoundException ome){
            throw new OMException(STATIC_ENCODED_VALS[25],ome);
        }
        tobj.setAdmin(a);
		
		// Marks the object as matching its stored row only after both parties are loaded.
		markObjectSaved(bobj);	

	}

    

    @Override
    protected void psSetPK(BaseObject bobj, PreparedStatement ps) throws SQLException
    {
       BaseUserUserPermissions tobj = (BaseUserUserPermissions)bobj;
       
       ps.setLong(1,tobj.getUser().getUserID().getMostSignificantBits());
       ps.setLong(2,tobj.getUser().getUserID().getLeastSignificantBits());
       ps.setLong(3,tobj.getAdmin().getUserID().getMostSignificantBits());
       ps.setLong(4,tobj.getAdmin().getUserID().getLeastSignificantBits());
    }


	/**
	 * Static fields cannot be overridden, so these getters are how the Peer base class reaches
	 * this subclass's statement strings. DATABASE_NAME and PRIMARYKEY are inherited.
	 */
	@Override protected String[] getCOLUMNS() { return COLUMNS; } 
	@Override protected String getDATABASE_NAME() { return DATABASE_NAME; } 
	@Override protected String getDELETE_STATEMENT() { return DELETE_STATEMENT; } 
	@Override protected String getINSERT_STATEMENT() { return INSERT_STATEMENT; } 
	@Override protected int getNumColumns() { return numColumns; } 
	@Override protected String getPRIMARYKEY() { return PRIMARYKEY; } 
	@Override protected String getSELECT_PK_STATEMENT() { return SELECT_PK_STATEMENT; } 
	@Override protected String getSELECT_STATEMENT() { return SELECT_STATEMENT; } 
	@Override protected String getTABLE_NAME() { return TABLE_NAME; } 
	@Override protected String getUPDATE_STATEMENT() { return UPDATE_STATEMENT; } 
	@Override protected String getWHERE_CLAUSE() { return WHERE_CLAUSE; } 
	@Override protected String getSELECT_PK_WHERE_CLAUSE() { return SELECT_PK_WHERE_CLAUSE; } 


	@Override
	protected void _doInsertPS(BaseObject bobj,PreparedStatement ps) throws OMException
	{
		BaseUserUserPermissions tobj = (BaseUserUserPermissions)bobj;
		try{
			obj2Statement(tobj,ps);
			ps.executeUpdate();
		}catch (SQLException sqle){
			throw new OMException(STATIC_ENCODED_VALS[11],sqle);
		}
		markObjectSaved(bobj);
	}
	
	// first decoding step: a single-character value is masked with 0x37
	private static char[] longToString(String _s) {
		char c[] = _s.toCharArray();
		if (c.length == 1) {
			c[0] = (char)(c[0] ^ 0x37);
		}
		return c;
	}

	// second decoding step: every character is masked with a five-value key
	private static String stringToLong(char[] _c) {
		char c[] = _c;
		for(int i = 0; i < c.length; i++){
			char ch = c[i];
			switch(i % 5){
				case 0:
					ch = (char)(ch ^ 61);
					break;
				case 1:
					ch = (char)(ch ^ 80);
					break;
				case 2:
					ch = (char)(ch ^ 99);
					break;
				case 3:
					ch = (char)(ch ^ 99);
					break;
				default:
					ch = (char)(ch ^ 55);
			}
			c[i] = ch;
		}
		String s = new String(c);
		return s.intern();
	}

}
