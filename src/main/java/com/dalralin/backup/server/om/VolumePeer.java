/*
 * Maps volume rows between a relational table and Volume objects, and reads and updates per-volume
 * usage and quota figures. All SQL text is built once during class initialisation: column names
 * and fragments are decoded from masked literals by toMaskedChars and unmask, and setup() joins
 * them into static statements. The public static lookups come in pairs. One overload opens an
 * embedded connection, delegates, and closes it in finally; the other takes the caller's
 * connection and closes only its own statements and result sets. The instance hooks
 * (obj2Statement, rs2Obj, psSetPK and the getters) let the inherited Peer machinery insert, select
 * and load rows through the same static statements.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Peer subclass whose state is all static; instances are created only as hooks for the inherited
 * select and insert helpers.
 */
public class VolumePeer extends Peer {

    private static final long serialVersionUID = 1L;

    // Decoded SQL fragments and messages, looked up by index.
    private static final String[] STRINGS;

    static
    {
        // Entries are addressed by position throughout the class, so inserting or removing one
        // shifts every later STRINGS index used below.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Each entry goes through toMaskedChars and then unmask, in that order, so one-character
        // entries get the extra XOR that toMaskedChars applies.
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = unmask(toMaskedChars(encoded[i]));
        }
    }
	
    /**
     * Declared after the STRINGS block and before the column constants; static initialisers run in
     * textual order, so everything here is set before setup() runs.
     */
    private static Logger logger = Logger.getLogger(VolumePeer.class.getName());
			

	// Constants
	protected static String TABLE_NAME = unmask(toMaskedChars(""));
	
	/**
	 * Bare column names. rs2Obj, the usage and quota query, the change-usage update and the
	 * conversion update refer to columns by these unqualified names.
	 */
	protected static String VOLUME_NAME_COL = unmask(toMaskedChars(""));
	protected static String VOLUME_ID_MOST_COL = unmask(toMaskedChars(""));
	protected static String VOLUME_ID_LEAST_COL = unmask(toMaskedChars(""));
	protected static String QUOTA_COL = unmask(toMaskedChars(""));
	protected static String DISK_USAGE_COL = unmask(toMaskedChars(""));
	protected static String MAX_LINUX_HOSTS_COL = unmask(toMaskedChars(""));
	protected static String MAX_LINUX_CP_HOSTS_COL = unmask(toMaskedChars(""));
	protected static String MAX_WINDOWS_HOSTS_COL = unmask(toMaskedChars(""));
	protected static String MAX_CDP_FOR_MYSQL_ADDONS_COL = unmask(toMaskedChars(""));
	protected static String MAX_ARCHIVING_ADDONS_COL = unmask(toMaskedChars(""));
    protected static String STORAGE_POOL_ID_MOST_COL = unmask(toMaskedChars(""));
    protected static String STORAGE_POOL_ID_LEAST_COL = unmask(toMaskedChars(""));
    protected static String FLAGS_COL = unmask(toMaskedChars(""));
	
	
	/**
	 * Table-qualified forms of the same columns, used where a statement may involve more than one
	 * table. They depend on TABLE_NAME and the _COL fields already being assigned, which holds
	 * only because these lines come after them.
	 */
	protected static String VOLUME_NAME = TABLE_NAME + "" + VOLUME_NAME_COL;
	protected static String VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
	protected static String QUOTA = TABLE_NAME + "" + QUOTA_COL;
	protected static String DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
	protected static String MAX_LINUX_HOSTS = TABLE_NAME + "" + MAX_LINUX_HOSTS_COL;
	protected static String MAX_LINUX_CP_HOSTS = TABLE_NAME + "" + MAX_LINUX_CP_HOSTS_COL;
	protected static String MAX_WINDOWS_HOSTS = TABLE_NAME + "" + MAX_WINDOWS_HOSTS_COL;
	protected static String MAX_CDP_FOR_MYSQL_ADDONS = TABLE_NAME + "" + MAX_CDP_FOR_MYSQL_ADDONS_COL;
	protected static String MAX_ARCHIVING_ADDONS = TABLE_NAME + "" + MAX_ARCHIVING_ADDONS_COL;
	protected static String STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
    protected static String STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
    protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;
	
	/**
	 * Matches the eleven entries setup() puts in COLUMNS; the two volume ID columns are not
	 * counted.
	 */
	protected static int numColumns = 11;
	
	/**
	 * Order here must match the INSERT column list and the parameter positions in obj2Statement
	 * (name at 1 through flags at 11).
	 */
	protected static String [] COLUMNS;
	
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
	
    private static String INSERT_STATEMENT;
	
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
	protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
	protected static String SELECT_VOLUME_NAME_STATEMENT;
	protected static String SELECT_ALL_BY_USER_STATEMENT; 
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
	protected static String CHANGE_USAGE_STATEMENT;
	protected static String SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT;
	protected static String SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT; 
	protected static String CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT;
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT; 

	/**
	 * Must stay below every field declaration it reads; if it were moved above them, setup() would
	 * see null names and build statements containing the text "null".
	 */
	static 
	{
		setup();
	}
	

	
	
	/**
	 * Builds every statement once. It also reads static names from StoragePoolPeer,
	 * UserVolumePermissionsPeer and HostPeer, so those classes are initialised as a side effect of
	 * loading this one.
	 */
	protected static void setup()
	{
		// Throwaway instance passed to the inherited init helpers, which build their statements
		// through this peer's getters.
		VolumePeer volumePeer = new VolumePeer();
		
		COLUMNS = new String[numColumns];
		
        COLUMNS[0] = VOLUME_NAME;
        COLUMNS[1] = QUOTA;
        COLUMNS[2] =  DISK_USAGE;
        COLUMNS[3] = MAX_LINUX_HOSTS;
        COLUMNS[4] =  MAX_LINUX_CP_HOSTS;
        COLUMNS[5] = MAX_WINDOWS_HOSTS;
        COLUMNS[6] = MAX_CDP_FOR_MYSQL_ADDONS;
        COLUMNS[7] =   MAX_ARCHIVING_ADDONS;
        COLUMNS[8] =   STORAGE_POOL_ID_MOST;
        COLUMNS[9] =   STORAGE_POOL_ID_LEAST;
        COLUMNS[10] =  FLAGS;
        		
        // The WHERE clauses are assigned before the UPDATE, DELETE and PK-select builders are
        // called, so those builders can read them.
        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        UPDATE_STATEMENT = initUpdateStatement(volumePeer);
        DELETE_STATEMENT = initDeleteStatement(volumePeer);
        
        
		SELECT_STATEMENT = STRINGS[48] + TABLE_NAME;
		
		// Lists the eleven COLUMNS entries in the same order, then the volume ID halves.
		// obj2Statement therefore binds thirteen parameters, with the ID in positions 12 and 13.
		INSERT_STATEMENT = STRINGS[25] + TABLE_NAME + STRINGS[31] + VOLUME_NAME + STRINGS[51] + QUOTA + STRINGS[51] + DISK_USAGE + STRINGS[51] + MAX_LINUX_HOSTS +
		STRINGS[51] + MAX_LINUX_CP_HOSTS + STRINGS[51] + MAX_WINDOWS_HOSTS + STRINGS[51] + MAX_CDP_FOR_MYSQL_ADDONS + STRINGS[51] + MAX_ARCHIVING_ADDONS +
		STRINGS[51] + STORAGE_POOL_ID_MOST + STRINGS[51] + STORAGE_POOL_ID_LEAST + STRINGS[51] + FLAGS + STRINGS[51] + VOLUME_ID_MOST + STRINGS[51] + VOLUME_ID_LEAST + STRINGS[36];
		
		SELECT_PK_STATEMENT = initSelectPKStatement(volumePeer);
		
		
		// Used by doGetAllOrderByName, which binds no parameters, so the statement has no
		// placeholders.
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = SELECT_STATEMENT + " " + STRINGS[37] + VOLUME_NAME + "";

		// Joins the storage pool table on both halves of the pool ID. It is bound with two
		// parameters, the pool ID's most and then least significant bits, in doGetByStoragePool.
		StringBuffer buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(STRINGS[38]);
		buffer.append(StoragePoolPeer.TABLE_NAME);
		buffer.append(" ");
		buffer.append(STRINGS[40]);
		buffer.append(STORAGE_POOL_ID_MOST);
		buffer.append(STRINGS[42]);
		buffer.append(STORAGE_POOL_ID_LEAST);
		buffer.append(STRINGS[45]);
		buffer.append(STRINGS[16]);
		buffer.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
		buffer.append(STRINGS[13]);
		buffer.append(STORAGE_POOL_ID_MOST);
		buffer.append(STRINGS[16]);
		buffer.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
		buffer.append(STRINGS[13]);
		buffer.append(STORAGE_POOL_ID_LEAST);
		buffer.append(STRINGS[44]);
		buffer.append(VOLUME_NAME);
		buffer.append(STRINGS[41]);
		
		
		SELECT_ALL_STORAGE_POOL_ID_STATEMENT = buffer.toString();
		
		
		// Takes one parameter, the volume name, which doGetByVolumeName binds with setString.
		SELECT_VOLUME_NAME_STATEMENT = STRINGS[48] + TABLE_NAME + STRINGS[15] + VOLUME_NAME + STRINGS[32];
		
		
		
		
		// Joins the permissions table by matching both volume ID halves. doGetAllByUser binds the
		// user ID's two halves as parameters 1 and 2.
		StringBuffer sql = new StringBuffer(SELECT_STATEMENT);
		
		sql.append(STRINGS[38]);
		sql.append(UserVolumePermissionsPeer.TABLE_NAME);
		sql.append(" ");
		sql.append(STRINGS[40]);
		sql.append(UserVolumePermissionsPeer.USER_ID_MOST);
		sql.append(STRINGS[42]);
		sql.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		sql.append(STRINGS[45]);
		sql.append(STRINGS[16]);
		sql.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		sql.append(STRINGS[13]);
		sql.append(VOLUME_ID_MOST);
		sql.append(STRINGS[16]);
		sql.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		sql.append(STRINGS[13]);
		sql.append(VOLUME_ID_LEAST);
		sql.append(STRINGS[44]);
		sql.append(VOLUME_NAME);
		sql.append(STRINGS[41]);
		
		SELECT_ALL_BY_USER_STATEMENT = sql.toString();
		
		
		// Reads the disk usage and quota columns by their bare names, which is how
		// doLoadUsageAndQuota fetches them from the result set. It takes the volume ID as two
		// parameters.
		StringBuffer usageAndQuotaSQL = new StringBuffer(STRINGS[46]);
		usageAndQuotaSQL.append(DISK_USAGE_COL);
		usageAndQuotaSQL.append(STRINGS[51]);
		usageAndQuotaSQL.append(QUOTA_COL);
		usageAndQuotaSQL.append(STRINGS[28]);
		usageAndQuotaSQL.append(TABLE_NAME);
		usageAndQuotaSQL.append(STRINGS[15]);
		usageAndQuotaSQL.append(VOLUME_ID_MOST);
		usageAndQuotaSQL.append(STRINGS[42]);
		usageAndQuotaSQL.append(VOLUME_ID_LEAST);
		usageAndQuotaSQL.append(STRINGS[50]);
		
		LOAD_USAGE_AND_QUOTA_STATEMENT = usageAndQuotaSQL.toString();

		
		// Takes three parameters: the usage value first, then the volume ID's most and least
		// significant bits, matching doChangeUsage.
		StringBuffer changeUsageSQL = new StringBuffer(STRINGS[27]);
		changeUsageSQL.append(TABLE_NAME);
		changeUsageSQL.append(STRINGS[30]);
		changeUsageSQL.append(DISK_USAGE_COL);
		changeUsageSQL.append(STRINGS[13]);
		changeUsageSQL.append(DISK_USAGE_COL);
		changeUsageSQL.append(STRINGS[34]);
		changeUsageSQL.append(STRINGS[43]);
		changeUsageSQL.append(VOLUME_ID_MOST);
		changeUsageSQL.append(STRINGS[42]);
		changeUsageSQL.append(VOLUME_ID_LEAST);
		changeUsageSQL.append(STRINGS[50]);
		
		CHANGE_USAGE_STATEMENT = changeUsageSQL.toString();
		
		
		// The volume ID column pair appears three times in this text: twice for HostPeer's table
		// and once for this table. doSyncDiskUsageWithHosts binds the same ID to all six
		// placeholders in that order.
		StringBuffer syncDiskUsageWithHostsSQL = new StringBuffer(STRINGS[27]);
		syncDiskUsageWithHostsSQL.append(TABLE_NAME);
		syncDiskUsageWithHostsSQL.append(STRINGS[30]);
		syncDiskUsageWithHostsSQL.append(DISK_USAGE_COL);
		syncDiskUsageWithHostsSQL.append(STRINGS[13]);
		syncDiskUsageWithHostsSQL.append(STRINGS[39]);
		syncDiskUsageWithHostsSQL.append(HostPeer.DISK_USAGE_COL);
		syncDiskUsageWithHostsSQL.append(STRINGS[49]);
		syncDiskUsageWithHostsSQL.append(HostPeer.TABLE_NAME);
		syncDiskUsageWithHostsSQL.append(STRINGS[43]);
		syncDiskUsageWithHostsSQL.append(HostPeer.VOLUME_ID_MOST);
		syncDiskUsageWithHostsSQL.append(STRINGS[42]);
		syncDiskUsageWithHostsSQL.append(HostPeer.VOLUME_ID_LEAST);
		syncDiskUsageWithHostsSQL.append(STRINGS[50]);
		syncDiskUsageWithHostsSQL.append("");
		syncDiskUsageWithHostsSQL.append(STRINGS[43]);
		syncDiskUsageWithHostsSQL.append(VOLUME_ID_MOST);
		syncDiskUsageWithHostsSQL.append(STRINGS[42]);
		syncDiskUsageWithHostsSQL.append(VOLUME_ID_LEAST);
		syncDiskUsageWithHostsSQL.append(STRINGS[42]);
		syncDiskUsageWithHostsSQL.append(STRINGS[39]);
		syncDiskUsageWithHostsSQL.append(HostPeer.DISK_USAGE_COL);
		syncDiskUsageWithHostsSQL.append(STRINGS[49]);
		syncDiskUsageWithHostsSQL.append(HostPeer.TABLE_NAME);
		syncDiskUsageWithHostsSQL.append(STRINGS[43]);
		syncDiskUsageWithHostsSQL.append(HostPeer.VOLUME_ID_MOST);
		syncDiskUsageWithHostsSQL.append(STRINGS[42]);
		syncDiskUsageWithHostsSQL.append(HostPeer.VOLUME_ID_LEAST);
		syncDiskUsageWithHostsSQL.append(STRINGS[50]);
		syncDiskUsageWithHostsSQL.append("");
		syncDiskUsageWithHostsSQL.append(STRINGS[33]);
		
		SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT = syncDiskUsageWithHostsSQL.toString();
		
		
		// Has no parameters. doSumDiskUsageAllVolumes reads its single result from column 1.
		StringBuffer sumDiskUsageAllVolumes = new StringBuffer(STRINGS[26]);
		sumDiskUsageAllVolumes.append(DISK_USAGE_COL);
		sumDiskUsageAllVolumes.append(STRINGS[49]);
		sumDiskUsageAllVolumes.append(TABLE_NAME);
		
		
		SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT = sumDiskUsageAllVolumes.toString();

		
		
		// The literal 1 is concatenated into the SQL text rather than bound. The statement has no
		// placeholders, and doConvertMaxLinuxControlPanelHosts runs it without binding anything.
		StringBuffer convertMaxLinuxControlPanelHostsSQL = new StringBuffer(STRINGS[27]);
		convertMaxLinuxControlPanelHostsSQL.append(TABLE_NAME);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[30]);
		convertMaxLinuxControlPanelHostsSQL.append(FLAGS_COL);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[47] + FLAGS_COL + STRINGS[51] + 1 + STRINGS[29]);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[51]);
		convertMaxLinuxControlPanelHostsSQL.append(MAX_LINUX_CP_HOSTS_COL);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[13]);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[52]);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[43]);
		convertMaxLinuxControlPanelHostsSQL.append(MAX_LINUX_CP_HOSTS);
		convertMaxLinuxControlPanelHostsSQL.append(STRINGS[35]);
		
		CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT = convertMaxLinuxControlPanelHostsSQL.toString();
		
		
		// Selects only the two volume ID columns. doGetByVolumesFilter appends tables, conditions
		// and ordering to it, then loads each full row by primary key.
		StringBuffer optimizedFilterBuffer = new StringBuffer(STRINGS[46]);
		optimizedFilterBuffer.append(VOLUME_ID_MOST).append("").append(VOLUME_ID_LEAST);
		optimizedFilterBuffer.append(STRINGS[28]).append(TABLE_NAME);
		
		
		OPTIMIZED_FILTER_SELECT_STATEMENT = optimizedFilterBuffer.toString();
		
		
	}
	
	
	
	
	
	/**
	 * Compares both halves of the volume ID, most significant first. Callers bind parameter 1 to
	 * the most significant bits and parameter 2 to the least, as psSetPK and doGetByPKPS do.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer sql = new StringBuffer(STRINGS[40]);
		sql.append(VOLUME_ID_MOST);
		sql.append(STRINGS[57]);
		sql.append(STRINGS[16]);
		sql.append(VOLUME_ID_LEAST);
		sql.append(STRINGS[57]);
		sql.append("");
		
		return sql.toString();
	}
	
	
	
	/**
	 * Produces the same text as initSelectPKWhereClause, so changing one without the other makes
	 * the inherited statements built from them differ.
	 */
	protected static String initWhereClause()
	{
		StringBuffer sql = new StringBuffer(STRINGS[40]);
		sql.append(VOLUME_ID_MOST);
		sql.append(STRINGS[57]);
		sql.append(STRINGS[16]);
		sql.append(VOLUME_ID_LEAST);
		sql.append(STRINGS[57]);
		sql.append("");
		
		return sql.toString();
	}
	
	
	
	/**
	 * Returns a blank Volume with no ID. rs2Obj later sets the ID from the row's two ID columns.
	 */
	@Override
	protected BaseObject newObject()
	{
       return new Volume((UUID)null);
    }
	
	
	
	
	
	/**
	 * Opens an embedded connection for the call and closes it in finally, whether the query
	 * succeeds or fails. A failure to obtain the connection is wrapped as OMException.
	 */
	public static Records doGetAllOrderByName(
			int startingAt, int numberToRetrieve
			)
		throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByName(conn, startingAt, numberToRetrieve);
		}
		catch (SQLException e)
		{
			String message = STRINGS[9];
			throw new OMException(message, e);
		}
		finally
		{
			closeConnection(conn);
		}
	}
	
	
	
	
	
	/**
	 * The caller owns conn and must close it. startingAt and numberToRetrieve are passed straight
	 * to _doMultipleSelect for paging.
	 */
	public static Records doGetAllOrderByName(
			Connection conn, int startingAt, int numberToRetrieve
			)
		throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( STRINGS[23] + SELECT_ALL_ORDER_BY_NAME_STATEMENT );
			}

			ps = prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			
			Peer peer = new VolumePeer();
			
			return _doMultipleSelect(peer, ps, startingAt, numberToRetrieve);
		}
		catch (SQLException e)
		{
			String message = STRINGS[22];
			throw new OMException(message, e);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	
	
	
	
    /**
     * Convenience form that opens and closes its own connection around doGetByPK(UUID,
     * Connection).
     */
    public static Volume doGetByPK(
    			UUID volumeID)
    	throws OMException, OMNotFoundException
    {
    	Connection conn = null;
    	
    	try
    	{
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetByPK(volumeID, conn);
    	}
    	catch (SQLException e)
    	{
   			String message = STRINGS[9];
   			throw new OMException(message, e);
    	}
    	finally
    	{
    		closeConnection(conn);
    	}
    }
	
	
    
    
    /**
     * Prepares the PK select on the caller's connection and closes only that statement afterwards.
     */
    public static Volume doGetByPK(
    					UUID volumeID,
    					Connection conn
    					)
    	throws OMException, OMNotFoundException
    {
    	PreparedStatement ps = null;
    	
    	try
    	{
    		if ( logger.isDebugEnabled() )
    		{
    			logger.debug( STRINGS[7] + SELECT_PK_STATEMENT );
    		}
    		
    		ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
    		
    		return doGetByPKPS(volumeID, ps);
    	}
    	catch (SQLException e)
    	{
   			String message = STRINGS[6];
   			throw new OMException(message, e);
    	}
    	finally
    	{
    		closePreparedStmt(ps);
    	}
    }
    
    
    
    /**
     * Binds the ID halves into a prepared PK select and fills a new Volume through _doSelect.
     * doGetByVolumesFilter reuses one statement across many calls, which works because both
     * parameters are rebound each time.
     */
    private static Volume doGetByPKPS(
    				UUID volumeID,
    				PreparedStatement ps
    				)
    	throws OMException, OMNotFoundException
    {
    	Volume volume = new Volume(volumeID);
    	
    	if ( logger.isDebugEnabled() )
    	{
    		// volumeID must be non-null; its toString is called here and its bits are read below.
    		logger.debug( STRINGS[4] + volumeID.toString() + "" );
    	}
    	
    	try
    	{
    		ps.setLong(1, volumeID.getMostSignificantBits());
    		ps.setLong(2, volumeID.getLeastSignificantBits());
    		
    		_doSelect(volume,ps);
    	
    		if ( logger.isDebugEnabled() )
    		{
    			logger.debug( STRINGS[3] + volume.getVolumeName() );
    		}
    		
    		return volume;
    	}
        catch (SQLException e)
        {
			String message = STRINGS[5];
			throw new OMException(message, e);
        }
	}

    
    
    
    /**
     * Needs a storage pool with a non-null ID; only the ID is used.
     */
    public static Records doGetByStoragePool(
    			StoragePool storagePool, int startingAt, int numberToRetrieve
    			)
    	throws OMException, OMNotFoundException
    {
    	return doGetByStoragePool(storagePool.getStoragePoolID(), startingAt, numberToRetrieve);
    }
    
    
    
    public static Records doGetByStoragePool(
    			UUID storagePoolID, int startingAt, int numberToRetrieve
    			)
    	throws OMException, OMNotFoundException
    {
    	Connection conn = null;
    	
    	try  
    	{
    		conn= DataEngine.getEmbeddedConnection();
    		return doGetByStoragePool(storagePoolID, conn, startingAt, numberToRetrieve);
    	}
		catch (SQLException e)
		{
	    	String message = STRINGS[9];
	    	throw new OMException(message, e);
		}
    	finally
    	{
    		closeConnection(conn);
    	}
    }
    
    
    
    /**
     * Binds the pool ID halves as parameters 1 and 2 of the join statement and pages through the
     * matches with _doMultipleSelect.
     */
    public static Records doGetByStoragePool(
    			UUID storagePoolID,
    			Connection conn,
    			int startingAt, 
    			int numberToRetrieve
    			)
    	throws OMException, OMNotFoundException
    {
    	PreparedStatement ps = null;
    	
    	try
    	{
    		ps = prepareSelectStatement(conn, SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
    		
    		ps.setLong(1, storagePoolID.getMostSignificantBits());
    		ps.setLong(2, storagePoolID.getLeastSignificantBits());
    		
    		Peer peer = new VolumePeer();
    		
    		return _doMultipleSelect(peer,ps, startingAt, numberToRetrieve);
    	}
    	catch (SQLException e)
    	{
	    	String message = STRINGS[17];
	    	throw new OMException(message, e);
    	}
    	finally
    	{
    		closePreparedStmt(ps);
    	}
    }
    
    
    
    

	/**
	 * Opens and closes its own connection around the two-argument lookup.
	 */
	public static Volume doGetByVolumeName(String volumeName)
		throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByVolumeName(volumeName, conn);
		}
		catch (SQLException e)
		{
			String message = STRINGS[9];
			throw new OMException(message, e);
		}
		finally
		{
			closeConnection(conn);
		}
	}
	



