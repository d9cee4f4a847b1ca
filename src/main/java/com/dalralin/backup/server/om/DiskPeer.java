/*
 * Maps disk rows to and from the database. A static initializer fills a fragment table, sqlParts,
 * and then calls setup(), which builds all the SQL texts this class uses. The static query methods
 * bind either a host's 128-bit id, split into two longs, or a flags value, and then run those
 * texts. Each query has two overloads: one opens an embedded connection from DataEngine and closes
 * it, the other uses the caller's connection and closes only its own statement and result set. The
 * overridden hooks give BaseDevicePeer the row mapping, the insert binding and the statement
 * texts; most selects also join host and volume columns so the Host can be rebuilt.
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
 * Instances hold no state of their own; they exist so the base class and _doMultipleSelect can
 * reach the overridden hooks, which all read the shared static statement fields.
 */
public class DiskPeer extends BaseDevicePeer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Many statements reuse the same index, so changing one entry changes every statement that
	 * appends it; the table must be filled before setup() reads it.
	 */
	private static final String[] sqlParts;
	private static Logger logger = Logger.getLogger(DiskPeer.class.getName());
	/**
	 * Sets the length of COLUMNS and is returned by getNumColumns, so it must equal the number of
	 * entries setup() writes into COLUMNS.
	 */
	protected static int numColumns = 3;
	/**
	 * The order is type, flags, size, matching the first three bind positions in obj2Statement.
	 */
	protected static String[] COLUMNS = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_STATEMENT = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	protected static String IS_DISK_TYPE = null;
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;

	/**
	 * Order matters here: IS_DISK_TYPE must exist before the four list statements append it, and
	 * SELECT_PK_WHERE_CLAUSE must exist before initSelectPKStatement reads it. Each statement ends
	 * up as a static field shared by all callers.
	 */
	protected static void setup() {
		// A throwaway instance is passed to initUpdateStatement, which can then use the instance
		// hooks such as getCOLUMNS and getWHERE_CLAUSE.
		DiskPeer peer = new DiskPeer();
		COLUMNS = new String[numColumns];

		COLUMNS[0] = DEVICE_TYPE;
		COLUMNS[1] = DEVICE_FLAGS;
		COLUMNS[2] = DEVICE_SIZE;

		IS_DISK_TYPE = initIsDiskType();
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		SELECT_PK_STATEMENT = initSelectPKStatement();
		// The columns are listed as type, flags, size, path, host-most, host-least, which is the
		// same order obj2Statement binds positions 1 to 6.
		INSERT_STATEMENT = 
			sqlParts[6] + TABLE_NAME + sqlParts[7] +
			DEVICE_TYPE + sqlParts[1] +
			DEVICE_FLAGS + sqlParts[1] +
			DEVICE_SIZE + sqlParts[1] +
			DEVICE_PATH + sqlParts[1] +
			HOST_ID_MOST + sqlParts[1] +
			HOST_ID_LEAST + sqlParts[15];
		// One buffer variable is reused; each block below starts a fresh StringBuffer, so no text
		// carries over from one statement to the next.
		StringBuffer sbuffer = null;
		
		
		// Setup SELECT_ALL_HOST_ID_STATEMENT
		sbuffer = new StringBuffer(SELECT_STATEMENT); 
		sbuffer.append(" "); 
		sbuffer.append(sqlParts[11]);
		sbuffer.append(IS_DISK_TYPE);
		sbuffer.append(sqlParts[12]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[10]); 
		sbuffer.append(HostPeer.HOST_ID_MOST);
		sbuffer.append(sqlParts[8]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(HostPeer.HOST_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[14]);
		sbuffer.append(DEVICE_PATH);
		sbuffer.append(sqlParts[5]);
		SELECT_ALL_HOST_ID_STATEMENT = sbuffer.toString();
		
		// Setup SELECT_ALL_HOST_ID_FLAGS_STATEMENT
		sbuffer = new StringBuffer(SELECT_STATEMENT); 
		sbuffer.append(" "); 
		sbuffer.append(sqlParts[11]);
		sbuffer.append(IS_DISK_TYPE);
		sbuffer.append(sqlParts[12]); 
		sbuffer.append(sqlParts[16] + DEVICE_FLAGS + sqlParts[17]);
		sbuffer.append(sqlParts[10]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[10]); 
		sbuffer.append(HostPeer.HOST_ID_MOST);
		sbuffer.append(sqlParts[8]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(HostPeer.HOST_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[14]);
		sbuffer.append(DEVICE_PATH);
		sbuffer.append(sqlParts[5]);
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = sbuffer.toString();

		// Setup SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT
		sbuffer = new StringBuffer(sqlParts[13]); 
		sbuffer.append(DEVICE_PATH_COL);
		sbuffer.append(sqlParts[4]);
		sbuffer.append(TABLE_NAME);
		sbuffer.append(" "); 
		sbuffer.append(sqlParts[11]);
		sbuffer.append(IS_DISK_TYPE);
		sbuffer.append(sqlParts[12]); 
		sbuffer.append(sqlParts[16] + DEVICE_FLAGS + sqlParts[17]);
		sbuffer.append(sqlParts[10]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[9]); 
		sbuffer.append(sqlParts[14]);
		sbuffer.append(DEVICE_PATH);
		sbuffer.append(sqlParts[5]);
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = sbuffer.toString();
		
		// Setup SELECT_ALL_BY_FLAGS_STATEMENT
		sbuffer = new StringBuffer(SELECT_STATEMENT); 
		sbuffer.append(" "); 
		sbuffer.append(sqlParts[11]);
		sbuffer.append(IS_DISK_TYPE);
		sbuffer.append(sqlParts[12]); 
		sbuffer.append(sqlParts[16] + DEVICE_FLAGS + sqlParts[17]);
		sbuffer.append(sqlParts[10]); 
		sbuffer.append(HostPeer.HOST_ID_MOST);
		sbuffer.append(sqlParts[8]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(HostPeer.HOST_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[14]);
		sbuffer.append(DEVICE_PATH);
		sbuffer.append(sqlParts[5]);
		SELECT_ALL_BY_FLAGS_STATEMENT = sbuffer.toString();
		
	}
	
	
	/**
	 * The type value 1 is appended as literal text, so this test adds no bind parameter; callers
	 * that append it bind nothing for it.
	 */
	protected static String initIsDiskType()
	{
		StringBuffer sbuffer = new StringBuffer();
		sbuffer.append(DEVICE_TYPE);
		sbuffer.append(sqlParts[22]);
		sbuffer.append(1);
		return sbuffer.toString();
	}
	
	protected static String initSelectPKStatement()
	{
		StringBuffer sbuffer = new StringBuffer(SELECT_STATEMENT); 
		sbuffer.append(" "); 
		sbuffer.append(SELECT_PK_WHERE_CLAUSE);
		return sbuffer.toString();
	}

	/**
	 * Key predicate over path, host-most and host-least in that order, without joins. The update
	 * statement's key parameters therefore follow the same order, matching obj2Statement positions
	 * 4 to 6.
	 */
	protected static String initWhereClause()
	{
		StringBuffer sbuffer = new StringBuffer(sqlParts[11]); 
		sbuffer.append(DEVICE_PATH);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[18]);
		sbuffer.append("");
		return sbuffer.toString();		
	}
	
	/**
	 * Uses the same three key parameters as WHERE_CLAUSE and adds the host and volume pairings, so
	 * a lookup by key returns the joined columns rs2Obj needs.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer sbuffer = new StringBuffer(sqlParts[11]); 
		sbuffer.append(DEVICE_PATH);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[10]);
		sbuffer.append(HostPeer.HOST_ID_MOST);
		sbuffer.append(sqlParts[8]); 
		sbuffer.append(HOST_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(HostPeer.HOST_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HOST_ID_LEAST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_MOST);
		sbuffer.append(sqlParts[12]);
		sbuffer.append(VolumePeer.VOLUME_ID_LEAST);
		sbuffer.append(sqlParts[8]);
		sbuffer.append(HostPeer.VOLUME_ID_LEAST);
		sbuffer.append("");
		return sbuffer.toString();		
	}
	
	/**
	 * The Disk is created with the requested path and _doSelect fills in the rest from the
	 * prepared statement. Neither host nor its id may be null, because both are dereferenced when
	 * the parameters are bound.
	 */
	private static Disk doGetByPKPS(String devicePath, Host host, PreparedStatement ps)
		throws OMException, OMNotFoundException 
	{
		Disk disk = new Disk(devicePath);

		// The guard avoids building the message, including host id toString, when debug logging is
		// off.
		if (logger.isDebugEnabled()) {
			logger.debug(sqlParts[3] + devicePath +
					sqlParts[1] + host.getHostID().toString() + "");
		}

		try {
			
			// The positions follow SELECT_PK_WHERE_CLAUSE: 1 is the path, 2 and 3 are the id
			// halves. For a UUID, getMostSignificantBits and getLeastSignificantBits together give
			// the full 128 bits.
			ps.setString(1, devicePath);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
			_doSelect(disk, ps);
		}catch (SQLException sqlExean) {
			throw new OMException(sqlParts[2], sqlExean);
		}

		return disk;
	}
	
	/**
	 * Owns the connection: it opens one, delegates, and always closes it in finally, even when
	 * OMNotFoundException propagates.
	 */
	public static Disk doGetByPK(String devicePath, Host host) 
		throws OMException, OMNotFoundException 
	{
		Connection dbConn = null;
		Disk disk = null;
		try {
			dbConn = DataEngine.getEmbeddedConnection();			
			disk = doGetByPK(devicePath, host, dbConn);			
		}catch (SQLException sqlExep) {
			throw new OMException(sqlParts[20], sqlExep);
		}
		finally
		{
			closeConnection(dbConn);
		}
		
		return disk;		
	}
	
	/**
	 * The caller owns dbConn, and only the statement prepared here is closed. SQLExceptions from
	 * preparing or closing are wrapped in OMException, while not-found passes through unchanged.
	 */
	public static Disk doGetByPK(String devicePath, Host host, Connection dbConn) 
		throws OMException, OMNotFoundException 
	{
		PreparedStatement psPK = null;
		Disk disk = null;
		try {
			psPK = Peer.prepareSelectStatement(dbConn, SELECT_PK_STATEMENT);
			disk = doGetByPKPS(devicePath, host, psPK);
		}catch (SQLException sqlExean) {
			throw new OMException(sqlParts[19], sqlExean);
		}
		finally {
			closePreparedStmt(psPK);
		}


		return disk;
	}
	
	/**
	 * Opens and closes its own embedded connection. selectOffset and maxRows are passed through
	 * unchanged to the connection overload.
	 */
	public static Records doGetAllHost(Host host, int selectOffset, int maxRows) 
		throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		Records rcd = null;
		
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			rcd = doGetAllHost(host, dbConn, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[20], sqlExep);
		}
		finally
		{
			closeConnection(dbConn);
		}
		return rcd;
	}
	
	/**
	 * Binds only the two host id halves; paging and building each Disk through newObject and
	 * rs2Obj are left to _doMultipleSelect with this instance.
	 */
	public static Records doGetAllHost(Host host, Connection dbConn, int selectOffset, int maxRows) 
		throws OMException, OMNotFoundException
	{
		DiskPeer pr = new DiskPeer();
		PreparedStatement ps = null;
		Records rcd = null;
		
		try
		{
			ps = Peer.prepareSelectStatement(dbConn, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			rcd = _doMultipleSelect(pr, ps, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[21], sqlExep);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return rcd;		
	}

	public static Records doGetAllHostEnabled(Host host, int selectOffset, int maxRows) 
	throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		Records rcd = null;
	
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			rcd = doGetAllHostEnabled(host, dbConn, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[20], sqlExep);
		}
		finally
		{
			closeConnection(dbConn);
		}
		return rcd;
	}
	
	/**
	 * Lists the host's disks whose flags match 1; the same value is bound to both flag
	 * placeholders.
	 */
	public static Records doGetAllHostEnabled(Host host, Connection dbConn, int selectOffset, int maxRows) 
		throws OMException, OMNotFoundException
	{
		DiskPeer pr = new DiskPeer();
		PreparedStatement ps = null;
		Records rcd = null;
		
		try
		{
			ps = Peer.prepareSelectStatement(dbConn, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
			// The two flag placeholders come before the host id, because
			// SELECT_ALL_HOST_ID_FLAGS_STATEMENT places the flags fragment first.
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			rcd = _doMultipleSelect(pr, ps, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[0], sqlExep);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return rcd;		
	}
	
	/**
	 * Opens and closes its own embedded connection, then returns path strings rather than Disk
	 * objects.
	 */
	public static Records doGetAllPathsByHostEnabled(Host host, int selectOffset, int maxRows)
	throws OMException
	{
		Connection dbConn = null;
		Records rcd = null;
	
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			rcd = doGetAllPathsByHostEnabled(host, dbConn, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[20], sqlExep);
		}
		finally
		{
			closeConnection(dbConn);
		}
		return rcd;		
	}
	
	/**
	 * Builds its own page of path strings. The result set must support absolute() and last(), so
	 * this relies on Peer.prepareSelectStatement giving a scrollable statement.
	 */
	public static Records doGetAllPathsByHostEnabled(Host host, Connection dbConn, int selectOffset, int maxRows) 
		throws OMException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records rcd = new Records();
		
		try
		{
			ps = Peer.prepareSelectStatement(dbConn, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());

			rs = ps.executeQuery();
			
			// JDBC rows are 1-based, so an offset of 0 moves to row 1 and an offset of 10 moves to
			// row 11. An offset past the end returns false and leaves the records empty.
			if (rs.absolute(selectOffset+1))
			{
				do
				{
					// The size is checked before adding, so for maxRows 5 over 12 rows the loop
					// adds rows 1 to 5 and stops on the sixth pass. A maxRows of 0 yields nothing,
					// and a negative maxRows never matches, so every remaining row is taken.
					if (rcd.size() == maxRows)
						break;

					rcd.add(rs.getString(DEVICE_PATH_COL));					
				}
				while (rs.next()); 
			}
			
			// The total is set only when the page is non-empty. In the example above, last() moves
			// to row 12, so the total is 12 even though 5 paths are returned.
			if (rcd.size() > 0)
			{
				rs.last();
				rcd.setTotalRecordsAvailable(rs.getRow());				
			}
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[23], sqlExep);
		}
		finally
		{
			// The result set is closed before its statement; the caller's connection stays open.
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return rcd;		
	}

	
	public static Records doGetByFlags(int flags, int selectOffset, int maxRows) 
		throws OMException, OMNotFoundException
	{
		Connection dbConn = null;
		Records rcd = null;
		
		try
		{
			dbConn = DataEngine.getEmbeddedConnection();
			rcd = doGetByFlags(flags, dbConn, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[20], sqlExep);
		}
		finally
		{
			closeConnection(dbConn);
		}
		return rcd;
	}
	
	/**
	 * The caller's flags value fills both flag placeholders. There is no host filter, so disks
	 * from every host can match.
	 */
	public static Records doGetByFlags(int flags, Connection dbConn, int selectOffset, int maxRows) 
		throws OMException, OMNotFoundException
	{
		DiskPeer pr = new DiskPeer();
		PreparedStatement ps = null;
		Records rcd = null;
		
		try
		{
			ps = Peer.prepareSelectStatement(dbConn, SELECT_ALL_BY_FLAGS_STATEMENT);
			
			// Debug output logs the statement text and its placeholder count, which should be 2 to
			// match the two setInt calls below.
			if (logger.isDebugEnabled()) {
				logger.debug(sqlParts[25] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(sqlParts[24] + ps.getParameterMetaData().getParameterCount());
			}
			
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			rcd = _doMultipleSelect(pr, ps, selectOffset, maxRows);
		}
		catch (SQLException sqlExep)
		{
			throw new OMException(sqlParts[26], sqlExep);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return rcd;		
	}

	/**
	 * @see BaseDevicePeer#getUPDATE_STATEMENT()
	 */
	@Override
	protected String getUPDATE_STATEMENT()
	{
		return UPDATE_STATEMENT;
	}

	/**
	 * @see BaseDevicePeer#getNumColumns()
	 */
	@Override
	protected int getNumColumns()
	{
		return numColumns;
	}

	/**
	 * @see BaseDevicePeer#getWHERE_CLAUSE()
	 */
	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}

	/**
	 * @see BaseDevicePeer#getINSERT_STATEMENT()
	 */
	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}

	/**
	 * @see BaseDevicePeer#getCOLUMNS()
	 */
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}

	/**
	 * @see BaseDevicePeer#rs2Obj(BaseObject, ResultSet)
	 */
	@Override
	protected void rs2Obj(BaseObject object, ResultSet rs)
		throws OMException, SQLException
	{
		// The Host gets a fresh UUID only as a placeholder instance; its own peer then overwrites
		// its fields from the same row. This only works on rows from the joined statements, which
		// carry the host columns.
		BaseDisk disk = (BaseDisk) object;
		Host host = new Host(new UUID());

		// These columns are read by name, so the order in the select does not matter here.
		disk.setDevicePath(rs.getString(DEVICE_PATH_COL));
		disk.setFlags(rs.getInt(DEVICE_FLAGS_COL));
		disk.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
		disk.setSize(rs.getLong(DEVICE_SIZE_COL));
		
		host.getPeer().rs2Obj(host, rs);
		
		disk.setHost(host);
			
		// The disk is marked saved only after every field, including the host, has been set, so
		// loaded rows are not treated as new.
		markObjectSaved(disk);
	}

	/**
	 * @see BaseDevicePeer#obj2Statement(BaseObject, PreparedStatement)
	 */
	@Override
	protected void obj2Statement(BaseObject object, PreparedStatement ps)
		throws SQLException
	{
		// Binding order: positions 1 to 3 follow COLUMNS, and 4 to 6 are the path and the host id
		// halves, the same order as INSERT_STATEMENT. Changing either one without the other
		// misplaces values. A disk with no host fails at position 5.
		BaseDisk disk = (BaseDisk) object;

		ps.setInt(1, disk.getDeviceType());
		ps.setInt(2, disk.getFlags());
		ps.setLong(3, disk.getSize());
		ps.setString(4, disk.getDevicePath());
		ps.setLong(5, disk.getHost().getHostID().getMostSignificantBits());
		ps.setLong(6, disk.getHost().getHostID().getLeastSignificantBits());
	}

	@Override
	protected BaseObject newObject()
	{
		// Gives a blank Disk with no path for rs2Obj to fill, since the path comes from the row.
		BaseObject object = new Disk(null);

		return object;
	}
	
	static {
        // Decodes the XOR-masked string table used throughout this class.
        String[] replaceStrings = new String[27];
        // index is the slot to fill next and state picks the following step; starting at -1 sends
        // the first pass to the default branch, which writes slot 0.
        int index = 0;
        int state = -1;
        String tmpString = "";
        decode:
        while ( true )
        {
            // Every character is XORed with one of five key values chosen by its position modulo
            // 5, so the key cycles every five characters.
            char ac[] = tmpString.toCharArray();
            int j = ac.length;
            for ( int i = 0; i < j; i++ )
            {
                int k = i % 5;
                ac[i] ^= k != 0 ? k != 1 ? k != 2 ? k != 3 ? 66 : 36 : 122 : 63 : 30;
            }
            // intern() makes equal fragments share one String instance, which is cheap because
            // these strings live for the life of the class.
            String tmpString2 = new String( ac ).intern();
            switch ( state )
            {
            // Each case stores the current fragment at index, then sets the next state and the
            // slot after it; state n always writes slot n+1.
            case 0:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 1;
                index = 2;
                break;

            case 1:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 2;
                index = 3;
                break;

            case 2:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 3;
                index = 4;
                break;

            case 3:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 4;
                index = 5;
                break;

            case 4:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 5;
                index = 6;
                break;

            case 5:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 6;
                index = 7;
                break;

            case 6:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 7;
                index = 8;
                break;

            case 7:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 8;
                index = 9;
                break;

            case 8:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 9;
                index = 10;
                break;

            case 9:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 10;
                index = 11;
                break;

            case 10:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 11;
                index = 12;
                break;

            case 11:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 12;
                index = 13;
                break;

            case 12:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 13;
                index = 14;
                break;

            case 13:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 14;
                index = 15;
                break;

            case 14:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 15;
                index = 16;
                break;

            case 15:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 16;
                index = 17;
                break;

            case 16:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 17;
                index = 18;
                break;

            case 17:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 18;
                index = 19;
                break;

            case 18:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 19;
                index = 20;
                break;

            case 19:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 20;
                index = 21;
                break;

            case 20:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 21;
                index = 22;
                break;

            case 21:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 22;
                index = 23;
                break;

            case 22:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 23;
                index = 24;
                break;

            case 23:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 24;
                index = 25;
                break;

            case 24:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 25;
                index = 26;
                break;

            // The last state writes slot 26 and leaves the loop, so all 27 slots from 0 to 26 are
            // filled exactly once.
            case 25:
                replaceStrings[index] = tmpString2;
                break decode;

            // Reached only on the first pass, with state -1. It writes slot 0 and hands over to
            // state 0, which writes slot 1.
            default:
                replaceStrings[index] = tmpString2;
                tmpString = "";
                state = 0;
                index = 1;
                break;
            }
        }
        // Assigned only once the loop is done, so setup() always sees a fully filled table.
        sqlParts = replaceStrings;
        logger = Logger.getLogger(com.dalralin.backup.server.om.DiskPeer.class.getName());
        numColumns = 3;
        COLUMNS = null;
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        SELECT_PK_STATEMENT = null;
        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        SELECT_ALL_HOST_ID_STATEMENT = null;
        SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
        SELECT_ALL_BY_FLAGS_STATEMENT = null;
        IS_DISK_TYPE = null;
        SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;
        // Called last, after sqlParts and every field have been set. Every statement getter and
        // query method reads the fields that setup() fills.
        setup();
    }
}
