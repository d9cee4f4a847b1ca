/*
 * Maps device rows to BaseDevice objects, either Disk or Partition, and builds the SQL used to
 * read, insert and delete them. A static initializer first fills a table of message and SQL
 * fragments, then sets the table and column names, then calls setup(), which assembles the
 * statements from those pieces; every query method depends on that order. Lookups bind the device
 * path and the two 64-bit halves of the host ID, run the primary-key select, and turn the single
 * matching row into an object through that object's own peer.
 */
package com.dalralin.backup.server.om;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class BaseDevicePeer extends Peer {

	private static final long serialVersionUID = 1L;

	/**
	 * The table and column names are assigned in the static initializer; the names without the
	 * _COL suffix below hold the table-qualified forms used inside the SQL.
	 */
	protected static String TABLE_NAME;
	protected static String DEVICE_PATH_COL;
	protected static String DEVICE_MOUNT_POINT_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String DEVICE_FLAGS_COL;
	protected static String DEVICE_TYPE_COL;
	protected static String DEVICE_SIZE_COL;

	protected static String DEVICE_PATH;
	protected static String DEVICE_MOUNT_POINT;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String DEVICE_FLAGS;
	protected static String DEVICE_TYPE;
	protected static String DEVICE_SIZE;

	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String DELETE_WHERE_CLAUSE;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	private static transient Logger logger = Logger
			.getLogger(BaseDevicePeer.class.getName());
	protected static String DELETE_ALL_HOST_ID_STATEMENT;

	/**
	 * Where clauses are built before the statements that embed them; new StringBuffer(null) throws
	 * NullPointerException, so running initSelectPKStatement before SELECT_STATEMENT or the where
	 * clause is set would fail class initialization.
	 */
	protected static void setup() {
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		DELETE_WHERE_CLAUSE = initDeleteWhereClause();
		SELECT_STATEMENT = strings[15] + TABLE_NAME + strings[9] + HostPeer.TABLE_NAME + strings[9] + VolumePeer.TABLE_NAME;
		
		DELETE_STATEMENT = initDeleteStatement();
		SELECT_PK_STATEMENT = initSelectPKStatement();
		// This statement takes two parameters, the most and then the least significant host ID
		// bits, bound in that order by doDeleteAllHost.
		DELETE_ALL_HOST_ID_STATEMENT = strings[14] +
			TABLE_NAME + 
			strings[16] +
			HOST_ID_MOST + 
			strings[3]  +
			HOST_ID_LEAST
			+
			strings[13] +
			""
			;
	}
	
	protected static String initSelectPKStatement() {
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(SELECT_PK_WHERE_CLAUSE);
		return sb.toString();
	}
	
	protected static String initDeleteStatement()
	  {
	    StringBuffer sb = new StringBuffer(strings[14]);
	    sb.append(TABLE_NAME);
	    sb.append(" ");
	    sb.append(DELETE_WHERE_CLAUSE);
	    return sb.toString();
	  }
	
	/**
	 * Besides the device path and host ID columns, the clause names the host and volume ID columns
	 * of HostPeer and VolumePeer, matching the three tables listed in SELECT_STATEMENT.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer sb = new StringBuffer(strings[1]);
		sb.append(DEVICE_PATH);
		sb.append(strings[3]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[3]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[3]);
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(strings[4]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[2]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(strings[4]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[2]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(strings[4]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(strings[2]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(strings[4]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append("");
		
		
		return sb.toString();
	}
	
	/**
	 * It uses the same three key columns as the select clause (path, host ID high bits, host ID
	 * low bits), so psSetPK's parameter order fits both.
	 */
	protected static String initDeleteWhereClause()
	  {
	    StringBuffer sb = new StringBuffer(strings[1]);
	    sb.append(DEVICE_PATH);
	    sb.append(strings[3]);
	    sb.append(HOST_ID_MOST);
	    sb.append(strings[3]);
	    sb.append(HOST_ID_LEAST);
	    sb.append(strings[7]);
	    sb.append("");
	    return sb.toString();
	  }
	
	/**
	 * Binds positions 1 to 3 as path, high bits, low bits; the host UUID is split into two longs
	 * because it is stored as two columns.
	 */
	@Override
	protected void psSetPK(BaseObject ob, PreparedStatement s)
			throws SQLException {
		BaseDevice p = (BaseDevice) ob;
		s.setString(1, p.getDevicePath());
		s.setLong(2, p.getHost().getHostID().getMostSignificantBits());
		s.setLong(3, p.getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * The object is marked saved only after executeUpdate returns, because a SQLException leaves
	 * through the throw first.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement s)
			throws OMException {
		try {
			obj2Statement(obj, s);

			s.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[6], e);
		}

		markObjectSaved(obj);
	}

	/**
	 * Opens an embedded connection for this one lookup; the finally closes it on every exit path,
	 * including not-found.
	 */
	public static BaseDevice doGetBaseDeviceByPK(String pDevicePath,
			Host serverHost) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetBaseDeviceByPK(pDevicePath, serverHost, conn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * The caller owns conn and must close it; only the prepared statement is closed here.
	 */
	public static BaseDevice doGetBaseDeviceByPK(String pDevicePath,
			Host serverHost, Connection conn) throws OMException,
			OMNotFoundException {
		PreparedStatement s = null;
		try {
			s = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetBaseDeviceByPKPS(pDevicePath, serverHost, s);
		} catch (SQLException e) {
			throw new OMException(strings[17], e);
		} finally {
			closePreparedStmt(s);
		}
	}

	/**
	 * Exactly one row is expected: none raises the not-found exception, and a second row raises
	 * OMException. The concrete type is chosen from the row before that type's peer fills in the
	 * fields.
	 */
	private static BaseDevice doGetBaseDeviceByPKPS(String pDevicePath,
			Host serverHost, PreparedStatement s) throws OMException,
			OMNotFoundException {
		ResultSet rs = null;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[12] + pDevicePath + strings[9]
					+ serverHost.getHostID().toString() +"");
		}
		try {
			s.setString(1, pDevicePath);
			s.setLong(2, serverHost.getHostID().getMostSignificantBits());
			s.setLong(3, serverHost.getHostID().getLeastSignificantBits());
			rs = s.executeQuery();

			if (!rs.next()) {
				throw Peer.getOMNFE();
			}
			BaseDevice p = newBaseDeviceForRS(rs);
			p.getPeer().rs2Obj(p, rs);

			if (rs.next()) {
				throw new OMException(strings[11]);
			}
			return p;
		} catch (SQLException e) {
			throw new OMException(strings[10], e);
		} finally {
			closeResultSet(rs);
		}
	}

	/**
	 * Reads only the type column: if isValidDisk accepts it a Disk is made, otherwise a Partition.
	 * The object comes back empty, and the caller populates it from the same row.
	 */
	public static BaseDevice newBaseDeviceForRS(ResultSet rs) throws OMException {
		int deviceType;
		BaseDevice obj = null;
		try {
			deviceType = rs.getInt(DEVICE_TYPE_COL);
		} catch (SQLException e1) {
			throw new OMException(strings[8], e1);
		}
		if (BaseDevice.isValidDisk(deviceType)) {
			obj = new Disk(null);
		} else {
			obj = new Partition(null);
		}
		return obj;
	}

	/**
	 * Opens its own connection; the finally commits and closes it whether or not the delete
	 * succeeded.
	 */
	public static int doDeleteAllHost(Host serverHost) throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllHost(serverHost, conn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Returns the row count reported by executeUpdate, which is zero when the host has no devices.
	 */
	public static int doDeleteAllHost(Host serverHost, Connection conn)
			throws OMException {
		PreparedStatement s = null;
		try {
			s = Peer.prepareSelectStatement(conn,
					DELETE_ALL_HOST_ID_STATEMENT);
			s.setLong(1, serverHost.getHostID().getMostSignificantBits());
			s.setLong(2, serverHost.getHostID().getLeastSignificantBits());
			return s.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[5], e);
		} finally {
			closePreparedStmt(s);
		}
	}

	/**
	 * These overrides hand the shared Peer logic this class's static values; DATABASE_NAME and
	 * PRIMARYKEY are not declared here, so they are the ones inherited from Peer.
	 */
	@Override
	protected String getDATABASE_NAME() {
		return BaseDevicePeer.DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return BaseDevicePeer.DELETE_STATEMENT;
	}

	@Override
	protected String getPRIMARYKEY() {
		return BaseDevicePeer.PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return BaseDevicePeer.SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return BaseDevicePeer.SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return BaseDevicePeer.TABLE_NAME;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return BaseDevicePeer.SELECT_PK_WHERE_CLAUSE;
	}
	
	
	/**
	 * Indexed table of SQL fragments and error messages used by the methods above, filled once by
	 * the static block.
	 */
	private static final String [] strings;

	/**
	 * The key is applied by position: the character at index 6 uses keys[6 % 5] = keys[1] = 105.
	 */
	static private final int [] keys = {7,105,14,122,32};
	
	// a single-character string has its only character flipped with 0x20
	private static char [] stringToChars(String p_s){
    	// For example, 'A' (0x41) becomes 'a' (0x61); longer strings pass through unchanged.
    	char [] cc = p_s.toCharArray();
    	if (cc.length == 1) {
    		cc[0] ^= 0x20;
    	}
    	return cc;
    }

	// undoes the rotating XOR key applied to every character
	private static String  xorCharsToString(char []cc){
		int length;
    	length = cc.length;
        for (int i=0;i<length;i++) {
        	cc[i] ^= keys[i % keys.length];
        }
        String s =new String(cc);
        // Interning makes equal results share one String instance.
        return s.intern();
    }   

	static{

// Eighteen slots, indices 0 to 17, the highest being strings[17] used by doGetBaseDeviceByPK.
String[] decoded = new String[18];
{
	String[] s = decoded;
String s0="";
// State -1 fills s[0], each case n fills s[n+1], and case 16 fills s[17] and leaves the loop; c0
// is taken from s0 at the top of each pass.
int state =-1;
loop:
while(true){
	char[] c0 = stringToChars(s0);
	switch(state){
	case 0:
		s0 ="";
		state=1;
		s[1] = xorCharsToString(c0);
		continue loop;
	case 1:
		s0 ="";
		state=2;
		s[2] = xorCharsToString(c0);
		continue loop;
	case 2:
		s0 ="";
		state=3;
		s[3] = xorCharsToString(c0);
		continue loop;
	case 3:
		s0 ="";
		state=4;
		s[4] = xorCharsToString(c0);
		continue loop;
	case 4:
		s0 ="";
		state=5;
		s[5] = xorCharsToString(c0);
		continue loop;
	case 5:
		s0 ="";
		state=6;
		s[6] = xorCharsToString(c0);
		continue loop;
	case 6:
		s0 ="";
		state=7;
		s[7] = xorCharsToString(c0);
		continue loop;
	case 7:
		s0 ="";
		state=8;
		s[8] = xorCharsToString(c0);
		continue loop;
	case 8:
		s0 ="";
		state=9;
		s[9] = xorCharsToString(c0);
		continue loop;
	case 9:
		s0 ="";
		state=10;
		s[10] = xorCharsToString(c0);
		continue loop;
	case 10:
		s0 ="";
		state=11;
		s[11] = xorCharsToString(c0);
		continue loop;
	case 11:
		s0 ="";
		state=12;
		s[12] = xorCharsToString(c0);
		continue loop;
	case 12:
		s0 ="";
		state=13;
		s[13] = xorCharsToString(c0);
		continue loop;
	case 13:
		s0 ="";
		state=14;
		s[14] = xorCharsToString(c0);
		continue loop;
	case 14:
		s0 ="";
		state=15;
		s[15] = xorCharsToString(c0);
		continue loop;
	case 15:
		s0 ="";
		state=16;
		s[16] = xorCharsToString(c0);
		continue loop;
	case 16:
		s[17] = xorCharsToString(c0);
		break loop;
	case -1:
		state=0;
		s[0] = xorCharsToString(c0);
		s0 = "";
		continue loop;
	}
}
}
// strings must be assigned before setup() at the end of this block, which reads it.
strings=decoded;

	TABLE_NAME = xorCharsToString(stringToChars(""));
	DEVICE_PATH_COL = xorCharsToString(stringToChars(""));
	DEVICE_MOUNT_POINT_COL = xorCharsToString(stringToChars(""));
	HOST_ID_MOST_COL = xorCharsToString(stringToChars(""));
	HOST_ID_LEAST_COL = xorCharsToString(stringToChars(""));
	DEVICE_FLAGS_COL = xorCharsToString(stringToChars(""));
	DEVICE_TYPE_COL = xorCharsToString(stringToChars(""));
	DEVICE_SIZE_COL = xorCharsToString(stringToChars(""));

	// The qualified names must exist before setup(), whose where clauses concatenate them.
	DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
	DEVICE_MOUNT_POINT = TABLE_NAME + "" + DEVICE_MOUNT_POINT_COL;
	HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
	HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
	DEVICE_FLAGS = TABLE_NAME + "" + DEVICE_FLAGS_COL;
	DEVICE_TYPE = TABLE_NAME + "" + DEVICE_TYPE_COL;
	DEVICE_SIZE = TABLE_NAME + "" + DEVICE_SIZE_COL;

	// Runs last so every name and fragment it reads is already set.
	setup();
	} 
}