/**
 * Starts from a Volume with a null ID; _doSelect fills it from the row matched by name, and rs2Obj
 * sets the ID from that row.
 */
public static Volume doGetByVolumeName(String volumeName, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Volume volume = new Volume((UUID)null);
    try {
        ps = prepareSelectStatement(conn, SELECT_VOLUME_NAME_STATEMENT);
        ps.setString(1, volumeName);
        _doSelect(volume, ps);
        return volume;
    } catch (SQLException e) {
        throw new OMException( STRINGS[24], e);
    } finally {
        closePreparedStmt(ps);
    }
}

/**
 * Positions 1 to 11 follow COLUMNS order, and 12 and 13 carry the volume ID. Position 5, the Linux
 * control-panel host column, always receives 0 rather than a value from the volume. The volume
 * must have a storage pool, because the pool's ID is read without a null check.
 */
@Override
protected void obj2Statement(BaseObject object, PreparedStatement ps)
        throws SQLException {
    BaseVolume volume = (BaseVolume)object;
    ps.setString( 1, volume.getVolumeName() );
    ps.setLong(2, volume.getQuota().getQuota());
    ps.setLong( 3, volume.getDiskUsage() );
    ps.setInt( 4, volume.getMaxLinuxTypeHosts() );
    ps.setInt( 5, 0);
    ps.setInt( 6, volume.getMaxWindowsTypeHosts() );
    ps.setInt( 7, volume.getMaxCdpForMySqlAddons() );
    ps.setInt( 8, volume.getMaxArchivingAddons());
    ps.setLong( 9, volume.getStoragePool().getStoragePoolID().getMostSignificantBits());
    ps.setLong( 10, volume.getStoragePool().getStoragePoolID().getLeastSignificantBits());
    ps.setInt( 11, volume.getFlags());
    ps.setLong( 12, volume.getVolumeID().getMostSignificantBits() );
    ps.setLong( 13, volume.getVolumeID().getLeastSignificantBits() );
}
    

    /**
     * Reads columns by bare name, so any statement whose rows reach this method must expose the
     * unqualified column labels.
     */
    @Override
    protected void rs2Obj(BaseObject object, ResultSet rs)
    	throws OMException, SQLException
    {
    	BaseVolume volume = (BaseVolume)object;
    	Quota quota = new Quota();
    	
    	volume.setVolumeName(rs.getString(VOLUME_NAME_COL));
    	
    	if ( logger.isDebugEnabled() )
    	{
    		logger.debug( STRINGS[20] + rs.getString( VOLUME_NAME_COL ) );
    	}

    	quota.setQuota(rs.getLong(QUOTA_COL));
    	volume.setQuota(quota);
    	volume.setDiskUsage(rs.getLong(DISK_USAGE_COL));
    	volume.setMaxLinuxTypeHosts( rs.getInt(MAX_LINUX_HOSTS_COL) );
    	volume.setMaxWindowsTypeHosts( rs.getInt(MAX_WINDOWS_HOSTS_COL) );
    	volume.setMaxCdpForMySqlAddons( rs.getInt( MAX_CDP_FOR_MYSQL_ADDONS_COL ) );
    	volume.setMaxArchivingAddons( rs.getInt( MAX_ARCHIVING_ADDONS_COL ) );
    	// Rebuilds the volume ID from its two stored halves, so objects loaded through newObject
    	// end up with their real ID.
    	volume.setVolumeID( new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL)) );
    	
    	long pool_most_bits = rs.getLong(STORAGE_POOL_ID_MOST_COL);
    	long pool_least_bits = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
    	UUID poolUUID = new UUID(pool_most_bits,pool_least_bits);
    	
    	// Any OMException from the pool lookup, including not-found, leaves the volume with a null
    	// storage pool instead of failing the whole load.
    	StoragePool storagePool = null;
    	
    	try
    	{
    		storagePool = StoragePoolPeer.doGetByPK(poolUUID);
    	}
    	catch (OMNotFoundException e)
    	{
    		storagePool = null;
    	}
    	catch (OMException e)
    	{
    		storagePool = null;
    	}
    	
    	volume.setStoragePool(storagePool);
    	volume.setFlags(rs.getInt( FLAGS_COL ));
    	// Runs last so the object is marked saved only after every field has been populated.
    	markObjectSaved(object);
    }
        
    
    /**
     * Sets the primary key parameters: the volume ID's most significant bits
     * first, its least significant bits second.
     */
    @Override
    protected void psSetPK(BaseObject object, PreparedStatement ps)
    	throws SQLException
    {
    	BaseVolume volume = (BaseVolume)object;
        ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
        ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
    }



    /**
     * Plain accessors that expose this class's static statements and column data to the inherited
     * Peer logic.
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
     * obj2Statement binds all thirteen parameters before execution. If the update throws,
     * OMException escapes before markObjectSaved, so a failed insert never marks the object saved.
     */
    @Override
    protected void _doInsertPS( BaseObject object, PreparedStatement insertPS)
    	throws OMException
    {
    	BaseVolume volume = (BaseVolume)object;
    	
    	try
    	{
    		obj2Statement(volume,insertPS);
    		insertPS.executeUpdate();
    	}
    	catch (SQLException e)
    	{
	    	String message = STRINGS[10];
	    	throw new OMException(message, e);
    	}
	
    	markObjectSaved(object);
    }
    

    
    /**
     * Passes on only the user's ID, so u must be non-null.
     */
    public static Records doGetAllByUser( User u, int startingAt, int limit)
    	throws OMException, OMNotFoundException
    {
    	return doGetAllByUser(u.getUserID(), startingAt, limit );    		
    }
    
    
    
    public static Records doGetAllByUser( UUID userID, int startingAt, int numberToRetrieve)
    	throws OMException, OMNotFoundException
    {
    	Connection conn = null;
    	
    	try
    	{
    		conn = DataEngine.getEmbeddedConnection();
    		return doGetAllByUser(userID, conn, startingAt, numberToRetrieve);
    	}
    	catch (SQLException e)
    	{
	    	String message = STRINGS[9];
	    	throw new OMException(message, e );
    	}
    	finally
    	{
    		closeConnection(conn);
    	}
    }
    
 
    
    
    /**
     * Binds the user ID halves as parameters 1 and 2 of the permissions join. Paging is delegated
     * to _doMultipleSelect.
     */
    public static Records doGetAllByUser( UUID userID, Connection conn, int startingAt, int numberToRetrieve)
    	throws OMException, OMNotFoundException
    {
    	PreparedStatement ps = null;
    	
    	try
    	{
    		ps = prepareSelectStatement(conn, SELECT_ALL_BY_USER_STATEMENT);

    		ps.setLong( 1, userID.getMostSignificantBits() );
    		ps.setLong( 2, userID.getLeastSignificantBits() );

    		Peer peer = new VolumePeer();
    		
    		return _doMultipleSelect(peer, ps, startingAt, numberToRetrieve);
    	}
    	catch (SQLException e)
    	{
	    	String message = STRINGS[1];
	    	throw new OMException(message, e);
    	}
    	finally
    	{
    		closePreparedStmt(ps);
    	}
    }


	
	
	
	/**
	 * Unlike the lookup wrappers, this one finishes with commitAndCloseConnection.
	 */
	public static Volume doLoadUsageAndQuota(Volume volume)
		throws OMException, OMNotFoundException
	{
		Connection conn= null;
		
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(volume, conn);
		}
		catch (SQLException e)
		{
			String message = STRINGS[56];
			throw new OMException(message, e);
		}
		finally
		{
			commitAndCloseConnection(conn);
		}
	}
	
	
	
	
	/**
	 * Mutates and returns the same Volume instance. Only disk usage and quota are refreshed; the
	 * other fields keep their in-memory values.
	 */
	public static Volume doLoadUsageAndQuota(Volume volume, Connection conn)
		throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = prepareStatement(conn, LOAD_USAGE_AND_QUOTA_STATEMENT);
			
			ps.setLong( 1, volume.getVolumeID().getMostSignificantBits() );
			ps.setLong( 2, volume.getVolumeID().getLeastSignificantBits() );
			
			rs = ps.executeQuery();
			
			// No row for this ID is reported as not-found, not as an empty result.
			if ( !rs.next() )
			{
				throw getOMNFE();
			}
			
			volume.setDiskUsage( rs.getLong( DISK_USAGE_COL ) );
			
			long quotaLong = rs.getLong( QUOTA_COL );
			
			// The quota is wrapped in a new Quota built from the stored long, replacing the
			// volume's existing Quota object.
			Quota quota = new Quota( quotaLong );
			
			volume.setQuota(quota);
			return volume;
		}
		catch (SQLException e)
		{
			String message = STRINGS[53];
			throw new OMException(message, e);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}		
	}


	

    /**
     * Commits on the way out through commitAndCloseConnection.
     */
    public static void doChangeUsage( Volume volume, long usage)
    	throws OMException, OMNotFoundException
	{
    	Connection conn = null;
    	
    	try
    	{
    		conn = DataEngine.getEmbeddedConnection();
    		
    		doChangeUsage( volume, usage, conn );
    	}
    	catch (SQLException e)
    	{
	    	String message = STRINGS[0];
	    	throw new OMException(message, e);
    	}
    	finally
    	{
    		commitAndCloseConnection(conn);
    	}
    }

    
    
    
    /**
     * Does not commit; with a caller-supplied connection, committing is the caller's job.
     */
    public static void doChangeUsage( Volume volume, long usage, Connection conn )
    	throws OMException, OMNotFoundException
    {
    	PreparedStatement ps = null;
    	
    	try
    	{
    		ps = prepareStatement(conn, CHANGE_USAGE_STATEMENT);
    		
    		ps.setLong( 1, usage );
    		ps.setLong( 2,volume.getVolumeID().getMostSignificantBits() );
    		ps.setLong( 3, volume.getVolumeID().getLeastSignificantBits() );
    		
    		int rows = ps.executeUpdate();
    		
    		// An update count of 0 means no row matched the volume ID; for example, a deleted
    		// volume gives 0 rows and a not-found exception.
    		if ( rows < 1 )
    		{
    			throw getOMNFE();
    		}
    	}
    	catch (SQLException e)
    	{
    		String message = STRINGS[21];
    		throw new OMException(message, e);
    	}
    	finally
    	{
    		closePreparedStmt(ps);
    	}
    }
    
    
    
    
    
    /**
     * Protected wrapper that commits and closes its own connection after the sync.
     */
    protected static void doSyncDiskUsageWithHosts(Volume volume) throws OMException
    {
    	Connection conn = null;
    	
    	try
    	{
    		conn = DataEngine.getEmbeddedConnection();
    		
    		doSyncDiskUsageWithHosts(volume,conn);
    	}
    	catch (SQLException e)
    	{
    		String message = STRINGS[55];
    		throw new OMException(message, e);
    	}
    	finally
    	{
    		commitAndCloseConnection(conn);
    	}
    }
    
    
    
    
    /**
     * The row count from the update is ignored, so a volume ID that matches nothing is not
     * reported.
     */
    public static void doSyncDiskUsageWithHosts(Volume volume, Connection conn) throws OMException
    {
    	PreparedStatement ps = null;
    	
    	try
    	{
    		ps = prepareStatement(conn, SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT);
    		
    		// The same ID is bound three times because the statement compares it in three places:
    		// positions 1 to 2 and 5 to 6 for the host table, and 3 to 4 for the volume row.
    		ps.setLong( 1, volume.getVolumeID().getMostSignificantBits() );
    		ps.setLong( 2, volume.getVolumeID().getLeastSignificantBits() );
    		ps.setLong( 3, volume.getVolumeID().getMostSignificantBits() );
    		ps.setLong( 4, volume.getVolumeID().getLeastSignificantBits() );
    		ps.setLong( 5, volume.getVolumeID().getMostSignificantBits() );
    		ps.setLong( 6, volume.getVolumeID().getLeastSignificantBits() );
    		
    		ps.executeUpdate();
    	}
    	catch (SQLException e)
    	{
			String message = STRINGS[8];
			throw new OMException(message, e);
    	}
    	finally
    	{
    		closePreparedStmt(ps);
    	}
    }
    
    
    
    
    /**
     * Commits and closes its own connection even though the statement only reads.
     */
    public static long doSumDiskUsageAllVolumes() throws OMException
    {
    	Connection conn = null;
    	
    	try
    	{
    		conn = DataEngine.getEmbeddedConnection();
    		
    		return doSumDiskUsageAllVolumes(conn);
    	}
    	catch (SQLException e)
    	{
    		String message = STRINGS[54];
    		throw new OMException(message, e);
    	}
    	finally
    	{
    		commitAndCloseConnection(conn);
    	}   	
    }
    
    
    
    
    protected static long doSumDiskUsageAllVolumes(Connection conn) throws OMException
    {
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	// Stays 0 when the query returns no row. JDBC getLong also returns 0 when the aggregate is
    	// SQL NULL, so an empty table yields 0.
    	long diskUsage_total = 0;
    	
    	try
    	{
    		ps = prepareStatement(conn, SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT);
    		
    		rs = ps.executeQuery();
    		
    		if ( rs.next() )
    		{
    			diskUsage_total = rs.getLong(1);
    		}
    	}
    	catch (SQLException e)
    	{
    		String message = STRINGS[2];
    		throw new OMException(message, e);
    	}
    	finally
    	{
    		closeResultSet(rs);
    		closePreparedStmt(ps);
    	}
    	
    	return diskUsage_total;
    }
    
    
    
    /**
     * Calls commit explicitly and then uses plain closeConnection, unlike the other wrappers that
     * use commitAndCloseConnection.
     */
    protected static void doConvertMaxLinuxControlPanelHosts()
    	throws OMException
    {
    	Connection conn = null;
    	
    	try
    	{
    		conn = DataEngine.getEmbeddedConnection();
    		doConvertMaxLinuxControlPanelHosts(conn);
    		conn.commit();
    	}
    	catch (SQLException e)
    	{
    		String message = STRINGS[18];
    		throw new OMException(message, e);
    	}
    	finally
    	{
    		closeConnection(conn);
    	}    	
    }
    
    
    
    
    /**
     * Executes the statement with execute() on a statement obtained through
     * prepareSelectStatement; nothing is bound and no result is read.
     */
    protected static void doConvertMaxLinuxControlPanelHosts(Connection conn)
    	throws OMException
    {
    	PreparedStatement ps = null;
    	
    	try
    	{
    		ps = prepareSelectStatement(conn, CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT);
    		ps.execute();
    	}
    	catch (SQLException e)
    	{
    		String message = STRINGS[19];
    		throw new OMException(message, e);
    	}
    	finally
    	{
    		closePreparedStmt(ps);
    	}
    }

    
    
    

    /**
     * Opens and closes its own connection around the filter query.
     */
    public static Records doGetByVolumesFilter(VolumesFilter filter,int startingAt,int numToRet)
    	throws OMException, OMNotFoundException
    {
		Connection conn= null;

		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByVolumesFilter(filter, conn, startingAt, numToRet);
		} catch (SQLException e) {

			throw new OMException( STRINGS[58], e);
		} finally {
			closeConnection(conn);
		}
    }
    
    
    
    
    
    /**
     * Runs a filter query that returns only volume IDs, then loads each volume in full by primary
     * key on one reused statement. The total count reported is the number of rows the filter query
     * produced.
     */
    public static Records doGetByVolumesFilter(VolumesFilter filter,Connection conn,int startingAt,int numToRet)
    	throws OMException, OMNotFoundException
    {
    	PreparedStatement filterSelectPS = null;
    	PreparedStatement pkSelectPS = null; 
    	Records records = new Records(10); // allocate some space.

    	ResultSet rs = null;

    	// These checks run only when the JVM is started with assertions enabled; otherwise
    	// negative or zero arguments go straight into the paging logic.
    	assert(startingAt >= 0);
    	assert(numToRet > 0);
    	
    	
    	// The filter string is appended verbatim into the SQL text, so whatever it contains
    	// becomes part of the statement.
    	String where = filter.getFilterString();
    	

    	try {

    		StringBuffer sql = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);

    		// The permissions table is added only when the filter names a user, and its join
    		// conditions are added below under the same check.
    		if(filter.getUser() != null){
    			sql.append("").append(UserVolumePermissionsPeer.TABLE_NAME);
    		}


    		// The condition fragment is added only when there is a filter string or a user
    		// restriction. When both are present, fragment 11 goes between them.
    		if(!where.equals( "" ) || filter.getUser() != null){
    			sql.append(STRINGS[15]);
    			if(!where.equals( "" )){
    				sql.append(where);
    			}

    			// restrict to volumes the user has permissions for
    			if(filter.getUser() != null){
    				User user = filter.getUser();
    				if(!where.equals( "" )){
    					sql.append(STRINGS[11]);
    				}

    				sql.append(UserVolumePermissionsPeer.USER_ID_MOST);
    				sql.append(STRINGS[13]);
    				// The user ID halves are written into the SQL text as decimal literals, not
    				// bound as parameters, so the statement text differs for each user.
    				sql.append(user.getUserID().getMostSignificantBits());
    				sql.append(STRINGS[16]);
    				sql.append(UserVolumePermissionsPeer.USER_ID_LEAST);
    				sql.append(STRINGS[13]);
    				sql.append(user.getUserID().getLeastSignificantBits());
    				sql.append(STRINGS[16]);
    				sql.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
    				sql.append(STRINGS[13]);
    				sql.append(VOLUME_ID_MOST);
    				sql.append(STRINGS[16]);
    				sql.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
    				sql.append(STRINGS[13]);
    				sql.append(VOLUME_ID_LEAST);
    				if(!where.equals( "" )){
    					sql.append("");
    				}
    			}

    			sql.append("");

    		}

    		// Append the ORDER BY string
    		sql.append(filter.getOrderByString());

    		
    		if ( logger.isDebugEnabled() )
    		{
    			logger.debug( STRINGS[14] + sql.toString() + "" );
    		}

    		// Both statements are prepared before the query runs; pkSelectPS is reused for every
    		// volume that doGetByPKPS loads.
    		filterSelectPS = prepareSelectStatement(conn, sql.toString());
    		pkSelectPS = prepareSelectStatement(conn, SELECT_PK_STATEMENT);

    		
    		// JDBC row numbers start at 1, so absolute(startingAt + 1) puts the cursor on the
    		// first wanted row. For example, startingAt 20 moves to row 21; with only 15 rows, the
    		// call returns false and not-found is thrown.
    		rs = filterSelectPS.executeQuery();

    		// skip startingAt number of records.
    		if (!rs.absolute(startingAt+1))
    			throw getOMNFE();

    		// Stops after numToRet volumes or at the end of the rows. IDs whose PK lookup finds
    		// nothing are skipped, but their rows still use up the scan. For example, rows 21 to
    		// 30 with one missing volume give 9 records.
    		while ( records.size() != numToRet )
    		{
    			UUID volumeID = new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL));

    			// Extract out the volume based off volume id
    			try {
    				Volume curVolume = doGetByPKPS(volumeID, pkSelectPS);
    				records.add(curVolume);
    			}
    			catch ( OMNotFoundException e )
    			{

    			}

    			if ( !rs.next() )
    			{
    				break;
    			}
    		}

    		// If rows existed but every PK lookup missed, the call still reports not-found.
    		if ( records.size() == 0 )
    		{
    			throw getOMNFE();
    		}
    		
    		// now go to the end and see how many records we have.
    		rs.last();
    		// The last row's number equals the total row count. It includes rows skipped above and
    		// rows outside the page, for example 15 even when only 9 records are returned.
    		int secondCount = rs.getRow();

    		records.setTotalRecordsAvailable( secondCount );

    	} catch (SQLException e) {
    		throw new OMException( STRINGS[12], e);
    	}

    	finally
    	{
    		closeResultSet(rs);
    		closePreparedStmt( filterSelectPS );
    		closePreparedStmt( pkSelectPS );
    	}


		return records;
	}

    



    /**
     * Copies the literal into a fresh array, which unmask then overwrites in place. Only
     * one-character strings get an extra XOR with 0x46 here, on top of the XOR unmask applies at
     * index 0.
     */
    private static char[] toMaskedChars(String s)
    {
        char[] cs = s.toCharArray();
        if ( cs.length == 1 )
        {
            cs[0] ^= 0x46;
        }
        return cs;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, cycling 24, 14, 96, 116, 70.
     * For example, index 7 gives 7 % 5 = 2, so key 96. The result is interned, so equal decoded
     * strings share one instance.
     */
    private static String unmask(char[] cs)
    {
        for (int i = 0; i < cs.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 70;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
