/*
 * Maps partition records to and from database rows. The static initializer decodes literal
 * fragments, then setup assembles the insert, primary-key select and several filtered multi-row
 * selects from the inherited device columns plus this class's two extra columns. Each public
 * lookup comes in two forms: one borrows an embedded connection and closes it in finally, the
 * other takes the caller's connection, prepares a statement and binds the host-ID halves and
 * filters. The second form then hands the statement, with a fresh PartitionPeer, to the inherited
 * select helpers. Any SQLException is rethrown as OMException.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Reuses TABLE_NAME, the device column names and SELECT_STATEMENT from BaseDevicePeer. The SQL
 * text is held in static fields shared by every instance, so instances mainly carry the overridden
 * mapping methods.
 */
public class PartitionPeer extends BaseDevicePeer
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(PartitionPeer.class.getName());	
	/**
	 * The bare column names are read back by label in rs2Obj. The table-qualified forms below are
	 * what the SQL text uses.
	 */
	protected static String FS_TYPE_COL;
	protected static String PARENT_DEVICE_PATH_COL;
	
	// Preface for columns
	protected static String FS_TYPE;
	protected static String PARENT_DEVICE_PATH;

	/**
	 * Counts the non-key columns. It must be set before setup, which sizes COLUMNS from it and
	 * then fills exactly six slots.
	 */
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String SELECT_PK_STATEMENT;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	
	protected static String SELECT_ALL_HOST_ID_STATEMENT;
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT;
	protected static String SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT;
	protected static String SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	
	protected static String SELECT_ALL_PARENT_DEVICE_STATEMENT;
	protected static String SELECT_ALL_BY_CP_USER_STATEMENT;
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT;
	/**
	 * Filled only by the static block. The encoded array must have exactly 33 entries: a longer
	 * one overflows this array, and a shorter one leaves null slots that StringBuffer.append
	 * writes as the text "null".
	 */
	private static final String[] strings = new String[33];

	/**
	 * Runs after BaseDevicePeer's static initializer, as Java requires, so TABLE_NAME and the
	 * inherited column names already exist. Decoding must come before setup because every
	 * statement builder indexes into strings.
	 */
	static
	{
		// encoded literals, decoded once when the class is loaded
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		for(int i = 0; i < encoded.length; i++)
		{
			// toChars returns a new array, so decode's in-place XOR never touches the literal
			// itself.
			strings[i] = decode(toChars(encoded[i]));
		}
		FS_TYPE_COL = decode(toChars(""));
		PARENT_DEVICE_PATH_COL = decode(toChars(""));
		// The table-qualified names must be ready before setup, which places them in COLUMNS and
		// in several statements.
		FS_TYPE = TABLE_NAME + "" + FS_TYPE_COL;
		PARENT_DEVICE_PATH = TABLE_NAME + "" + PARENT_DEVICE_PATH_COL;
		// Six matches the six COLUMNS assignments in setup and bind positions 1 to 6 in
		// obj2Statement.
		numColumns = 6;
		setup();
	}

	/**
	 * The order of steps matters. initSelectPKStatement appends SELECT_PK_WHERE_CLAUSE, so that
	 * clause must be built first; otherwise the statement would contain the text "null".
	 */
	protected static void setup()
	{
		// This instance is used only by initUpdateStatement.
		PartitionPeer peer = new PartitionPeer();
		// The order here matches the first six bind positions in obj2Statement.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = DEVICE_TYPE;
		COLUMNS[1] = DEVICE_FLAGS;
		COLUMNS[2] = FS_TYPE;
		COLUMNS[3] = DEVICE_SIZE;
		COLUMNS[4] = PARENT_DEVICE_PATH;
		COLUMNS[5] = DEVICE_MOUNT_POINT;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		SELECT_PK_STATEMENT = initSelectPKStatement();
		// Lists nine columns: the six non-key columns, then the device path and the two host-ID
		// halves. obj2Statement binds positions 1 to 9 in this exact order, so a change here needs
		// the same change there.
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[24]);
		buffer.append(TABLE_NAME);
		buffer.append(strings[14]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[8]);
		buffer.append(DEVICE_FLAGS);
		buffer.append(strings[8]);
		buffer.append(FS_TYPE);
		buffer.append(strings[8]);
		buffer.append(DEVICE_SIZE);
		buffer.append(strings[8]);
		buffer.append(PARENT_DEVICE_PATH);
		buffer.append(strings[8]);
		buffer.append(DEVICE_MOUNT_POINT);
		buffer.append(strings[8]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[8]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[8]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[20]);
		INSERT_STATEMENT = buffer.toString();
		// Filters on DEVICE_TYPE, with the constant 1 written into the SQL text rather than bound,
		// and on the two host-ID halves, which doGetAllHost binds as parameters 1 and 2. It also
		// pairs HostPeer's ID columns with this table's and VolumePeer's volume-ID columns with
		// HostPeer's, so each row carries the host data that rs2Obj needs.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_HOST_ID_STATEMENT = buffer.toString();
		
		// Same as the host statement except for the flags expression built from strings[18],
		// DEVICE_FLAGS and strings[22]. That expression takes the first two placeholders, which
		// doGetAllHostEnabled fills with the same value, and pushes the host-ID halves to
		// positions 3 and 4.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(strings[18] + DEVICE_FLAGS + strings[22]);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = buffer.toString();
		
		// Selects only DEVICE_PATH_COL from TABLE_NAME, with no host or volume pairing. It
		// therefore suits doGetAllPathsByHostEnabled, which reads just that label and never calls
		// rs2Obj.
		buffer = new StringBuffer(strings[29]);
		buffer.append(DEVICE_PATH_COL);
		buffer.append(strings[21]);
		buffer.append(TABLE_NAME);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(strings[18] + DEVICE_FLAGS + strings[22]);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[19]);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = buffer.toString();
		// Adds FS_TYPE after the flags expression, so callers bind the type at position 3 and the
		// host halves at 4 and 5.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(strings[18] + DEVICE_FLAGS + strings[22]);
		buffer.append(strings[6]);
		buffer.append(FS_TYPE);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT = buffer.toString();
		
		// Differs from the TYPE statement only in the fragment after FS_TYPE (strings[27] instead
		// of strings[6]), so both take the same five parameters in the same order.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(strings[18] + DEVICE_FLAGS + strings[22]);
		buffer.append(strings[6]);
		buffer.append(FS_TYPE);
		buffer.append(strings[27]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT = buffer.toString();
		// Has no host-ID placeholders; its only parameters are the two flag slots, and
		// doGetByFlags binds both. The host and volume pairing is kept so that rs2Obj can still
		// build the Host.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(strings[18] + DEVICE_FLAGS + strings[22]);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_BY_FLAGS_STATEMENT = buffer.toString();
		// The parent device path is parameter 1 and the host-ID halves are parameters 2 and 3, as
		// doGetAllDisk binds them.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(strings[5]);
		buffer.append(DEVICE_TYPE);
		buffer.append(strings[26]);
		buffer.append(1);
		buffer.append(strings[23]);
		buffer.append(PARENT_DEVICE_PATH);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[11]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[10]);
		SELECT_ALL_PARENT_DEVICE_STATEMENT = buffer.toString();
		
		// Not complete on its own. doGetByCPUser appends a per-call suffix with one placeholder
		// entry per user directory, after host-ID parameters 1 and 2.
		buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(strings[28]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[25]);
		SELECT_ALL_BY_CP_USER_STATEMENT = buffer.toString();
	}
	
	/**
	 * Covers the same three key columns that obj2Statement binds last: device path and both
	 * host-ID halves. It has no host or volume pairing.
	 */
	protected static String initWhereClause()
	{
		StringBuffer buffer = new StringBuffer(strings[5]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append("");
		return buffer.toString();
	}

	/**
	 * Same key as WHERE_CLAUSE plus the host and volume pairing, so a primary-key row also carries
	 * the host columns. doGetByPKPS binds the three key parameters at positions 1 to 3.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(strings[5]);
		buffer.append(DEVICE_PATH);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[23]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[26]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append("");
		return buffer.toString();
	}

	/**
	 * Needs SELECT_PK_WHERE_CLAUSE to be set already; setup guarantees this by calling
	 * initSelectPKWhereClause first.
	 */
	protected static String initSelectPKStatement()
	{
		StringBuffer buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(SELECT_PK_WHERE_CLAUSE);
		return buffer.toString();
	}
	
	/**
	 * The device path starts as null; rs2Obj fills in every field from the row.
	 */
	@Override
	protected BaseObject newObject()
	{
		return new Partition(null);
	}	
	
	@Override
	protected void obj2Statement(BaseObject o, PreparedStatement ps) throws SQLException
	{
		// Any object that is not a BasePartition fails here with ClassCastException before
		// anything is bound.
		BasePartition bo = (BasePartition) o;	
		ps.setInt(1, bo.getDeviceType());
		ps.setInt(2, bo.getFlags());
		ps.setInt(3, bo.getFSType());
		ps.setLong(4, bo.getSize());
		// Optional text columns are bound as typed VARCHAR nulls rather than passing null to
		// setString.
		if(bo.getParentDevicePath() != null)
		{
			ps.setString(5, bo.getParentDevicePath());
		}
		else
		{
			ps.setNull(5, Types.VARCHAR);	
		}
		
		if(bo.getDeviceMountPoint() != null)
		{
			ps.setString(6, bo.getDeviceMountPoint());
		}
		else
		{
			ps.setNull(6, Types.VARCHAR);	
		}
		// PK
		ps.setString(7, bo.getDevicePath());
		// The host and its ID must be non-null. The 128-bit UUID is stored as two signed longs,
		// which is why each key spans two columns.
		ps.setLong(8, bo.getHost().getHostID().getMostSignificantBits());
		ps.setLong(9, bo.getHost().getHostID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject o, ResultSet rs) throws OMException, SQLException
	{
		BasePartition bo = (BasePartition) o;
		// The Host is a placeholder. The host peer's rs2Obj fills it from the same row, so this
		// method only works on result sets that include the host columns.
		Host host = new Host(new UUID());
		// PK
		bo.setDevicePath(rs.getString(DEVICE_PATH_COL));
		bo.setFlags(rs.getInt(DEVICE_FLAGS_COL));
		bo.setFSType(rs.getInt(FS_TYPE_COL));
		bo.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
		bo.setSize(rs.getLong(DEVICE_SIZE_COL));
		bo.setParentDevicePath(rs.getString(PARENT_DEVICE_PATH_COL));
		bo.setDeviceMountPoint(rs.getString(DEVICE_MOUNT_POINT_COL));
		
		// Now load the relations
		host.getPeer().rs2Obj(host, rs);
		bo.setHost(host);
		// fix up the saved flag
		markObjectSaved(o);
	}
	
	/**
	 * These overrides expose the static SQL and column data through the accessors that the
	 * superclass declares.
	 */
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}

	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}
	
	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}
	
	@Override
	protected int getNumColumns()
	{
		return numColumns;
	}

	@Override
	protected String getUPDATE_STATEMENT()
	{
		return UPDATE_STATEMENT;
	}
	
	/**
	 * Binds the three key parameters into a statement the caller owns, then lets _doSelect fill
	 * the Partition built here. The caller closes the statement.
	 */
	private static Partition doGetByPKPS(
	String devicePath,
	Host host,
	PreparedStatement ps)
	throws 
	OMException, 
	OMNotFoundException
	{
		Partition peer = new Partition(devicePath);
		// Checking the level first avoids building the message string when debug logging is off.
		if(logger.isDebugEnabled()) logger.debug(strings[9] + devicePath + strings[8] + host.getHostID().toString() + "");
		try
		{
			ps.setString(1, devicePath);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
			_doSelect(peer,ps);
			return(peer);
		}
		catch (SQLException e)
		{										
			throw new OMException(strings[7], e);
		}				
	}

	/**
	* Returns the Partition corresponding
	* to the primary key parameters.
	*/
	public static Partition doGetByPK(	
	String devicePath,
	Host host) 
	throws 
	OMException, 
	OMNotFoundException
	{
		// Borrows an embedded connection for this one lookup and closes it in finally, whether the
		// lookup succeeds or throws.
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByPK(devicePath,host,c);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}

	}

	/**
	 * Closes only the statement it prepared; the connection belongs to the caller and stays open
	 * for further use.
	 */
	public static Partition doGetByPK(	
	String devicePath,
	Host host, 
	Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_PK_STATEMENT);
			return doGetByPKPS(devicePath,host, ps);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[15], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}		
	}
	
	/* Disks Methods */

	public static Records doGetAllDisk(
	Disk d, 
	int first, 
	int last) 
	throws OMException, OMNotFoundException
	{
		// Pages with first and last exactly as the connection-taking overload does, on a
		// connection borrowed for this call.
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllDisk(d,c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/* Disk related */

	public static Records doGetAllDisk(
	Disk d,
	Connection c, 
	int first, 
	int last) 
	throws OMException, OMNotFoundException
	{
		// Finds the partitions whose parent path is the disk's device path on the disk's host.
		// first and last go unchanged to _doMultipleSelect.
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_PARENT_DEVICE_STATEMENT);
			ps.setString(1, d.getDevicePath());
			ps.setLong(2, d.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, d.getHost().getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[0], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}		
	}

	public static Records doGetAllHost(
	Host host, 
	int first, 
	int last) 
	throws 
	OMException, 
	OMNotFoundException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Binds only the host-ID halves, so any flag value is accepted.
	 */
	public static Records doGetAllHost(Host host, Connection c, int first, int last) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[3], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}		
	}

	public static Records doGetAllPathsByHostEnabled(Host host, int first, int last) throws OMException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllPathsByHostEnabled(host,c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}

	
	/**
	 * Reads the cursor directly and returns device path strings, not Partition objects.
	 * absolute(first + 1) makes first a zero-based offset, and last caps how many paths are
	 * collected. For example, first=10 and last=5 returns rows 11 to 15. absolute and last need a
	 * scrollable ResultSet. Closing the statement in finally also closes rs, as JDBC requires.
	 */
	public static Records doGetAllPathsByHostEnabled(Host host, Connection c, int first, int last) throws OMException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records records = new Records();
		
		try
		{						
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
			// The value 1 goes into both flag slots, matching doGetAllHostEnabled.
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3,host.getHostID().getMostSignificantBits());
			ps.setLong(4,host.getHostID().getLeastSignificantBits());
			rs = ps.executeQuery();
			// When first is at or past the row count, absolute returns false and an empty Records
			// is returned without a total.
			if(rs.absolute(first + 1))
			{
				do
				{
					// The size check comes before add, so last=0 returns nothing and last=5
					// returns at most five paths.
					if(records.size() == last)
						break;
					else
						records.add(rs.getString(DEVICE_PATH_COL));
				}while(rs.next());
			}
			// Jumping to the final row gives the total row count. It is recorded only when the
			// page has rows, so an empty page leaves the total unset.
			if(records.size() > 0)
			{
				rs.last();			
				records.setTotalRecordsAvailable(rs.getRow());
			}
			
			return records;
		}
		catch (SQLException e)
		{
			throw new OMException(strings[17], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}				
	}

	public static Records doGetAllHostEnabled(
	Host host, 
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabled(host,c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Fills both flag slots with 1, then the host-ID halves at positions 3 and 4.
	 */
	public static Records doGetAllHostEnabled(
	Host host, 
	Connection c,
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3,host.getHostID().getMostSignificantBits());
			ps.setLong(4,host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[16], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}		
	}	

	public static Records doGetAllHostEnabledType(
	Host host, 
	int type, 
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledType(host,type,c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * The type goes to position 3, between the flag slots and the host-ID halves.
	 */
	public static Records doGetAllHostEnabledType(
	Host host, 
	int type,
	Connection c,
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setInt(3, type);
			ps.setLong(4,host.getHostID().getMostSignificantBits());
			ps.setLong(5,host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[2], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}				
	}
		
	public static Records doGetAllHostEnabledNotType(
	Host host, 
	int type, 
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledNotType(host,type,c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Binds exactly as doGetAllHostEnabledType does; only the statement text differs.
	 */
	public static Records doGetAllHostEnabledNotType(
	Host host, 
	int type, 
	Connection c,
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setInt(3, type);
			ps.setLong(4,host.getHostID().getMostSignificantBits());
			ps.setLong(5,host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[2], e);
		}
		finally
		{
			closePreparedStmt(ps);
		}				
	}	

	public static Records doGetByFlags(int flags, int first, int last) throws OMException, OMNotFoundException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, c, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);			
		}
	}
	/**
	 * Both flag slots receive the caller's flags and no host is bound, so matches can come from
	 * any host.
	 */
	public static Records doGetByFlags(int flags, Connection c, 
	int first, int last) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		try
		{
			ps = Peer.prepareSelectStatement(c, SELECT_ALL_BY_FLAGS_STATEMENT);
			if(logger.isDebugEnabled())
			{
				logger.debug(strings[30] + SELECT_ALL_BY_FLAGS_STATEMENT);
				// getParameterMetaData is a driver call. If it throws SQLException, that exception
				// is wrapped like any other failure here.
				logger.debug(strings[32] + ps.getParameterMetaData().getParameterCount());
			}
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);
		}
		catch (SQLException e)
		{
			throw new OMException(strings[31],e);
		}
		finally
		{
			closePreparedStmt(ps);			
		}
	}

	public static Records doGetByCPUser(
	CPUser user,
	Host host, 
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		Connection c = null;
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByCPUser(user, host,c, first, last);		
		}
		catch (SQLException e)
		{
			throw new OMException(strings[1], e);
		}
		finally
		{
			closeConnection(c);
		}
	}

	/**
	 * The statement text depends on the number of directories, so it is built and prepared on
	 * every call. Host-ID halves are parameters 1 and 2, and each directory's device follows from
	 * position 3.
	 */
	public static Records doGetByCPUser(
	CPUser user,
	Host host, 
	Connection conn,
	int first, 
	int last)
	throws 
	OMException, 
	OMNotFoundException
	{
		PreparedStatement ps = null;
		StringBuffer sb = new StringBuffer(strings[14]);
		CPUserDir[] dirs = user.getUserDirs();
		// A null or empty directory list throws the not-found exception before any SQL runs,
		// rather than issuing a query with no device placeholders.
		if(dirs == null || dirs.length == 0)
		{
			throw Peer.getOMNFE();		
		}
		for(int j = 0; j < dirs.length; j++)
		{
			// strings[12] goes only between entries, so n directories produce n entries with n-1
			// separators.
			if(j != 0)
				sb.append(strings[12]);
			sb.append("");
		}
		
		sb.append(strings[11]);
		sb.append(DEVICE_PATH);		
		sb.append(strings[10]);
		try
		{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_CP_USER_STATEMENT + sb.toString());
			ps.setLong(1, host.getHostID().getMostSignificantBits());	
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			 
			for(int i = 0; i < dirs.length; i++)
			{
				// With three directories the devices go to positions 3, 4 and 5, in array order,
				// matching the suffix entries.
				ps.setString(3 + i, dirs[i].getDevice());	
			}
			return _doMultipleSelect(new PartitionPeer(), ps, first, last);			
		}
		catch (SQLException e)
		{
			throw new OMException(strings[13],e);
		}
		finally
		{
			closePreparedStmt(ps);			
		}        
	}

	// single-character literals get their first char flipped before the main decoding
	private static char[] toChars(String s)
	{
		// Strings of any other length pass through unchanged before decode runs.
		char[] chars = s.toCharArray();
		if(chars.length == 1)
		{
			chars[0] ^= 0x4a;
		}
		return chars;
	}

	// XORs each char with a five-step repeating key
	private static String decode(char[] chars)
	{
		// The key depends only on the index modulo 5; for example, index 7 gives 7 % 5 = 2 and
		// uses 121. Each char is replaced in place.
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 117;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 85;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning means equal decoded fragments share one String instance.
		return new String(chars).intern();
	}
}
