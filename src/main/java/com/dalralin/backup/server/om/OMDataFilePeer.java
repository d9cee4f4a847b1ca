/*
 * Maps data file records between database rows and OMDataFile objects. A static initializer
 * decodes SQL fragments and column names into static fields. It then calls setup(), which builds
 * each statement from those fields and from the Set, Host, BaseDevice, Volume and Partition peers'
 * table and column names. Instance overrides hand the Peer base class its statements and bind or
 * read rows. The static doGetBy and doDelete methods each come in two forms: one opens and closes
 * an embedded connection, the other runs on the caller's connection. Every bind method must set
 * parameters in the same order in which setup() appended the matching columns.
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
 * All SQL text lives in static fields, so every instance shares one set of statements and the
 * instances hold no state of their own.
 */
public class OMDataFilePeer extends Peer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used only for debug messages in rs2Obj and doGetByPKPS, each guarded by isDebugEnabled so
	 * the message is built only when debug logging is on.
	 */
	private static Logger logger;

	/**
	 * Decoded fragment table read by index in setup(), the where-clause builders, the exception
	 * messages and the debug messages, so it must be filled before setup() runs.
	 */
	private static final String[] strings;

	/**
	 * Table name.
	 */
	protected static String TABLE_NAME;

	/**
	 * Table column names
	 */
	protected static String DATA_FILE_ID_COL;

	protected static String HOST_ID_MOST_COL;

	protected static String HOST_ID_LEAST_COL;

	protected static String SET_ID_COL;

	protected static String DEVICE_PATH_COL;

	protected static String STORAGE_DISK_ID_MOST_COL;

	protected static String STORAGE_DISK_ID_LEAST_COL;

	/**
	 * The fully-qualified values for certain column names.  
	 */
	protected static String DATA_FILE_ID;

	/**
	 * Each qualified name is TABLE_NAME joined to the matching column name, and is used wherever
	 * this table appears beside the other peers' tables in one statement.
	 */
	protected static String HOST_ID_MOST;

	protected static String HOST_ID_LEAST;

	protected static String SET_ID;

	protected static String DEVICE_PATH;

	protected static String STORAGE_DISK_ID_MOST;

	protected static String STORAGE_DISK_ID_LEAST;

	/**
	 * Helper statics.
	 */
	protected static int numColumns;

	/**
	 * Filled by setup() with only the two storage disk id columns, in an array sized by
	 * numColumns.
	 */
	protected static String[] COLUMNS;

	protected static String WHERE_CLAUSE;

	/**
	 * Built by initSelectPKWhereClause; it holds the five key columns plus the join conditions to
	 * the related tables.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;

	/**
	 * SQL Statements.
	 */
	private static String INSERT_STATEMENT;

	protected static String UPDATE_STATEMENT;

	protected static String DELETE_STATEMENT;

	protected static String SELECT_STATEMENT;

	protected static String SELECT_PK_STATEMENT;

	/**
	 * Takes four parameters in this order: set id, host id high bits, host id low bits, device
	 * path.
	 */
	protected static String SELECT_ALL_SET_HOST_DEVICE_STATEMENT;

	protected static String SELECT_ALL_SET_HOST_STATEMENT;

	/**
	 * Takes two parameters, the high and low bits of a storage disk id.
	 */
	protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT;

	protected static String DELETE_ALL_SET_ID_STATEMENT;

	/**
	 * Its parameter order differs from DELETE_ALL_SET_ID_STATEMENT because the device path is
	 * bound second, before the two host id halves.
	 */
	protected static String DELETE_ALL_SET_DEVICE_STATEMENT;

	static {
		// SQL fragments and messages are stored encoded and decoded once at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Decodes each entry into a fresh array so strings is assigned only once, after every
		// entry is ready.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = xorCharsToString(stringToChars(encoded[i]));
		}
		strings = decoded;
		// Set before setup() runs, although setup() itself logs nothing.
		logger = Logger.getLogger(OMDataFilePeer.class.getName());
		// The table and column names must be decoded before the qualified names below, which
		// concatenate them.
		TABLE_NAME = xorCharsToString(stringToChars(""));
		DATA_FILE_ID_COL = xorCharsToString(stringToChars(""));
		HOST_ID_MOST_COL = xorCharsToString(stringToChars(""));
		HOST_ID_LEAST_COL = xorCharsToString(stringToChars(""));
		SET_ID_COL = xorCharsToString(stringToChars(""));
		DEVICE_PATH_COL = xorCharsToString(stringToChars(""));
		STORAGE_DISK_ID_MOST_COL = xorCharsToString(stringToChars(""));
		STORAGE_DISK_ID_LEAST_COL = xorCharsToString(stringToChars(""));
		// The qualified names depend on TABLE_NAME and the _COL values above, so these lines must
		// stay after them.
		DATA_FILE_ID = TABLE_NAME + "" + DATA_FILE_ID_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		SET_ID = TABLE_NAME + "" + SET_ID_COL;
		DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
		STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
		STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
		// Must be set before setup(), which allocates COLUMNS with this size; with 2 it holds
		// exactly the two storage disk id columns.
		numColumns = 2;
		// All derived fields start as null and stay so until setup() fills them on the last line
		// of this block.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_SET_HOST_DEVICE_STATEMENT = null;
		SELECT_ALL_SET_HOST_STATEMENT = null;
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = null;
		DELETE_ALL_SET_ID_STATEMENT = null;
		DELETE_ALL_SET_DEVICE_STATEMENT = null;
		// Runs last because it reads strings, every column name and every qualified name assigned
		// above.
		setup();
	}

	protected static void setup()
	{
		Object cls = null;
		// A throwaway instance passed to the update, delete and primary-key select builders.
		OMDataFilePeer peerInstance = new OMDataFilePeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = STORAGE_DISK_ID_MOST_COL;
		COLUMNS[1] = STORAGE_DISK_ID_LEAST_COL;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peerInstance);
		DELETE_STATEMENT = initDeleteStatement(peerInstance);
		// Lists five tables: this one, Set, Host, BaseDevice and Volume. Each SELECT_ALL statement
		// below starts from this text and adds its own filter and join conditions.
		SELECT_STATEMENT = (new StringBuilder(strings[21])).append(TABLE_NAME).append(strings[7]).append(SetPeer.TABLE_NAME).append(strings[7]).append(HostPeer.TABLE_NAME).append(strings[7]).append(BaseDevicePeer.TABLE_NAME).append(strings[7])
				.append(VolumePeer.TABLE_NAME).toString();
		// Columns are appended as storage disk high and low, set id, host high and low, data file
		// id, device path; obj2Statement binds positions 1 to 7 in exactly this order.
		INSERT_STATEMENT = (new StringBuilder(strings[18])).append(TABLE_NAME).append(strings[14]).append(STORAGE_DISK_ID_MOST_COL).append(strings[7]).append(STORAGE_DISK_ID_LEAST_COL).append(strings[7]).append(SET_ID).append(strings[7]).append(HOST_ID_MOST).append(strings[7])
				.append(HOST_ID_LEAST).append(strings[7]).append(DATA_FILE_ID).append(strings[7]).append(DEVICE_PATH).append(strings[16]).toString();
		SELECT_PK_STATEMENT = initSelectPKStatement(peerInstance);
		// Filters on set id, host id halves and device path, in the order doGetBySetHostDevice
		// binds positions 1 to 4.
		StringBuffer buff = new StringBuffer(SELECT_STATEMENT);
		buff.append(" ");
		buff.append(strings[3]);
		buff.append(SET_ID);
		buff.append(strings[2]);
		buff.append(HOST_ID_MOST);
		buff.append(strings[2]);
		buff.append(HOST_ID_LEAST);
		buff.append(strings[2]);
		buff.append(DEVICE_PATH);
		buff.append(strings[4]);
		// Join chain: this table to Set by set id and both host id halves, Set to Host, Host to
		// Volume by both volume id halves, and Partition to this table by device path and to Host
		// by both host id halves.
		buff.append(strings[11]);
		buff.append(SetPeer.SET_ID);
		buff.append(strings[12]);
		buff.append(SET_ID);
		buff.append(strings[11]);
		buff.append(SetPeer.HOST_ID_MOST);
		buff.append(strings[12]);
		buff.append(HOST_ID_MOST);
		buff.append(strings[11]);
		buff.append(SetPeer.HOST_ID_LEAST);
		buff.append(strings[12]);
		buff.append(HOST_ID_LEAST);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_MOST);
		buff.append(strings[12]);
		buff.append(SetPeer.HOST_ID_MOST);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_LEAST);
		buff.append(strings[12]);
		buff.append(SetPeer.HOST_ID_LEAST);
		buff.append(strings[11]);
		buff.append(VolumePeer.VOLUME_ID_MOST);
		buff.append(strings[12]);
		buff.append(HostPeer.VOLUME_ID_MOST);
		buff.append(strings[11]);
		buff.append(VolumePeer.VOLUME_ID_LEAST);
		buff.append(strings[12]);
		buff.append(HostPeer.VOLUME_ID_LEAST);
		buff.append(strings[11]);
		buff.append(PartitionPeer.DEVICE_PATH);
		buff.append(strings[12]);
		buff.append(DEVICE_PATH);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_MOST);
		buff.append(strings[12]);
		buff.append(PartitionPeer.HOST_ID_MOST);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_LEAST);
		buff.append(strings[12]);
		buff.append(PartitionPeer.HOST_ID_LEAST);
		// Ends with DATA_FILE_ID between two fragments; the same tail closes the disk statement
		// below.
		buff.append(strings[13]);
		buff.append(DATA_FILE_ID);
		buff.append(strings[19]);
		SELECT_ALL_SET_HOST_DEVICE_STATEMENT = buff.toString();
		// Same join chain as above, but it filters only on the two storage disk id halves that
		// doGetByDisk binds as positions 1 and 2.
		StringBuffer stringBuff = new StringBuffer(SELECT_STATEMENT);
		stringBuff.append(" ");
		stringBuff.append(strings[3]);
		stringBuff.append(STORAGE_DISK_ID_MOST);
		stringBuff.append(strings[2]);
		stringBuff.append(STORAGE_DISK_ID_LEAST);
		stringBuff.append(strings[4]);
		stringBuff.append(strings[11]);
		stringBuff.append(SetPeer.SET_ID);
		stringBuff.append(strings[12]);
		stringBuff.append(SET_ID);
		stringBuff.append(strings[11]);
		stringBuff.append(SetPeer.HOST_ID_MOST);
		stringBuff.append(strings[12]);
		stringBuff.append(HOST_ID_MOST);
		stringBuff.append(strings[11]);
		stringBuff.append(SetPeer.HOST_ID_LEAST);
		stringBuff.append(strings[12]);
		stringBuff.append(HOST_ID_LEAST);
		stringBuff.append(strings[11]);
		stringBuff.append(HostPeer.HOST_ID_MOST);
		stringBuff.append(strings[12]);
		stringBuff.append(SetPeer.HOST_ID_MOST);
		stringBuff.append(strings[11]);
		stringBuff.append(HostPeer.HOST_ID_LEAST);
		stringBuff.append(strings[12]);
		stringBuff.append(SetPeer.HOST_ID_LEAST);
		stringBuff.append(strings[11]);
		stringBuff.append(VolumePeer.VOLUME_ID_MOST);
		stringBuff.append(strings[12]);
		stringBuff.append(HostPeer.VOLUME_ID_MOST);
		stringBuff.append(strings[11]);
		stringBuff.append(VolumePeer.VOLUME_ID_LEAST);
		stringBuff.append(strings[12]);
		stringBuff.append(HostPeer.VOLUME_ID_LEAST);
		stringBuff.append(strings[11]);
		stringBuff.append(PartitionPeer.DEVICE_PATH);
		stringBuff.append(strings[12]);
		stringBuff.append(DEVICE_PATH);
		stringBuff.append(strings[11]);
		stringBuff.append(HostPeer.HOST_ID_MOST);
		stringBuff.append(strings[12]);
		stringBuff.append(PartitionPeer.HOST_ID_MOST);
		stringBuff.append(strings[11]);
		stringBuff.append(HostPeer.HOST_ID_LEAST);
		stringBuff.append(strings[12]);
		stringBuff.append(PartitionPeer.HOST_ID_LEAST);
		stringBuff.append(strings[13]);
		stringBuff.append(DATA_FILE_ID);
		stringBuff.append(strings[19]);
		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = stringBuff.toString();
		// Delete by set id and both host id halves, bound in that order by doDeleteAllSet.
		StringBuffer stringBuffer = new StringBuffer();
		StringBuilder stringbuilder = new StringBuilder(strings[22]);
		stringBuffer.append(stringbuilder.append(TABLE_NAME).append(strings[17]).append(SET_ID).append(strings[2]).append(HOST_ID_MOST).append(strings[2]).append(HOST_ID_LEAST).append(strings[4]).append("").toString());
		DELETE_ALL_SET_ID_STATEMENT = stringBuffer.toString();
		// Device path comes second here, so doDeleteAllSetDevice binds it at position 2, between
		// set id and the host id halves.
		StringBuffer stringbuffer1 = new StringBuffer();
		StringBuilder stringbuilder1 = new StringBuilder(strings[22]);
		stringbuffer1.append(stringbuilder1.append(TABLE_NAME).append(strings[17]).append(SET_ID).append(strings[2]).append(DEVICE_PATH).append(strings[2]).append(HOST_ID_MOST).append(strings[2]).append(HOST_ID_LEAST).append(strings[4]).append("")
				.toString());
		DELETE_ALL_SET_DEVICE_STATEMENT = stringbuffer1.toString();
		// Filters on set id and both host id halves only, with the same join chain. It then
		// appends DEVICE_PATH and DATA_FILE_ID after their own fragments, so doGetBySet binds just
		// three parameters.
		StringBuffer stringbuffer2 = new StringBuffer(SELECT_STATEMENT);
		stringbuffer2.append(" ");
		stringbuffer2.append(strings[3]);
		stringbuffer2.append(SET_ID);
		stringbuffer2.append(strings[2]);
		stringbuffer2.append(HOST_ID_MOST);
		stringbuffer2.append(strings[2]);
		stringbuffer2.append(HOST_ID_LEAST);
		stringbuffer2.append(strings[4]);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(SetPeer.SET_ID);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(SET_ID);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(SetPeer.HOST_ID_MOST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(HOST_ID_MOST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(SetPeer.HOST_ID_LEAST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(HOST_ID_LEAST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(HostPeer.HOST_ID_MOST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(SetPeer.HOST_ID_MOST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(HostPeer.HOST_ID_LEAST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(SetPeer.HOST_ID_LEAST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(VolumePeer.VOLUME_ID_MOST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(HostPeer.VOLUME_ID_MOST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(VolumePeer.VOLUME_ID_LEAST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(HostPeer.VOLUME_ID_LEAST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(PartitionPeer.DEVICE_PATH);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(DEVICE_PATH);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(HostPeer.HOST_ID_MOST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(PartitionPeer.HOST_ID_MOST);
		stringbuffer2.append(strings[11]);
		stringbuffer2.append(HostPeer.HOST_ID_LEAST);
		stringbuffer2.append(strings[12]);
		stringbuffer2.append(PartitionPeer.HOST_ID_LEAST);
		stringbuffer2.append("");
		stringbuffer2.append(strings[20]);
		stringbuffer2.append(DEVICE_PATH);
		stringbuffer2.append(strings[15]);
		stringbuffer2.append(DATA_FILE_ID);
		stringbuffer2.append(strings[19]);
		SELECT_ALL_SET_HOST_STATEMENT = stringbuffer2.toString();
	}

	/**
	 * Primary key where statement.
	 */
	protected static String initSelectPKWhereClause()
	{
		// Five key columns, in the order set id, host high, host low, data file id, device path,
		// which psSetPK binds as positions 1 to 5. The join chain follows so that a key lookup
		// returns the joined row that rs2Obj reads from.
		StringBuffer buff = new StringBuffer(strings[3]);
		buff.append(SET_ID);
		buff.append(strings[2]);
		buff.append(HOST_ID_MOST);
		buff.append(strings[2]);
		buff.append(HOST_ID_LEAST);
		buff.append(strings[2]);
		buff.append(DATA_FILE_ID);
		buff.append(strings[24]);
		buff.append(strings[11]);
		buff.append(DEVICE_PATH);
		buff.append(strings[4]);
		buff.append(strings[11]);
		buff.append(SetPeer.SET_ID);
		buff.append(strings[12]);
		buff.append(SET_ID);
		buff.append(strings[11]);
		buff.append(SetPeer.HOST_ID_MOST);
		buff.append(strings[12]);
		buff.append(HOST_ID_MOST);
		buff.append(strings[11]);
		buff.append(SetPeer.HOST_ID_LEAST);
		buff.append(strings[12]);
		buff.append(HOST_ID_LEAST);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_MOST);
		buff.append(strings[12]);
		buff.append(SetPeer.HOST_ID_MOST);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_LEAST);
		buff.append(strings[12]);
		buff.append(SetPeer.HOST_ID_LEAST);
		buff.append(strings[11]);
		buff.append(VolumePeer.VOLUME_ID_MOST);
		buff.append(strings[12]);
		buff.append(HostPeer.VOLUME_ID_MOST);
		buff.append(strings[11]);
		buff.append(VolumePeer.VOLUME_ID_LEAST);
		buff.append(strings[12]);
		buff.append(HostPeer.VOLUME_ID_LEAST);
		buff.append(strings[11]);
		buff.append(PartitionPeer.DEVICE_PATH);
		buff.append(strings[12]);
		buff.append(DEVICE_PATH);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_MOST);
		buff.append(strings[12]);
		buff.append(PartitionPeer.HOST_ID_MOST);
		buff.append(strings[11]);
		buff.append(HostPeer.HOST_ID_LEAST);
		buff.append(strings[12]);
		buff.append(PartitionPeer.HOST_ID_LEAST);
		buff.append("");
		return buff.toString();
	}

	protected static String initWhereClause()
	{
		// Same five key columns in the same order as the primary-key clause, but without the join
		// chain to the related tables.
		StringBuffer buff = new StringBuffer(strings[3]);
		buff.append(SET_ID);
		buff.append(strings[2]);
		buff.append(HOST_ID_MOST);
		buff.append(strings[2]);
		buff.append(HOST_ID_LEAST);
		buff.append(strings[2]);
		buff.append(DATA_FILE_ID);
		buff.append(strings[2]);
		buff.append(DEVICE_PATH);
		buff.append(strings[4]);
		buff.append("");
		return buff.toString();
	}

	@Override
	protected BaseObject newObject()
	{
		// A blank object with id -1 and null set, disk and partition; rs2Obj replaces all four
		// from a row.
		return new OMDataFile((long) -1, null, null, null);
	}

	@Override
	protected void obj2Statement(BaseObject forObject, PreparedStatement preparedstatement)
			throws SQLException
	{
		// Requires a non-null disk, set, host and partition, since each is dereferenced. Positions
		// 1 to 7 follow the INSERT_STATEMENT column order built in setup().
		BaseOMDataFile object = (BaseOMDataFile) forObject;
		preparedstatement.setLong(1, object.getDisk().getStorageDiskID().getMostSignificantBits());
		preparedstatement.setLong(2, object.getDisk().getStorageDiskID().getLeastSignificantBits());
		preparedstatement.setLong(3, object.getSet().getSetID());
		preparedstatement.setLong(4, object.getSet().getHost().getHostID().getMostSignificantBits());
		preparedstatement.setLong(5, object.getSet().getHost().getHostID().getLeastSignificantBits());
		preparedstatement.setLong(6, object.getDataFileID());
		preparedstatement.setString(7, object.getPartition().getDevicePath());
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs)
			throws OMException, SQLException
	{
		// Reads one joined row. The set, disk and partition start as placeholders that the lines
		// below fill or replace.
		BaseOMDataFile object = (BaseOMDataFile) obj;
		Set set = new Set(-1L);
		StorageDisk disk = new StorageDisk((UUID) null);
		Partition partition = new Partition(null);
		object.dataFileID = rs.getLong(DATA_FILE_ID_COL);
		// The Set's own peer reads the set columns from this same row, which the join in the
		// select statements makes available.
		set.getPeer().rs2Obj(set, rs);
		object.setSet(set);
		try {
			boolean notNull = true;
			long mostSigBits = -1;
			long leastSigBits = -1;
			// wasNull is checked after each getLong because getLong returns 0 for SQL NULL. If
			// either half is null the disk is set to null instead of building an id.
			mostSigBits = rs.getLong(STORAGE_DISK_ID_MOST_COL);
			notNull &= !rs.wasNull();
			leastSigBits = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
			notNull &= !rs.wasNull();
			if (notNull) {
				if (logger.isDebugEnabled()) logger.debug(strings[26]);
				UUID id = new UUID(mostSigBits, leastSigBits);
				// Runs a separate lookup for each row that carries a disk id, on top of the select
				// that produced the row.
				disk = StorageDiskPeer.doGetByPK(id);
			} else disk = null;
		} catch (OMNotFoundException ex) {
			// A disk id with no matching stored disk leaves the disk null rather than failing the
			// whole row.
			disk = null;
		}
		object.setDisk(disk);
		// The partition is also filled from this row, through Partition's own peer.
		partition.getPeer().rs2Obj(partition, rs);
		object.setPartition(partition);
		// Called only after the data file id, set, disk and partition are all attached.
		markObjectSaved(object);
	}

	@Override
	protected void psSetPK(BaseObject o, PreparedStatement statement)
			throws SQLException
	{
		// Binds the five key columns in SELECT_PK_WHERE_CLAUSE order. The disk is not part of the
		// key, so a data file can be found without one.
		BaseOMDataFile object = (BaseOMDataFile) o;
		statement.setLong(1, object.getSet().getSetID());
		statement.setLong(2, object.getSet().getHost().getHostID().getMostSignificantBits());
		statement.setLong(3, object.getSet().getHost().getHostID().getLeastSignificantBits());
		statement.setLong(4, object.getDataFileID());
		statement.setString(5, object.getPartition().getDevicePath());
	}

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

	@Override
	protected void _doInsertPS(BaseObject object, PreparedStatement statement)
			throws OMException
	{
		// If executeUpdate throws, the exception skips markObjectSaved, so a failed insert never
		// marks the object saved.
		BaseOMDataFile baseOMDataFile = (BaseOMDataFile) object;
		try {
			obj2Statement(baseOMDataFile, statement);
			statement.executeUpdate();
		} catch (SQLException se) {
			OMException exception = new OMException(strings[23], se);
			throw exception;
		}
		markObjectSaved(baseOMDataFile);
	}

	/**
	 * Gets a data files record (object) using the primary key values.
	 * 
	 * @param dataFileID
	 * @param set
	 * @param partition
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition)
			throws OMException, OMNotFoundException
	{
		// closeConnection in the finally block runs on success, on not-found and on any failure.
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK(dataFileID, set, partition, connection);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Gets a data files record (object) using the primary key values and the provided connection.
	 * 
	 * @param dataFileID
	 * @param set
	 * @param partition
	 * @param connection
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition, Connection connection)
			throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		ResultSet stmtResults = null;
		try {
			// Only the statement is closed here; the caller's connection stays open.
			stmt = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			return doGetByPKPS(dataFileID, set, partition, stmt);
		} catch (SQLException e) {
			throw new OMException(strings[10], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Gets a data file record for the primary key values and using the provided Prepared statement.
	 * 
	 * @param dataFileID
	 * @param set
	 * @param partition
	 * @param statement
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	private static OMDataFile doGetByPKPS(long dataFileID, Set set, Partition partition, PreparedStatement statement)
			throws OMException, OMNotFoundException
	{
		// The object starts with the key values and a null disk. psSetPK reads the key back from
		// it, so set, its host and partition must all be non-null; the debug line also
		// dereferences set.
		OMDataFile object = new OMDataFile(dataFileID, set, null, partition);
		if (logger.isDebugEnabled()) {
			logger.debug((new StringBuilder(strings[6])).append(Long.toString(dataFileID)).append(strings[7]).append(Long.toString(set.getSetID())).append("").toString());
		}
		try {
			object.getPeer().psSetPK(object, statement);
			// The object is filled in place and returned after this call.
			_doSelect(object, statement);
		} catch (SQLException e) {
			throw new OMException(strings[5], e);
		}
		return object;
	}

	/**
	 * Gets BaseOMDataFile objects using Set and BaseDevice (along with it's disk & volume objects).
	 */
	public static Records doGetBySetHostDevice(Set set, Partition partition, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		// Pulls the set id, host id and device path from the objects, so set, its host and
		// partition must be non-null.
		return doGetBySetHostDevice(set.getSetID(), set.getHost().getHostID(), partition.getDevicePath(), beginIndex, endIndex);
	}

	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetBySetHostDevice(setID, hostID, devicePath, connection, beginIndex, endIndex);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	public static Records doGetBySetHostDevice(long setID, UUID hostID, String devicePath, Connection connection, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		ResultSet stmtResults = null;
		try {
			stmt = Peer.prepareSelectStatement(connection, SELECT_ALL_SET_HOST_DEVICE_STATEMENT);
			// Positions match the filter columns of SELECT_ALL_SET_HOST_DEVICE_STATEMENT. A fresh
			// peer instance is used for each call, and beginIndex and endIndex pass through
			// unchanged.
			stmt.setLong(1, setID);
			stmt.setLong(2, hostID.getMostSignificantBits());
			stmt.setLong(3, hostID.getLeastSignificantBits());
			stmt.setString(4, devicePath);
			return _doMultipleSelect(new OMDataFilePeer(), stmt, beginIndex, endIndex);
		} catch (SQLException e) {
			throw new OMException(strings[9], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Gets BaseOMDataFile objects using Set (along with volume and disk objects).
	 */
	public static Records doGetBySet(Set set, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		// Needs set and its host to be non-null to read the two keys.
		return doGetBySet(set.getSetID(), set.getHost().getHostID(), beginIndex, endIndex);
	}

	public static Records doGetBySet(long setID, UUID hostID, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetBySet(setID, hostID, connection, beginIndex, endIndex);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	public static Records doGetBySet(long setID, UUID hostID, Connection connection, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		ResultSet stmtResults = null;
		try {
			// Binds only set id and the host id halves; the statement has no device filter.
			stmt = Peer.prepareSelectStatement(connection, SELECT_ALL_SET_HOST_STATEMENT);
			stmt.setLong(1, setID);
			stmt.setLong(2, hostID.getMostSignificantBits());
			stmt.setLong(3, hostID.getLeastSignificantBits());
			return _doMultipleSelect(new OMDataFilePeer(), stmt, beginIndex, endIndex);
		} catch (SQLException e) {
			throw new OMException(strings[9], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Gets BaseOMDataFile object records using a StorageDisk. Uses the default embedded database.
	 * 
	 * @param disk
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByDisk(StorageDisk disk, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		// Delegates with the disk's id, so disk must be non-null.
		return doGetByDisk(disk.getStorageDiskID(), beginIndex, endIndex);
	}

	/**
	 * Gets BaseOMDataFile object records using a StorageDisk. Uses the default embedded database.
	 * 
	 * @param storageDiskID
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByDisk(UUID storageDiskID, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByDisk(storageDiskID, connection, beginIndex, endIndex);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Gets BaseOMDataFile object records using a StorageDisk. Uses the provided connection.
	 * 
	 * @param storageDiskID
	 * @param connection
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByDisk(UUID storageDiskID, Connection connection, int beginIndex, int endIndex)
			throws OMException, OMNotFoundException
	{
		PreparedStatement stmt = null;
		ResultSet stmtResults = null;
		try {
			// The high bits go to position 1 and the low bits to position 2, matching the order of
			// the disk filter columns.
			stmt = Peer.prepareSelectStatement(connection, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
			stmt.setLong(1, storageDiskID.getMostSignificantBits());
			stmt.setLong(2, storageDiskID.getLeastSignificantBits());
			return _doMultipleSelect(new OMDataFilePeer(), stmt, beginIndex, endIndex);
		} catch (SQLException e) {
			throw new OMException(strings[25], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Deletes a BaseOMDataFile object records using Set.  Uses the default embedded database.
	 * 
	 * @param set
	 * @throws OMException
	 */
	public static int doDeleteAllSet(Set set)
			throws OMException
	{
		// Uses commitAndCloseConnection, so the deletes are committed when this method returns.
		// The variant taking a connection leaves commit to its caller.
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doDeleteAllSet(set, connection);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Deletes a BaseOMDataFile object records using Set and the provided connection.
	 * 
	 * @param set
	 * @param connection
	 * @throws OMException
	 */
	public static int doDeleteAllSet(Set set, Connection connection)
			throws OMException
	{
		PreparedStatement stmt = null;
		try {
			stmt = Peer.prepareSelectStatement(connection, DELETE_ALL_SET_ID_STATEMENT);
			stmt.setLong(1, set.getSetID());
			stmt.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			stmt.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			// The affected row count, which is 0 when no row matches the set.
			int i = stmt.executeUpdate();
			return i;
		} catch (SQLException e) {
			throw new OMException(strings[8], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Deletes a BaseOMDataFile object records using Set and BaseDevice.  Uses the default embedded database.
	 * 
	 * @param set
	 * @param baseDevice
	 * @throws OMException
	 */
	public static int doDeleteAllSetDevice(Set set, BaseDevice baseDevice)
			throws OMException
	{
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doDeleteAllSetDevice(set, baseDevice, connection);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			// Commits and closes even when the delete threw, because the finally block runs either
			// way.
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * Deletes a BaseOMDataFile object records using Set, BaseDevice and the provided connection.
	 * 
	 * @param set
	 * @param baseDevice
	 * @param connection
	 * @throws OMException
	 */
	public static int doDeleteAllSetDevice(Set set, BaseDevice baseDevice, Connection connection)
			throws OMException
	{
		PreparedStatement stmt = null;
		try {
			// The device path goes at position 2 to match DELETE_ALL_SET_DEVICE_STATEMENT's column
			// order.
			stmt = Peer.prepareSelectStatement(connection, DELETE_ALL_SET_DEVICE_STATEMENT);
			stmt.setLong(1, set.getSetID());
			stmt.setString(2, baseDevice.getDevicePath());
			stmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			stmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			int i = stmt.executeUpdate();
			return i;
		} catch (SQLException e) {
			throw new OMException(strings[1], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * Returns arrays of any length other than one unchanged. Only a one-character array falls
	 * through to the extra mask, which is applied before xorCharsToString masks it again.
	 */
	private static char[] stringToChars(String s)
	{
		char[] arr = s.toCharArray();
		int length;
		do {
			length = arr.length;
			if (length != 1)
				return arr;
		} while (length == 0);
		// a single character carries an extra mask
		arr[0] ^= 5;
		return arr;
	}

	private static String xorCharsToString(char[] chars)
	{
		// An empty input returns at once, so no mask is applied.
		if (chars.length == 0) return "";
		int i = 0;
		do {
			// The key cycles by position modulo 5, using 'S', 'm', 'b', 23 and 5. For example,
			// index 7 gives 7 % 5 = 2, so it is masked with 'b', and index 4 falls to the default
			// case and uses 5.
			switch (i % 5) {
			default:
				chars[i] = (char) (chars[i] ^ 5);
				break;
			case 0:
				chars[i] = (char) (chars[i] ^ 'S');
				break;
			case 1:
				chars[i] = (char) (chars[i] ^ 'm');
				break;
			case 2:
				chars[i] = (char) (chars[i] ^ 'b');
				break;
			case 3:
				chars[i] = (char) (chars[i] ^ 23);
				break;
			}
			i++;
		} while (i < chars.length);
		// Interned, so equal decoded values share one String instance across all fields.
		return new String(chars).intern();
	}
}
