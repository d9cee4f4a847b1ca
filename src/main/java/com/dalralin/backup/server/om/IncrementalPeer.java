/*
 * Maps rows of one backup table to Incremental objects and back, keyed by incremental ID, set ID,
 * device path and the two halves of the host UUID. A static initializer fills the names, then
 * setup() concatenates every SQL text once from them, from the key columns of the host, volume,
 * set and partition peers, and from the strings table. Most operations come in pairs: one overload
 * opens an embedded connection, delegates and closes it; the other runs on the caller's connection
 * and closes only its own statement. Reads pass through rs2Obj, which fills an Incremental with
 * its Set and device from one joined row.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Supplies the table-specific hooks (newObject, obj2Statement, rs2Obj, psSetPK and the text
 * getters) to the inherited Peer machinery, and offers static do* methods as entry points. The
 * list readers hand a fresh IncrementalPeer to _doMultipleSelect so that its hooks are available
 * for each row. All statement texts are static and shared by every instance, so they are built
 * once per class load, not per object.
 */
public class IncrementalPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Every debug call in this class sits behind an isDebugEnabled check, so the message strings,
	 * including the long statement texts, are only concatenated when debug logging is on.
	 */
	private static Logger logger = Logger.getLogger(IncrementalPeer.class.getName());
	/**
	 * Used unqualified after statement prefixes and as the front part of every qualified column
	 * name below; the shared select lists it first among its five tables.
	 */
	protected static String TABLE_NAME;
	/**
	 * Bare column names: rs2Obj reads the ResultSet by these labels, and the flag updates name
	 * FLAGS_COL bare. The selects, where clauses, the insert list and the scheduled-task update
	 * use the qualified forms declared further down.
	 */
	protected static String INCREMENTAL_ID_COL;
	protected static String SET_ID_COL;
	protected static String DEVICE_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String TIME_INCREMENTAL_CREATED_COL;
	protected static String FLAGS_COL;
	protected static String DIRTY_BYTES_COL;
	protected static String SCHEDULED_TASK_ID_MOST_COL;
	protected static String SCHEDULED_TASK_ID_LEAST_COL;

	/**
	 * Qualified names, each TABLE_NAME joined to its bare *_COL name by the literal between them.
	 * They are assigned in the static block after the bare names, and that order matters because
	 * each one reads TABLE_NAME and its column name at that moment.
	 */
	protected static String INCREMENTAL_ID;
	protected static String SET_ID;
	protected static String DEVICE;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String TIME_INCREMENTAL_CREATED;
	protected static String FLAGS;
	protected static String DIRTY_BYTES;
	protected static String SCHEDULED_TASK_ID_MOST;
	protected static String SCHEDULED_TASK_ID_LEAST;
	/**
	 * Number of non-key columns. It sizes COLUMNS, and setup() writes exactly indexes 0 to 4, so a
	 * smaller value would make the write at index 4 throw ArrayIndexOutOfBoundsException and a
	 * larger one would leave null slots after index 4.
	 */
	protected static int numColumns;
	/**
	 * Non-key columns in the order obj2Statement binds parameters 1 to 5 and in the order
	 * INSERT_STATEMENT lists them first.
	 */
	protected static String COLUMNS[];
	/**
	 * Where clauses and statement texts all start null and are assigned once by setup(); the
	 * overridden getters hand some of them to Peer, and the static do* methods use the rest
	 * directly.
	 */
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
	protected static String DELETE_PK_WHERE_CLAUSE;
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_STATMENT_COUNT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;
	/**
	 * Statements keyed by set and device bind, in order, the set ID, the device path and the
	 * host's most and least significant bits, as their do* methods show; changing the column order
	 * in setup() requires the same change in those bindings.
	 */
	protected static String SELECT_ALL_PARTITION_SET_ID_STATEMENT;
	protected static String SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT;
	protected static String SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT;
	protected static String SELECT_ALL_BY_PARTITION_STATEMENT;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL;
	protected static String SELECT_ALL_BY_SET_ID_STATEMENT;
	protected static String DELETE_ALL_SET_STATEMENT;
	protected static String SELECT_LAST_PARTITION_SET_ID_STATEMENT;
	protected static String SELECT_LAST_SET_ID_STATEMENT;
	protected static String SELECT_GROUP_STATEMENT;
	protected static String SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT;
	protected static String SELECT_FIRST_PARTITION_SET_ID_STATEMENT;
	protected static String SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT;
	protected static String SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT;
	protected static String SET_INCREMENTAL_FLAGS_STATEMENT;
	protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT;
	protected static String SET_SCHEDULED_TASK_ID_NULL_STATEMENT;
	/**
	 * Caps how many records getIncrementalGroup reads for one group. It is assigned here by its
	 * initializer and again in the static block, both times to 64.
	 */
	protected static int MAX_SUPPORTED_PARTITIONS = 64;
	/**
	 * Table-wide text built last in setup(); only doUnsetAllDeletedFlags executes it.
	 */
	private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
	/**
	 * Message and SQL fragment table filled by the static block. Its length is 70 and the highest
	 * index read anywhere below is 69, so adding a fragment means enlarging the array first or the
	 * read throws.
	 */
	private static final String strings[];
	
	/**
	 * Runs once when the class is loaded. The strings table and the bare names must be set before
	 * the qualified names are concatenated, and all of them before setup(), which reads every one
	 * of them; calling setup() earlier would not throw but would put the text null into each
	 * statement, since Java string concatenation turns a null reference into that text.
	 */
	static
	{
		// Every one of the 70 slots is produced by decode, which interns its result, so identical
		// texts share one String instance.
		String[] values = new String[70];
		for(int i = 0; i < values.length; i++)
		{
			values[i] = decode("");
		}
		strings = values;
		
		// Table and bare column names come from decode as well, so each is an interned String.
		TABLE_NAME = decode("");
		INCREMENTAL_ID_COL = decode("");
		SET_ID_COL = decode("");
		DEVICE_COL = decode("");
		HOST_ID_MOST_COL = decode("");
		HOST_ID_LEAST_COL = decode("");
		TIME_INCREMENTAL_CREATED_COL = decode("");
		FLAGS_COL = decode("");
		DIRTY_BYTES_COL = decode("");
		SCHEDULED_TASK_ID_MOST_COL = decode("");
		SCHEDULED_TASK_ID_LEAST_COL = decode("");
		
		// Each qualified name reads TABLE_NAME here, so TABLE_NAME has to be assigned above; if it
		// were still null every qualified name would start with the text null.
		INCREMENTAL_ID = TABLE_NAME + "" + INCREMENTAL_ID_COL;
		SET_ID = TABLE_NAME + "" + SET_ID_COL;
		DEVICE = TABLE_NAME + "" + DEVICE_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		TIME_INCREMENTAL_CREATED = TABLE_NAME + "" + TIME_INCREMENTAL_CREATED_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		DIRTY_BYTES = TABLE_NAME + "" + DIRTY_BYTES_COL;
		SCHEDULED_TASK_ID_MOST = TABLE_NAME + "" + SCHEDULED_TASK_ID_MOST_COL;
		SCHEDULED_TASK_ID_LEAST = TABLE_NAME + "" + SCHEDULED_TASK_ID_LEAST_COL;
		
		// Must agree with the five COLUMNS entries setup() writes and with the five non-key
		// parameters obj2Statement binds.
		numColumns = 5;
		// The texts are set to null here and filled by setup() at the end of this block; nothing
		// between these lines and that call reads them.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
		DELETE_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_STATMENT_COUNT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
		SELECT_ALL_PARTITION_SET_ID_STATEMENT = null;
		SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
		SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = null;
		SELECT_ALL_BY_PARTITION_STATEMENT = null;
		SELECT_COUNT_BY_PARTITION_STATEMENT = null;
		SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
		SELECT_ALL_BY_SET_ID_STATEMENT = null;
		DELETE_ALL_SET_STATEMENT = null;
		SELECT_LAST_PARTITION_SET_ID_STATEMENT = null;
		SELECT_LAST_SET_ID_STATEMENT = null;
		SELECT_GROUP_STATEMENT = null;
		SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = null;
		SELECT_FIRST_PARTITION_SET_ID_STATEMENT = null;
		SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
		SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
		SET_INCREMENTAL_FLAGS_STATEMENT = null;
		UNSET_INCREMENTAL_FLAGS_STATEMENT = null;
		SET_SCHEDULED_TASK_ID_NULL_STATEMENT = null;
		MAX_SUPPORTED_PARTITIONS = 64;
		// Called last so that every name and the strings table it concatenates already hold their
		// values.
		setup();
	}
	
	/**
	 * Unpacks the set, device and host into the five key values and delegates. If getHost() or
	 * getHostID() returned null, this chain would throw NullPointerException before any value is
	 * bound, and the caller's statement would stay unused.
	 */
	private static Incremental doGetByPKPS(long incrementalID, Set set, BaseDevice baseDevice, PreparedStatement prepstmt) throws OMException, OMNotFoundException
	{
		return doGetByPKPSByIDS(incrementalID, set.getSetID(), baseDevice.getDevicePath(), set.getHost().getHostID().getMostSignificantBits(), set.getHost().getHostID().getLeastSignificantBits(), prepstmt);
	}

	private static Incremental doGetByPKPSByIDS(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast, PreparedStatement prepstmt) throws OMException, OMNotFoundException
	{
		// The Incremental starts with the requested ID and is then filled by _doSelect from the
		// matching row; the caller owns prepstmt and closes it.
		Incremental incremental = new Incremental(incrementalID);
		try
		{
			// Binding order is the order the key clauses list the key: incremental ID, set ID,
			// device path, host most bits, host least bits. Every PK select text is built with
			// that order, so these positions must not change on their own.
			prepstmt.setLong(1, incrementalID);
			prepstmt.setLong(2, setID);
			prepstmt.setString(3, devicePath);
			prepstmt.setLong(4, hostIDMost);
			prepstmt.setLong(5, hostIDLeast);
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			// Only SQLException is wrapped here as OMException; an OMNotFoundException coming out
			// of _doSelect is not caught and reaches the caller unchanged.
			throw new OMException(strings[67], sqle);
		}
		
		return incremental;
	}
	/**
	 * Builds every statement text from the names set in the static block. The IncrementalPeer
	 * created first is passed to initUpdateStatement and initSelectPKStatement; everything else is
	 * plain concatenation of names, join columns of the other peers and entries of the strings
	 * table, so each text is fixed for the life of the class.
	 */
	protected static void setup()
	{
		IncrementalPeer peer = null;
		peer = new IncrementalPeer();
		// Slot order here is the parameter order obj2Statement binds: creation time, flags, dirty
		// bytes, task ID most bits, task ID least bits.
		COLUMNS = new String[numColumns];	
	
		
		COLUMNS[0] = TIME_INCREMENTAL_CREATED;		
		COLUMNS[1] = FLAGS;
		COLUMNS[2] = DIRTY_BYTES;
		COLUMNS[3] = SCHEDULED_TASK_ID_MOST;
		COLUMNS[4] = SCHEDULED_TASK_ID_LEAST;
		
		
		// Where clauses come first because DELETE_STATEMENT and
		// SELECT_PK_INCLUDE_DELETED_STATEMENT below concatenate them; a clause still null at that
		// point would enter the text as null.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		// Same key and join text as SELECT_PK_WHERE_CLAUSE but without the FLAGS term that clause
		// starts with; only doGetByPKIncludeDeleted reads through the resulting statement.
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		
		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
		// Delete by the full five-part key. Its where clause carries neither the FLAGS term nor
		// join pairs, so it names only this table's columns and takes exactly the five key
		// parameters psSetPK binds.
		DELETE_STATEMENT = strings[45] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;
			
		// Lists this table with the host, volume, set and partition tables, separated by
		// strings[2]. Every joined select below starts from this text and adds a clause pairing
		// the tables' key columns, which is how a single row can carry the set, host and device
		// fields that rs2Obj reads.
		SELECT_STATEMENT = strings[21] + TABLE_NAME + strings[2] + 
			HostPeer.TABLE_NAME + strings[2] + 
			VolumePeer.TABLE_NAME + strings[2] + 
			SetPeer.TABLE_NAME + strings[2] +
			PartitionPeer.TABLE_NAME; 
		
		// Ten columns: the five COLUMNS first, then the five key columns, matching the ten
		// parameters obj2Statement binds. Reordering this list requires the same reordering in
		// obj2Statement or values land in the wrong columns.
		INSERT_STATEMENT = strings[40] + TABLE_NAME + strings[50] + 
							TIME_INCREMENTAL_CREATED + strings[2] +
							FLAGS + strings[2] +
							DIRTY_BYTES + strings[2] +
							SCHEDULED_TASK_ID_MOST + strings[2] +
							SCHEDULED_TASK_ID_LEAST + strings[2] + 
							INCREMENTAL_ID + strings[2] +
							SET_ID + strings[2] +
							DEVICE + strings[2] +
							HOST_ID_MOST + strings[2] +
							HOST_ID_LEAST + strings[33];
		
		
		// SELECT_PK_STATEMENT comes from the shared helper; the include-deleted variant is
		// assembled here from SELECT_STATEMENT, a space and its where clause.
		SELECT_PK_STATEMENT = initSelectPKStatement(peer); 
		StringBuffer buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(" ");
		buffer.append(SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE);
		SELECT_PK_INCLUDE_DELETED_STATEMENT = buffer.toString();
		
		// All-by-set list: the FLAGS term, then set ID and host halves as parameters 1 to 3 with
		// no device, then the join pairs, then the trailer around INCREMENTAL_ID. doGetAllSet
		// binds exactly these three values.
		StringBuffer selectAllBySetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectAllBySetBuffer.append(" ");
		selectAllBySetBuffer.append(strings[8]);
		// The value 8 placed between FLAGS and strings[5] is the same flags value
		// doSetIncrementalIsDeleted passes; the include-deleted texts are the ones built without
		// this term.
		selectAllBySetBuffer.append(strings[7] + FLAGS + strings[2] + 8 + strings[5]);
		selectAllBySetBuffer.append(strings[6]);		
		selectAllBySetBuffer.append(SET_ID);
		selectAllBySetBuffer.append(strings[3]);
		selectAllBySetBuffer.append(HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[3]);
		selectAllBySetBuffer.append(HOST_ID_LEAST);
		selectAllBySetBuffer.append(strings[3]);
		// Join pairs follow, each a joined column, strings[4], then the column it is paired with:
		// host halves with this row's host halves, volume halves with the host's volume halves,
		// set ID and host halves with this row's, device path and host halves of the partition
		// with this row's device and host. The same block recurs in every joined statement below.
		selectAllBySetBuffer.append(HostPeer.HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HOST_ID_LEAST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(SET_ID);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(SetPeer.SET_ID);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(SetPeer.HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HOST_ID_LEAST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(DEVICE);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HOST_ID_MOST);
		selectAllBySetBuffer.append(strings[6]);
		selectAllBySetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectAllBySetBuffer.append(strings[4]);
		selectAllBySetBuffer.append(HOST_ID_LEAST);
		// strings[23], INCREMENTAL_ID and strings[47] close this text, and the same three end
		// every list and single-row joined select that follows except the group select.
		selectAllBySetBuffer.append(strings[23]);
		selectAllBySetBuffer.append(INCREMENTAL_ID);
		selectAllBySetBuffer.append(strings[47]);
		SELECT_ALL_BY_SET_ID_STATEMENT = selectAllBySetBuffer.toString();
		
		// All-by-set text with DEVICE added after SET_ID, so doGetAllSetBaseDevice binds four
		// values: set ID, device path, host most bits, host least bits.
		StringBuffer selectAllPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectAllPartitionSetBuffer.append(" ");
		selectAllPartitionSetBuffer.append(strings[8]);
		selectAllPartitionSetBuffer.append(strings[7] + FLAGS + strings[2] + 8 + strings[5]);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(SET_ID);
		selectAllPartitionSetBuffer.append(strings[3]);
		selectAllPartitionSetBuffer.append(DEVICE);
		selectAllPartitionSetBuffer.append(strings[3]);
		selectAllPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[3]);
		selectAllPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[3]);
		selectAllPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(SET_ID);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(SetPeer.SET_ID);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(DEVICE);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetBuffer.append(strings[6]);
		selectAllPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[4]);
		selectAllPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetBuffer.append(strings[23]);
		selectAllPartitionSetBuffer.append(INCREMENTAL_ID);
		selectAllPartitionSetBuffer.append(strings[47]);		
		
		SELECT_ALL_PARTITION_SET_ID_STATEMENT = selectAllPartitionSetBuffer.toString();
		
		// Puts INCREMENTAL_ID ahead of the set and device key, giving five parameters;
		// doGetBySetBaseDeviceIncrementalID binds the incremental ID first to match.
		StringBuffer selectAllIncrementalPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectAllIncrementalPartitionSetBuffer.append(" ");
		selectAllIncrementalPartitionSetBuffer.append(strings[8]);
		selectAllIncrementalPartitionSetBuffer.append(strings[7] + FLAGS + strings[2] + 8 + strings[5]);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectAllIncrementalPartitionSetBuffer.append(strings[3]);
		selectAllIncrementalPartitionSetBuffer.append(SET_ID);
		selectAllIncrementalPartitionSetBuffer.append(strings[3]);
		selectAllIncrementalPartitionSetBuffer.append(DEVICE);
		selectAllIncrementalPartitionSetBuffer.append(strings[3]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[3]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[3]);
		selectAllIncrementalPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(SET_ID);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(SetPeer.SET_ID);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(DEVICE);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetBuffer.append(strings[6]);
		selectAllIncrementalPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[4]);
		selectAllIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetBuffer.append(strings[23]);
		selectAllIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectAllIncrementalPartitionSetBuffer.append(strings[47]);		
		
		SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = selectAllIncrementalPartitionSetBuffer.toString();
		
		// Set and device key followed by both scheduled task ID halves as parameters 5 and 6,
		// which doGetAllSetBaseDeviceScheduledTask takes from the task's UUID.
		StringBuffer selectAllPartitionSetScheduledTaskBuffer = new StringBuffer(SELECT_STATEMENT);
		selectAllPartitionSetScheduledTaskBuffer.append(" ");
		selectAllPartitionSetScheduledTaskBuffer.append(strings[8]);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[7] + FLAGS + strings[2] + 8 + strings[5]);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(SET_ID);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[3]);
		selectAllPartitionSetScheduledTaskBuffer.append(DEVICE);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[3]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[3]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[3]);
		selectAllPartitionSetScheduledTaskBuffer.append(SCHEDULED_TASK_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[3]);
		selectAllPartitionSetScheduledTaskBuffer.append(SCHEDULED_TASK_ID_LEAST);		
		selectAllPartitionSetScheduledTaskBuffer.append(strings[3]);
		selectAllPartitionSetScheduledTaskBuffer.append(HostPeer.HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(HostPeer.HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(SET_ID);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(SetPeer.SET_ID);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(SetPeer.HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(SetPeer.HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(DEVICE);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(PartitionPeer.DEVICE_PATH);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_MOST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[6]);
		selectAllPartitionSetScheduledTaskBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[4]);
		selectAllPartitionSetScheduledTaskBuffer.append(HOST_ID_LEAST);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[23]);
		selectAllPartitionSetScheduledTaskBuffer.append(INCREMENTAL_ID);
		selectAllPartitionSetScheduledTaskBuffer.append(strings[47]);		
		
		SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = selectAllPartitionSetScheduledTaskBuffer.toString();
		
		// Keyed by device path and host halves only, with no set ID and no FLAGS term;
		// doGetAllByBaseDevice takes the host from the device because no set is involved.
		StringBuffer selectAllByPartitionBuffer = new StringBuffer(SELECT_STATEMENT);
		selectAllByPartitionBuffer.append(" ");
		selectAllByPartitionBuffer.append(strings[8]);
		selectAllByPartitionBuffer.append(DEVICE);
		selectAllByPartitionBuffer.append(strings[3]);
		selectAllByPartitionBuffer.append(HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[3]);
		selectAllByPartitionBuffer.append(HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[3]);
		selectAllByPartitionBuffer.append(HostPeer.HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(HostPeer.HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(SET_ID);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(SetPeer.SET_ID);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(SetPeer.HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(SetPeer.HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(DEVICE);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(PartitionPeer.DEVICE_PATH);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HOST_ID_MOST);
		selectAllByPartitionBuffer.append(strings[6]);
		selectAllByPartitionBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[4]);
		selectAllByPartitionBuffer.append(HOST_ID_LEAST);
		selectAllByPartitionBuffer.append(strings[23]);
		selectAllByPartitionBuffer.append(INCREMENTAL_ID);
		selectAllByPartitionBuffer.append(strings[47]);
				
		SELECT_ALL_BY_PARTITION_STATEMENT = selectAllByPartitionBuffer.toString();
		
		// Single-value read from this table alone, with no join and no FLAGS term, built around
		// INCREMENTAL_ID and keyed by set ID, device path and host halves. doCountAllSetBaseDevice
		// reads its first column.
		StringBuffer selectCountByPartitionBuffer = new StringBuffer(strings[20]);
		selectCountByPartitionBuffer.append(INCREMENTAL_ID);
		selectCountByPartitionBuffer.append(strings[42]);
		selectCountByPartitionBuffer.append(strings[36]);
		selectCountByPartitionBuffer.append(TABLE_NAME);
		selectCountByPartitionBuffer.append(strings[31]);
		selectCountByPartitionBuffer.append(SET_ID);
		selectCountByPartitionBuffer.append(strings[3]);
		selectCountByPartitionBuffer.append(DEVICE);
		selectCountByPartitionBuffer.append(strings[3]);
		selectCountByPartitionBuffer.append(HOST_ID_MOST);
		selectCountByPartitionBuffer.append(strings[3]);
		selectCountByPartitionBuffer.append(HOST_ID_LEAST);
		selectCountByPartitionBuffer.append(strings[22]);
		
		SELECT_COUNT_BY_PARTITION_STATEMENT = selectCountByPartitionBuffer.toString();
		
		// The count text above with INCREMENTAL_ID added as a fifth key column, so its fifth
		// parameter is the incremental ID; rs2Obj runs this through
		// doCountAllSetBaseDeviceByIncremental once for every row it fills.
		StringBuffer selectCountByPartitionByIncrementalBuffer = new StringBuffer(strings[20]);
		selectCountByPartitionByIncrementalBuffer.append(INCREMENTAL_ID);
		selectCountByPartitionByIncrementalBuffer.append(strings[42]);
		selectCountByPartitionByIncrementalBuffer.append(strings[36]);
		selectCountByPartitionByIncrementalBuffer.append(TABLE_NAME);
		selectCountByPartitionByIncrementalBuffer.append(strings[31]);
		selectCountByPartitionByIncrementalBuffer.append(SET_ID);
		selectCountByPartitionByIncrementalBuffer.append(strings[3]);
		selectCountByPartitionByIncrementalBuffer.append(DEVICE);
		selectCountByPartitionByIncrementalBuffer.append(strings[3]);
		selectCountByPartitionByIncrementalBuffer.append(HOST_ID_MOST);
		selectCountByPartitionByIncrementalBuffer.append(strings[3]);
		selectCountByPartitionByIncrementalBuffer.append(HOST_ID_LEAST);
		selectCountByPartitionByIncrementalBuffer.append(strings[3]);
		selectCountByPartitionByIncrementalBuffer.append(INCREMENTAL_ID);
		selectCountByPartitionByIncrementalBuffer.append(strings[35]);
		
		
		SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = selectCountByPartitionByIncrementalBuffer.toString();
		
		// Delete keyed by set ID and host halves only, without device path or incremental ID, so
		// all rows of that set on every device of the host are removed together.
		StringBuffer deleteAllSetBuffer = new StringBuffer(strings[45]);
		deleteAllSetBuffer.append(TABLE_NAME);
		deleteAllSetBuffer.append(" ");
		deleteAllSetBuffer.append(strings[8]);
		deleteAllSetBuffer.append(SET_ID);
		deleteAllSetBuffer.append(strings[3]);
		deleteAllSetBuffer.append(HOST_ID_MOST);
		deleteAllSetBuffer.append(strings[3]);
		deleteAllSetBuffer.append(HOST_ID_LEAST);
		deleteAllSetBuffer.append(strings[46]);

		DELETE_ALL_SET_STATEMENT = deleteAllSetBuffer.toString();
		
		
		// Last-incremental select. INCREMENTAL_ID, strings[30], INCREMENTAL_ID, strings[39],
		// TABLE_NAME and strings[53] open a part keyed by set, device and host; strings[32] closes
		// it and the same key is named again, so the four key values are bound twice, as
		// parameters 1 to 4 and again 5 to 8.
		StringBuffer selectLastPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectLastPartitionSetBuffer.append(" ");
		selectLastPartitionSetBuffer.append(strings[8]);
		selectLastPartitionSetBuffer.append(INCREMENTAL_ID);
		selectLastPartitionSetBuffer.append(strings[30]);
		selectLastPartitionSetBuffer.append(INCREMENTAL_ID);
		selectLastPartitionSetBuffer.append(strings[39]);
		selectLastPartitionSetBuffer.append(TABLE_NAME);
		selectLastPartitionSetBuffer.append(strings[53]);
		selectLastPartitionSetBuffer.append(SET_ID);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(DEVICE);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[32]);
		selectLastPartitionSetBuffer.append(SET_ID);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(DEVICE);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[3]);
		selectLastPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(SET_ID);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(SetPeer.SET_ID);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(DEVICE);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastPartitionSetBuffer.append(strings[6]);
		selectLastPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[4]);
		selectLastPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastPartitionSetBuffer.append(strings[23]);
		selectLastPartitionSetBuffer.append(INCREMENTAL_ID);
		selectLastPartitionSetBuffer.append(strings[47]);
		
		
		SELECT_LAST_PARTITION_SET_ID_STATEMENT = selectLastPartitionSetBuffer.toString();	
		
		// Reads one value built around INCREMENTAL_ID from this table for a set and host across
		// all devices; doGetLastSet takes it from column 1 of the single row.
		StringBuffer selectLastSetIDBuffer = new StringBuffer(strings[19]);
		selectLastSetIDBuffer.append(INCREMENTAL_ID);
		selectLastSetIDBuffer.append(strings[39]);
		selectLastSetIDBuffer.append(TABLE_NAME);
		selectLastSetIDBuffer.append(strings[53]);
		selectLastSetIDBuffer.append(SET_ID);
		selectLastSetIDBuffer.append(strings[3]);
		selectLastSetIDBuffer.append(HOST_ID_MOST);
		selectLastSetIDBuffer.append(strings[3]);
		selectLastSetIDBuffer.append(HOST_ID_LEAST);
		selectLastSetIDBuffer.append(strings[11]);
		
		SELECT_LAST_SET_ID_STATEMENT = selectLastSetIDBuffer.toString();
		
		// Group select: SET_ID, INCREMENTAL_ID and host halves as parameters 1 to 4, closed by
		// strings[46], then the join pairs. It has no FLAGS term and lacks the INCREMENTAL_ID
		// trailer the list statements end with.
		StringBuffer selectGroupBuffer = new StringBuffer(SELECT_STATEMENT);
		selectGroupBuffer.append(" ");
		selectGroupBuffer.append(strings[8]);
		selectGroupBuffer.append(SET_ID);
		selectGroupBuffer.append(strings[3]);
		selectGroupBuffer.append(INCREMENTAL_ID);
		selectGroupBuffer.append(strings[3]);
		selectGroupBuffer.append(HOST_ID_MOST);
		selectGroupBuffer.append(strings[3]);
		selectGroupBuffer.append(HOST_ID_LEAST);
		selectGroupBuffer.append(strings[46]);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(HostPeer.HOST_ID_MOST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HOST_ID_MOST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(HostPeer.HOST_ID_LEAST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HOST_ID_LEAST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(SET_ID);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(SetPeer.SET_ID);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(SetPeer.HOST_ID_MOST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HOST_ID_MOST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(SetPeer.HOST_ID_LEAST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HOST_ID_LEAST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(DEVICE);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(PartitionPeer.DEVICE_PATH);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HOST_ID_MOST);
		selectGroupBuffer.append(strings[6]);
		selectGroupBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectGroupBuffer.append(strings[4]);
		selectGroupBuffer.append(HOST_ID_LEAST);
		SELECT_GROUP_STATEMENT = selectGroupBuffer.toString();
		
		// First-incremental select: the last-incremental shape with strings[49] where that one has
		// strings[30]; doGetFirstSetBaseDevice binds its eight values exactly as
		// doGetLastSetBaseDevice does.
		StringBuffer selectFirstPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectFirstPartitionSetBuffer.append(" ");
		selectFirstPartitionSetBuffer.append(strings[8]);
		selectFirstPartitionSetBuffer.append(INCREMENTAL_ID);
		selectFirstPartitionSetBuffer.append(strings[49]);
		selectFirstPartitionSetBuffer.append(INCREMENTAL_ID);
		selectFirstPartitionSetBuffer.append(strings[39]);
		selectFirstPartitionSetBuffer.append(TABLE_NAME);
		selectFirstPartitionSetBuffer.append(strings[53]);
		selectFirstPartitionSetBuffer.append(SET_ID);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(DEVICE);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[32]);
		selectFirstPartitionSetBuffer.append(SET_ID);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(DEVICE);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[3]);
		selectFirstPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(SET_ID);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(SetPeer.SET_ID);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(DEVICE);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HOST_ID_MOST);
		selectFirstPartitionSetBuffer.append(strings[6]);
		selectFirstPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[4]);
		selectFirstPartitionSetBuffer.append(HOST_ID_LEAST);
		selectFirstPartitionSetBuffer.append(strings[23]);
		selectFirstPartitionSetBuffer.append(INCREMENTAL_ID);
		selectFirstPartitionSetBuffer.append(strings[47]);		
		
		SELECT_FIRST_PARTITION_SET_ID_STATEMENT = selectFirstPartitionSetBuffer.toString();
		
		// Next-incremental select: opens like the first-incremental text (strings[49]) and adds
		// INCREMENTAL_ID with strings[43] before the key, so the old incremental's ID is parameter
		// 1 and the key follows twice, as 2 to 5 and 6 to 9.
		StringBuffer selectNextIncrementalPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectNextIncrementalPartitionSetBuffer.append(" ");
		selectNextIncrementalPartitionSetBuffer.append(strings[8]);
		selectNextIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[49]);
		selectNextIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[39]);
		selectNextIncrementalPartitionSetBuffer.append(TABLE_NAME);
		selectNextIncrementalPartitionSetBuffer.append(strings[53]);
		selectNextIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[43]);
		selectNextIncrementalPartitionSetBuffer.append(SET_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(DEVICE);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[32]);
		selectNextIncrementalPartitionSetBuffer.append(SET_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(DEVICE);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[3]);
		selectNextIncrementalPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(SET_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(SetPeer.SET_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(DEVICE);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetBuffer.append(strings[6]);
		selectNextIncrementalPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[4]);
		selectNextIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetBuffer.append(strings[23]);
		selectNextIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetBuffer.append(strings[47]);
		
		
		SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = selectNextIncrementalPartitionSetBuffer.toString();
		
		// Previous-incremental select: opens like the last-incremental text (strings[30]) and adds
		// INCREMENTAL_ID with strings[41]; its nine parameters are bound in the same order as the
		// next-incremental ones.
		StringBuffer selectPreviousIncrementalPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectPreviousIncrementalPartitionSetBuffer.append(" ");
		selectPreviousIncrementalPartitionSetBuffer.append(strings[8]);
		selectPreviousIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[30]);
		selectPreviousIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[39]);
		selectPreviousIncrementalPartitionSetBuffer.append(TABLE_NAME);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[53]);
		selectPreviousIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[41]);
		selectPreviousIncrementalPartitionSetBuffer.append(SET_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(DEVICE);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[32]);
		selectPreviousIncrementalPartitionSetBuffer.append(SET_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(DEVICE);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[3]);
		selectPreviousIncrementalPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(SET_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(SetPeer.SET_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(DEVICE);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[6]);
		selectPreviousIncrementalPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[4]);
		selectPreviousIncrementalPartitionSetBuffer.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[23]);
		selectPreviousIncrementalPartitionSetBuffer.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetBuffer.append(strings[47]);
		
		SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = selectPreviousIncrementalPartitionSetBuffer.toString();
		
		// Last-finished select: the last-incremental shape with a FLAGS term carrying the value 1,
		// not 8, placed after strings[53] and ahead of the first copy of the key. Parameters are
		// bound as for the last-incremental select.
		StringBuffer selectLastFinishedPartitionSetBuffer = new StringBuffer(SELECT_STATEMENT);
		selectLastFinishedPartitionSetBuffer.append(" ");
		selectLastFinishedPartitionSetBuffer.append(strings[8]);
		selectLastFinishedPartitionSetBuffer.append(INCREMENTAL_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[30]);
		selectLastFinishedPartitionSetBuffer.append(INCREMENTAL_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[39]);
		selectLastFinishedPartitionSetBuffer.append(TABLE_NAME);
		selectLastFinishedPartitionSetBuffer.append(strings[53]);		
		selectLastFinishedPartitionSetBuffer.append(strings[7] + FLAGS + strings[2] + 1 + strings[52]);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);	
		selectLastFinishedPartitionSetBuffer.append(SET_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(DEVICE);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[32]);
		selectLastFinishedPartitionSetBuffer.append(SET_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(DEVICE);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[3]);
		selectLastFinishedPartitionSetBuffer.append(HostPeer.HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(HostPeer.HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(VolumePeer.VOLUME_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HostPeer.VOLUME_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(VolumePeer.VOLUME_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HostPeer.VOLUME_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(SET_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(SetPeer.SET_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(SetPeer.HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(SetPeer.HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(DEVICE);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(PartitionPeer.DEVICE_PATH);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(PartitionPeer.HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_MOST);
		selectLastFinishedPartitionSetBuffer.append(strings[6]);
		selectLastFinishedPartitionSetBuffer.append(PartitionPeer.HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[4]);
		selectLastFinishedPartitionSetBuffer.append(HOST_ID_LEAST);
		selectLastFinishedPartitionSetBuffer.append(strings[23]);
		selectLastFinishedPartitionSetBuffer.append(INCREMENTAL_ID);
		selectLastFinishedPartitionSetBuffer.append(strings[47]);
		
		SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = selectLastFinishedPartitionSetBuffer.toString();
		
		// Flag update on one row by full key. FLAGS_COL appears bare twice, around strings[38] and
		// strings[51]; parameter 1 is the flags value and 2 to 6 the five-part key, as
		// doSetIncrementalFlags binds them.
		StringBuffer setIncrementalFlagsBuffer = new StringBuffer(strings[28]);
		setIncrementalFlagsBuffer.append(TABLE_NAME);
		setIncrementalFlagsBuffer.append(strings[29]);
		setIncrementalFlagsBuffer.append(FLAGS_COL);
		setIncrementalFlagsBuffer.append(strings[38] + FLAGS_COL + strings[51]);
		setIncrementalFlagsBuffer.append(strings[25]);
		setIncrementalFlagsBuffer.append(INCREMENTAL_ID);
		setIncrementalFlagsBuffer.append(strings[3]);
		setIncrementalFlagsBuffer.append(SET_ID);
		setIncrementalFlagsBuffer.append(strings[3]);
		setIncrementalFlagsBuffer.append(DEVICE);
		setIncrementalFlagsBuffer.append(strings[3]);
		setIncrementalFlagsBuffer.append(HOST_ID_MOST);
		setIncrementalFlagsBuffer.append(strings[3]);
		setIncrementalFlagsBuffer.append(HOST_ID_LEAST);
		setIncrementalFlagsBuffer.append(strings[54]);
	

		SET_INCREMENTAL_FLAGS_STATEMENT = setIncrementalFlagsBuffer.toString();
		
		// Counterpart used when isSet is false; it differs only in strings[34] and strings[26]
		// around the second FLAGS_COL, so doSetIncrementalFlags binds both texts identically.
		StringBuffer unsetIncrementalFlagsBuffer = new StringBuffer(strings[28]);
		unsetIncrementalFlagsBuffer.append(TABLE_NAME);
		unsetIncrementalFlagsBuffer.append(strings[29]);
		unsetIncrementalFlagsBuffer.append(FLAGS_COL);
		unsetIncrementalFlagsBuffer.append(strings[34] + FLAGS_COL + strings[26]);
		unsetIncrementalFlagsBuffer.append(strings[25]);
		unsetIncrementalFlagsBuffer.append(INCREMENTAL_ID);
		unsetIncrementalFlagsBuffer.append(strings[3]);
		unsetIncrementalFlagsBuffer.append(SET_ID);
		unsetIncrementalFlagsBuffer.append(strings[3]);
		unsetIncrementalFlagsBuffer.append(DEVICE);
		unsetIncrementalFlagsBuffer.append(strings[3]);
		unsetIncrementalFlagsBuffer.append(HOST_ID_MOST);
		unsetIncrementalFlagsBuffer.append(strings[3]);
		unsetIncrementalFlagsBuffer.append(HOST_ID_LEAST);
		unsetIncrementalFlagsBuffer.append(strings[54]);
	

		UNSET_INCREMENTAL_FLAGS_STATEMENT = unsetIncrementalFlagsBuffer.toString();
		
		// Names both scheduled task ID halves twice, after strings[44] and after strings[8];
		// doRemoveAllFromScheduledTask binds only the task ID's two halves and returns the row
		// count executeUpdate reports.
		StringBuffer setScheduledTaskIDNullBuffer = new StringBuffer(strings[28]);
		setScheduledTaskIDNullBuffer.append(TABLE_NAME);
		setScheduledTaskIDNullBuffer.append(" ");
		setScheduledTaskIDNullBuffer.append(strings[44]);
		setScheduledTaskIDNullBuffer.append(SCHEDULED_TASK_ID_MOST);
		setScheduledTaskIDNullBuffer.append(strings[24]);
		setScheduledTaskIDNullBuffer.append(SCHEDULED_TASK_ID_LEAST);
		setScheduledTaskIDNullBuffer.append(strings[37]);
		setScheduledTaskIDNullBuffer.append(strings[8]);
		setScheduledTaskIDNullBuffer.append(SCHEDULED_TASK_ID_MOST);
		setScheduledTaskIDNullBuffer.append(strings[3]);
		setScheduledTaskIDNullBuffer.append(SCHEDULED_TASK_ID_LEAST);
		setScheduledTaskIDNullBuffer.append(strings[22]);


		SET_SCHEDULED_TASK_ID_NULL_STATEMENT = setScheduledTaskIDNullBuffer.toString();
		
		// Table-wide flag update that names no key columns and takes no parameters; it shares
		// strings[34] with the unset text but carries the value 8 in the text where that one binds
		// the flags as parameter 1.
		StringBuffer unsetAllDeletedFlagsBuffer = new StringBuffer(strings[28]);
		unsetAllDeletedFlagsBuffer.append(TABLE_NAME);
		unsetAllDeletedFlagsBuffer.append(strings[29]);
		unsetAllDeletedFlagsBuffer.append(FLAGS_COL);
		unsetAllDeletedFlagsBuffer.append(strings[34] + FLAGS_COL + strings[27] + 8 + strings[48]);

		UNSET_ALL_DELETED_FLAGS_STATMENT = unsetAllDeletedFlagsBuffer.toString(); 
		
	}
	
	/**
	 * FLAGS term first, then the five key columns in psSetPK order, then the join pairs for host,
	 * volume, set and partition. The result becomes SELECT_PK_WHERE_CLAUSE.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(strings[8]);
		buffer.append(strings[7] + FLAGS + strings[2] + 8 + strings[5]);		
		buffer.append(strings[6]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(strings[3]);
		buffer.append(SET_ID);
		buffer.append(strings[3]);
		buffer.append(DEVICE);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[3]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[4]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(SET_ID);
		buffer.append(strings[4]);
		buffer.append(SetPeer.SET_ID);
		buffer.append(strings[6]);
		buffer.append(SetPeer.HOST_ID_MOST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(SetPeer.HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(DEVICE);
		buffer.append(strings[4]);
		buffer.append(PartitionPeer.DEVICE_PATH);
		buffer.append(strings[6]);
		buffer.append(PartitionPeer.HOST_ID_MOST);
		buffer.append(strings[4]);	
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(PartitionPeer.HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_LEAST);
		buffer.append("");
		
		return buffer.toString();
	}
	
	/**
	 * Same key and join text as initSelectPKWhereClause minus the FLAGS term; its five key columns
	 * keep the same order, so doGetByPKPS can bind either statement.
	 */
	protected static String initSelectPKIncludeDeletedWhereClause()
	{
		StringBuffer buffer = new StringBuffer(strings[8]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(strings[3]);
		buffer.append(SET_ID);
		buffer.append(strings[3]);
		buffer.append(DEVICE);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[3]);
		buffer.append(HostPeer.HOST_ID_MOST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(HostPeer.HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(strings[4]);
		buffer.append(HostPeer.VOLUME_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HostPeer.VOLUME_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(SET_ID);
		buffer.append(strings[4]);
		buffer.append(SetPeer.SET_ID);
		buffer.append(strings[6]);
		buffer.append(SetPeer.HOST_ID_MOST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(SetPeer.HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(strings[6]);
		buffer.append(DEVICE);
		buffer.append(strings[4]);
		buffer.append(PartitionPeer.DEVICE_PATH);
		buffer.append(strings[6]);
		buffer.append(PartitionPeer.HOST_ID_MOST);
		buffer.append(strings[4]);	
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[6]);
		buffer.append(PartitionPeer.HOST_ID_LEAST);
		buffer.append(strings[4]);
		buffer.append(HOST_ID_LEAST);
		buffer.append("");
		
		return buffer.toString();
	}
	
	/**
	 * Clause for this table alone: the FLAGS term and the five-part key closed by strings[11],
	 * with no join pairs, so only this table's columns appear.
	 */
	protected static String initWhereClause()
	{
		StringBuffer buffer = new StringBuffer(strings[8]);
		buffer.append(strings[7] + FLAGS + strings[2] + 8 + strings[5]);		
		buffer.append(strings[6]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(strings[3]);
		buffer.append(SET_ID);
		buffer.append(strings[3]);
		buffer.append(DEVICE);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_LEAST);		
		buffer.append(strings[11]);
		buffer.append("");
		return buffer.toString();
	}
	
	/**
	 * Key-only clause closed by strings[11], with neither FLAGS term nor joins; DELETE_STATEMENT
	 * is built from it, so deletes match on the key alone without any flags condition.
	 */
	protected static String initDeletePKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(strings[8]);
		buffer.append(INCREMENTAL_ID);
		buffer.append(strings[3]);
		buffer.append(SET_ID);
		buffer.append(strings[3]);
		buffer.append(DEVICE);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_MOST);
		buffer.append(strings[3]);
		buffer.append(HOST_ID_LEAST);		
		buffer.append(strings[11]);
		buffer.append("");
		return buffer.toString();
	}
	
	/**
	 * Empty Incremental for Peer to fill; its -1 ID is overwritten when rs2Obj reads
	 * INCREMENTAL_ID_COL from a row.
	 */
	@Override
	protected BaseObject newObject()
	{
		return new Incremental(-1L);
	}
	
	/**
	 * Binds the five COLUMNS values as parameters 1 to 5 and the key as 6 to 10, the order of
	 * INSERT_STATEMENT's column list. The Set, its host, its host ID, the device and the creation
	 * time must all be present, or the chained getters throw NullPointerException.
	 */
	@Override
	protected void obj2Statement(BaseObject baseobj, PreparedStatement prepstmt) throws SQLException
	{
		BaseIncremental incremental = (BaseIncremental)baseobj;
		// The Timestamp is built from the creation time's epoch milliseconds, so millisecond
		// precision is kept.
		prepstmt.setTimestamp(1, new Timestamp(incremental.getTimeIncrementalCreated().getTime()));
		prepstmt.setInt(2, incremental.getFlags());
		prepstmt.setLong(3, incremental.getDirtyBytes());
		// Both halves are written together: both values, or SQL NULL of type BIGINT for both,
		// which rs2Obj later reads back as no scheduled task.
		if(incremental.getScheduledTaskID() != null)
		{
			prepstmt.setLong(4, incremental.getScheduledTaskID().getMostSignificantBits());
			prepstmt.setLong(5, incremental.getScheduledTaskID().getLeastSignificantBits());
		}
		else
		{
			prepstmt.setNull(4, Types.BIGINT);
			prepstmt.setNull(5, Types.BIGINT);
		}
		prepstmt.setLong(6, incremental.getIncrementalID());
		prepstmt.setLong(7, incremental.getSet().getSetID());
		prepstmt.setString(8, incremental.getDevice().getDevicePath());
		prepstmt.setLong(9, incremental.getSet().getHost().getHostID().getMostSignificantBits());
		prepstmt.setLong(10, incremental.getSet().getHost().getHostID().getLeastSignificantBits());
	}
	
	/**
	 * Fills the Incremental, a new Set and a device from one joined row, then runs a count query.
	 * Columns are read by bare labels, so the row has to expose this table's and the set's and
	 * device's columns under those labels, as the joined selects do.
	 */
	@Override
	protected void rs2Obj(BaseObject baseobj, ResultSet resultset) throws OMException, SQLException
	{
		BaseIncremental incremental = (BaseIncremental)baseobj;
		Set set = new Set(-1L);
		BaseDevice baseDevice = null;
		long mostbits = -1L;
		boolean nullval = false;
		long leastbits = -1L;
		boolean nullval1 = false;
		
		// The ID is written straight into the field rather than through a setter, replacing the -1
		// that newObject and the single-row readers start with.
		incremental.incrementalID = resultset.getLong( INCREMENTAL_ID_COL);
		incremental.setTimeIncrementalCreated(resultset.getTimestamp(TIME_INCREMENTAL_CREATED_COL));
		incremental.setFlags(resultset.getInt(FLAGS_COL));
		incremental.setDirtyBytes(resultset.getLong(DIRTY_BYTES_COL));
		
		
		// getLong returns 0 for SQL NULL, so wasNull is checked right after each read to tell a
		// stored 0 from NULL; it must follow its own getLong because wasNull reports only the most
		// recent column read.
		mostbits = resultset.getLong(SCHEDULED_TASK_ID_MOST_COL);
		nullval = resultset.wasNull();
		leastbits = resultset.getLong(SCHEDULED_TASK_ID_LEAST_COL);
		nullval1 = resultset.wasNull();
		
		// Either half NULL means no scheduled task: most bits 5 with least bits NULL gives
		// hasScheduledTask false and a null ID, not a UUID with one zero half.
		if(nullval || nullval1)
		{
			incremental.hasScheduledTask = false;
			incremental.setScheduledTaskID(null);
		}
		else
		{
			incremental.hasScheduledTask = true;
			incremental.setScheduledTaskID(new UUID(mostbits, leastbits));
		}	
		
		// The Set's own peer reads its columns from the same row, which the join with the set and
		// host tables makes possible; the filled Set then supplies the key that the count below
		// needs.
		set.getPeer().rs2Obj(set, resultset);
		incremental.set = set;
		
		// newBaseDeviceForRS picks the device object from the row, and that object's own peer then
		// fills it from the same row.
		baseDevice = BaseDevicePeer.newBaseDeviceForRS(resultset);
		baseDevice.getPeer().rs2Obj(baseDevice, resultset); 
		incremental.device = baseDevice;
		// Runs doCountAllSetBaseDeviceByIncremental, which takes its own embedded connection:
		// filling n rows costs n extra queries and n extra connections besides the caller's. It
		// needs set and device already assigned above.
		incremental.incrementalCount = doCountAllSetBaseDeviceByIncremental(incremental.set, incremental.device, incremental.incrementalID);
		
		// Marked saved only after every field, the count included, has been set.
		markObjectSaved(baseobj);
	}
	
	/**
	 * Binds the five key values as parameters 1 to 5 in the order every key clause lists them; the
	 * host halves come from the set's host, not from the device.
	 */
	@Override
	protected void psSetPK(BaseObject baseobj, PreparedStatement prepstmt) throws SQLException
	{
		BaseIncremental baseincremental = (BaseIncremental)baseobj;
		prepstmt.setLong(1, baseincremental.getIncrementalID());
		prepstmt.setLong(2, baseincremental.getSet().getSetID());
		prepstmt.setString(3, baseincremental.getDevice().getDevicePath());
		prepstmt.setLong(4, baseincremental.getSet().getHost().getHostID().getMostSignificantBits());
		prepstmt.setLong(5, baseincremental.getSet().getHost().getHostID().getLeastSignificantBits());
	}
	
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}
	
	/**
	 * DATABASE_NAME is not declared in this class; it is inherited, and this getter returns it.
	 */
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
	
	/**
	 * PRIMARYKEY, like DATABASE_NAME, is inherited rather than declared here.
	 */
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
	
	
	/**
	 * Binds with obj2Statement and executes; the object is marked saved only after executeUpdate
	 * returns, so a failed insert leaves it unmarked and surfaces as OMException with the
	 * SQLException as cause.
	 */
	@Override
	protected void _doInsertPS(BaseObject baseobj,  PreparedStatement prepstmt) throws OMException
	{
		BaseIncremental incremental = (BaseIncremental)baseobj;
		try
		{
			obj2Statement(incremental, prepstmt);
			prepstmt.executeUpdate();
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[9], sqle);
		}
		
		markObjectSaved(baseobj);
	}
	
	public static Incremental doGetByPKIncludeDeleted(long incrementalID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		Incremental incremental = null;
		try
		{
			// Connection-owning variant: opens an embedded connection, delegates to the overload
			// taking it, and closes it in finally even when the lookup throws.
			connection = DataEngine.getEmbeddedConnection();
			if(logger.isDebugEnabled())
			{
				logger.debug(strings[0]);
			}
			incremental = doGetByPKIncludeDeleted(incrementalID, set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	/**
	 * Looks a row up by the full key through the text without the FLAGS term, binding the same
	 * five values as the plain key lookup.
	 */
	public static Incremental doGetByPKIncludeDeleted(long incrementalID, Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		
		if(logger.isDebugEnabled())
		{
			logger.debug(strings[56] + SELECT_PK_INCLUDE_DELETED_STATEMENT);
			// Debug line lists incremental ID, set ID, device path and the host UUID text,
			// separated by strings[2]: the same values bound below.
			logger.debug(strings[55] + Long.toString(incrementalID) + strings[2] + Long.toString(set.getSetID()) + strings[2] + baseDevice.getDevicePath() + strings[2] + set.getHost().getHostID().toString() + "");
			
		}
		
		
		try
		{
			// Prepared here and closed in finally whether doGetByPKPS returns or throws.
			prepstmt = prepareSelectStatement(connection, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			return doGetByPKPS(incrementalID, set, baseDevice, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[57], sqle);
		}
		finally
		{
			
			// Only the statement is closed; the connection belongs to the caller, who may run more
			// statements on it.
			closePreparedStmt(prepstmt);
		}
	}
	
	public static Incremental doGetByPK(long incrementalID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		Incremental incremental = null;
		try
		{
			// Same connection handling as the include-deleted wrapper, but the delegate uses
			// SELECT_PK_STATEMENT, whose where clause starts with the FLAGS term.
			connection = DataEngine.getEmbeddedConnection();
			if(logger.isDebugEnabled())
			{
				logger.debug(strings[0]);
			}
			incremental = doGetByPK(incrementalID, set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	
	
	public static Incremental doGetByPK(long incrementalID, Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		try
		{
			// Plain key lookup: the statement is prepared here and closed in finally, while the
			// connection stays open for the caller.
			prepstmt = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			return doGetByPKPS(incrementalID, set, baseDevice, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[18], sqle);
		}
		finally
		{
			
			closePreparedStmt(prepstmt);
		}
	}
	
	public static Incremental doGetByPK(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		Incremental incremental =null;
		try
		{
			// Lookup by raw key values for callers without Set or device objects; opens and closes
			// its own connection.
			connection = DataEngine.getEmbeddedConnection();
			if(logger.isDebugEnabled())
			{
				logger.debug(strings[0]);
			}
			incremental = doGetByPK(incrementalID, setID, devicePath, hostIDMost, hostIDLeast, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static Incremental doGetByPK(long incrementalID, long setID, String devicePath, long hostIDMost, long hostIDLeast, Connection connection) throws OMException, OMNotFoundException
	{
		
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		try
		{
			// Binds the five raw values in the same positions as doGetByPKPS, so both paths share
			// SELECT_PK_STATEMENT.
			prepstmt = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			return doGetByPKPSByIDS(incrementalID, setID, devicePath, hostIDMost, hostIDLeast, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[18], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
	}
	
	public static Records doGetAllSetPartition(Set set, Partition partition, int maxResults, int maxRows) throws OMException, OMNotFoundException
	{
		// Partition-typed entry point; it passes its arguments unchanged to the BaseDevice method
		// of the same role, as do the five methods after it.
		return doGetAllSetBaseDevice(set, partition, maxResults, maxRows);
	}
	
	public static Records doGetAllByPartition(Partition partition, int start, int length) throws OMException, OMNotFoundException
	{
		return doGetAllByBaseDevice(partition, start, length);
	}
	
	public static Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException
	{
		return doGetLastSetBaseDevice(set, partition);
	}
	
	public static Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException
	{
		return doGetLastFinishedSetBaseDevice(set, partition);
	}
	
	public static Incremental doGetFirstSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException
	{
		return doGetFirstSetBaseDevice(set, partition);
	}
	
	public static Incremental doGetNextIncrementalSetPartition(Incremental oldIncremental,  Set set, Partition partition) throws OMException, OMNotFoundException
	{
		return doGetNextIncrementalSetBaseDevice(oldIncremental, set, partition);
	}
	
	public static Incremental doGetPreviousIncrementalSetPartition(Incremental oldIncremental, Set set, Partition partition) throws OMException, OMNotFoundException
	{
		return doGetPreviousIncrementalSetBaseDevice(oldIncremental, set, partition);
	}
	
	public static Records doGetAllSet(Set set, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Records records = null;
		try
		{
			// Opens an embedded connection for the list read and closes it in finally; only
			// SQLException from obtaining or using it is wrapped.
			connection = DataEngine.getEmbeddedConnection();
			records = doGetAllSet(set, connection, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return records;
	}
	
	public static Records doGetAllSet(Set set, Connection connection, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		Records rec = null;
		
		try
		{
			// Binds set ID and host halves; maxResults and offset go to _doMultipleSelect, and a
			// fresh IncrementalPeer supplies the row mapping through rs2Obj.
			prepstmt = prepareSelectStatement(connection, SELECT_ALL_BY_SET_ID_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			rec = _doMultipleSelect(new IncrementalPeer(), prepstmt, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[17], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return rec;
	}
	
	public static Records doGetAllSetBaseDevice(Set set, BaseDevice baseDevice, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Records records = null;
		try
		{
			// Same wrapper pattern: own connection, delegate, close in finally.
			connection = DataEngine.getEmbeddedConnection();
			records = doGetAllSetBaseDevice(set, baseDevice, connection, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return records;
	}
	
	public static Records doGetAllSetBaseDevice(Set set, BaseDevice baseDevice, Connection connection, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		Records rec = null;
		
		try
		{
			// Four values in the order the text names them: set ID, device path, host most bits,
			// host least bits.
			prepstmt = prepareSelectStatement(connection, SELECT_ALL_PARTITION_SET_ID_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			rec = _doMultipleSelect(new IncrementalPeer(), prepstmt, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[15], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return rec;
	}
	
	public static Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice baseDevice, ScheduledTask scheduledTask, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Records records = null;
		try
		{
			// Own connection around the scheduled-task list read.
			connection = DataEngine.getEmbeddedConnection();
			records = doGetAllSetBaseDeviceScheduledTask(set, baseDevice, scheduledTask, connection, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return records;
	}
	
	public static Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice baseDevice, ScheduledTask scheduledTask, Connection connection, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		Records rec = null;
		
		try
		{
			// A null scheduledTask or a null task ID makes the binding throw NullPointerException
			// before the query runs; the task halves are parameters 5 and 6.
			prepstmt = prepareSelectStatement(connection, SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(5, scheduledTask.getScheduledTaskID().getMostSignificantBits());
			prepstmt.setLong(6, scheduledTask.getScheduledTaskID().getLeastSignificantBits());
			rec = _doMultipleSelect(new IncrementalPeer(), prepstmt, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[68], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return rec;
	}
	
	public static Records doGetAllByBaseDevice(BaseDevice baseDevice, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Records records = null;
		try
		{
			// Own connection around the read by device.
			connection = DataEngine.getEmbeddedConnection();
			records = doGetAllByBaseDevice(baseDevice, connection, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return records;
	}
	
	public static Records doGetAllByBaseDevice(BaseDevice baseDevice, Connection connection, int maxResults, int offset) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		Records rec = null;
		
		try
		{
			// Host halves come from the device's own host here, since this text has no set key.
			prepstmt = prepareSelectStatement(connection, SELECT_ALL_BY_PARTITION_STATEMENT);
			prepstmt.setString(1, baseDevice.getDevicePath());
			prepstmt.setLong(2, baseDevice.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(3, baseDevice.getHost().getHostID().getLeastSignificantBits());
			rec = _doMultipleSelect(new IncrementalPeer(), prepstmt, maxResults, offset);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[15], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return rec;
	}
	
	public static Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Incremental incremental = null;
		try
		{
			// Own connection around the last-incremental read; the connection is closed whether
			// the read succeeds or throws.
			connection = DataEngine.getEmbeddedConnection();
			incremental = doGetLastSetBaseDevice(set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalID) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Incremental incremental = null;
		try
		{
			// Own connection around the read of one incremental by set, device and ID.
			connection = DataEngine.getEmbeddedConnection();
			incremental = doGetBySetBaseDeviceIncrementalID(set, baseDevice, incrementalID, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalID, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		Incremental incremental = new Incremental(-1L);
		
		try
		{
			// Incremental ID first, then set, device and host halves, matching the five-parameter
			// text; _doSelect fills the fresh object from the result.
			prepstmt = prepareSelectStatement(connection, SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			prepstmt.setLong(1, incrementalID);
			prepstmt.setLong(2, set.getSetID());
			prepstmt.setString(3, baseDevice.getDevicePath());
			prepstmt.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[14], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return incremental;
	}
	
	
	public static Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		Incremental incremental = new Incremental(-1L);
		
		try
		{
			// The four key values are bound twice, 1 to 4 and 5 to 8, because the text names the
			// set, device and host key twice.
			prepstmt = prepareSelectStatement(connection, SELECT_LAST_PARTITION_SET_ID_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(5, set.getSetID());
			prepstmt.setString(6, baseDevice.getDevicePath());
			prepstmt.setLong(7, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(8, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[58], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return incremental;
	}
	
	
	public static long doGetLastSet(Set set) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    long setID = -1;
		try
		{
			// Own connection around doGetLastSet; a not-found result passes through as
			// OMNotFoundException.
			connection = DataEngine.getEmbeddedConnection();
			setID = doGetLastSet(set, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return setID;
	}
	
	public static long doGetLastSet(Set set, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		long lastSet = -1L;
		
		try
		{
			// setMaxRows(1) caps the result at one row. No row, or NULL in column 1, raises the
			// not-found exception from getOMNFE instead of returning -1, and
			// startNewIncrementalGroup relies on that to start at 0.
			prepstmt = prepareSelectStatement(connection, SELECT_LAST_SET_ID_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setMaxRows(1);
			rs = prepstmt.executeQuery();
			if(rs.next() == false)
			{
				throw getOMNFE();
			}
			
			lastSet = rs.getLong(1);
			if(rs.wasNull())
			{
				throw getOMNFE();
			}
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[64], sqle);
		}
		finally
		{
			// The result set is closed before its statement, in finally, so both are released on
			// every path.
			closeResultSet(rs);
			closePreparedStmt(prepstmt);
		}
		
		return lastSet;
		
			
	}
	

	
	public static Records doGetGroupSetByID(Set set, Long setID, int maxResults) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Records records = null;
		try
		{
			// Unlike the other read wrappers, which only close, this one commits and closes its
			// connection in finally.
			connection = DataEngine.getEmbeddedConnection();
			records = doGetGroupSetByID(set, setID, maxResults, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			commitAndCloseConnection(connection);
		}
		
		return records;
	}
	
	public static Records doGetGroupSetByID(Set set, Long setID, int maxResults, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		
		try
		{
			// setID is bound to INCREMENTAL_ID, the text's second key column, and unboxed from
			// Long: a null setID throws NullPointerException at setLong. maxResults caps the
			// records, and this overload passes no offset.
			prepstmt = prepareSelectStatement(connection, SELECT_GROUP_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setLong(2, setID);
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new IncrementalPeer(), prepstmt, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[63], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
	}
	
	public static Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Incremental incremental = null;
		try
		{
			// Own connection around the last-finished read.
			connection = DataEngine.getEmbeddedConnection();
			incremental = doGetLastFinishedSetBaseDevice(set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		Incremental incremental = new Incremental(-1L);
		
		try
		{
			// Binding matches doGetLastSetBaseDevice; only the text differs, by its FLAGS term
			// with value 1.
			prepstmt = prepareSelectStatement(connection, SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(5, set.getSetID());
			prepstmt.setString(6, baseDevice.getDevicePath());
			prepstmt.setLong(7, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(8, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[58], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return incremental;
	}
	
	public static Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
	    Incremental incremental = null;
		try
		{
			// Own connection around the first-incremental read.
			connection = DataEngine.getEmbeddedConnection();
			incremental = doGetFirstSetBaseDevice(set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		Incremental incremental = new Incremental(-1L);
		
		try
		{
			// Eight values: the set, device and host key bound twice, matching the two places the
			// text names it.
			prepstmt = prepareSelectStatement(connection, SELECT_FIRST_PARTITION_SET_ID_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(5, set.getSetID());
			prepstmt.setString(6, baseDevice.getDevicePath());
			prepstmt.setLong(7, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(8, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[69], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return incremental;
	}
	
	public static  Incremental doGetNextIncrementalSetBaseDevice(Incremental oldIncremental,  Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		Incremental incremental = null;
		try
		{
			// Own connection around the next-incremental read.
			connection = DataEngine.getEmbeddedConnection();
			incremental = doGetNextIncrementalSetBaseDevice(oldIncremental, set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static  Incremental doGetNextIncrementalSetBaseDevice(Incremental oldIncremental,  Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		Incremental incremental = new Incremental(-1L);
		
		// A null oldIncremental fails with an OMException wrapping a new NullPointerException,
		// before any statement is prepared, so nothing needs closing.
		if(oldIncremental == null)
		{
			throw new OMException(strings[12], new NullPointerException());
		}
		
		try
		{
			prepstmt = prepareSelectStatement(connection, SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			// The old incremental's ID is parameter 1, then the key twice: nine parameters in all.
			prepstmt.setLong(1, oldIncremental.getIncrementalID());
			prepstmt.setLong(2, set.getSetID());
			prepstmt.setString(3, baseDevice.getDevicePath());
			prepstmt.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(6, set.getSetID());
			prepstmt.setString(7, baseDevice.getDevicePath());
			prepstmt.setLong(8, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(9, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[13], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return incremental;
	}
	
	public static  Incremental doGetPreviousIncrementalSetBaseDevice(Incremental oldIncremental,  Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		Incremental incremental = null;
		try
		{
			// Own connection around the previous-incremental read.
			connection = DataEngine.getEmbeddedConnection();
			incremental = doGetPreviousIncrementalSetBaseDevice(oldIncremental, set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			closeConnection(connection);
		}
		
		return incremental;
	}
	
	public static  Incremental doGetPreviousIncrementalSetBaseDevice(Incremental oldIncremental,  Set set, BaseDevice baseDevice, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		Incremental incremental = new Incremental(-1L);
		
		// Same fail-early check as the next-incremental lookup, with its own message strings[66].
		if(oldIncremental == null)
		{
			throw new OMException(strings[66], new NullPointerException());
		}
		
		try
		{
			// Bound exactly as for the next-incremental text: old ID, then the set, device and
			// host key twice.
			prepstmt = prepareSelectStatement(connection, SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			prepstmt.setLong(1, oldIncremental.getIncrementalID());
			prepstmt.setLong(2, set.getSetID());
			prepstmt.setString(3, baseDevice.getDevicePath());
			prepstmt.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(6, set.getSetID());
			prepstmt.setString(7, baseDevice.getDevicePath());
			prepstmt.setLong(8, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(9, set.getHost().getHostID().getLeastSignificantBits());
			
			_doSelect(incremental, prepstmt);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[65], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
		
		return incremental;
	}
	
	public static int doDeleteAllBySet(Set set) throws OMException
	{
		Connection connection = null;
		int rowsDeleted = 0;
		try
		{
			// Commits and closes in finally through commitAndCloseConnection; the delete count is
			// passed back unchanged.
			connection = DataEngine.getEmbeddedConnection();
			rowsDeleted = doDeleteAllBySet(set, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{
			commitAndCloseConnection(connection);
		}
		
		return rowsDeleted;
	}
	
	public static int doDeleteAllBySet(Set set, Connection connection) throws OMException
	{
		PreparedStatement prepstmt = null;
		
		try
		{
			// Binds set ID and host halves; returns executeUpdate's count, 0 when no row matched,
			// with no not-found exception.
			prepstmt = prepareSelectStatement(connection, DELETE_ALL_SET_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			return prepstmt.executeUpdate();
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[63], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}		
	}
	
	public static void doSetIncrementalFlags(long incrementalID, Set set, BaseDevice baseDevice, int flags, boolean isSet) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			// Commits and closes in finally; an OMNotFoundException from the delegate passes
			// through unwrapped.
			connection = DataEngine.getEmbeddedConnection();
			doSetIncrementalFlags(incrementalID, set, baseDevice, flags, isSet, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[16], sqle);
		}
		finally
		{	
			commitAndCloseConnection(connection);
		}
	}
	
	public static void doSetIncrementalFlags(long incrementalID, Set set, BaseDevice baseDevice, int flags, boolean isSet, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement prepstmt = null;
		try
		{
			// isSet picks the set or unset text; both take the flags as parameter 1 and the key as
			// 2 to 6. For example doSetIncrementalIsDeleted with true binds 8 into
			// SET_INCREMENTAL_FLAGS_STATEMENT.
			if(isSet)
			{
				prepstmt = prepareStatement(connection, SET_INCREMENTAL_FLAGS_STATEMENT);
			}
			else
			{
				prepstmt = prepareStatement(connection, UNSET_INCREMENTAL_FLAGS_STATEMENT);
			}
			prepstmt.setInt(1, flags);
			prepstmt.setLong(2, incrementalID);
			prepstmt.setLong(3, set.getSetID());
			prepstmt.setString(4, baseDevice.getDevicePath());
			prepstmt.setLong(5, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(6, set.getHost().getHostID().getLeastSignificantBits());
			
			// An update touching no row throws the not-found exception, so an unknown key is
			// reported rather than ignored.
			if(prepstmt.executeUpdate() < 1)
			{
				throw getOMNFE();
			}
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[59], sqle);
		}
		finally
		{	
			closePreparedStmt(prepstmt);
		}
	}
	
	public static void doSetIncrementalIsDeleted(Incremental incremental, boolean isDeleted) throws OMException, OMNotFoundException
	{
		// Takes the key from the Incremental itself; its set and device must be filled, as rs2Obj
		// does for every object it reads.
		doSetIncrementalIsDeleted(incremental.getIncrementalID(), incremental.getSet(), incremental.getDevice(), isDeleted);
	}
	
	public static void doSetIncrementalIsDeleted(long incrementalID, Set set, BaseDevice baseDevice, boolean isDeleted) throws OMException, OMNotFoundException
	{
		// The deleted state is the flags value 8, the same value the FLAGS terms of the plain
		// selects carry; true sets it through the set text, false clears it through the unset
		// text.
		doSetIncrementalFlags(incrementalID, set, baseDevice, 8, isDeleted);
	}
	
	public static int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask) throws OMException
	{
		Connection connection = null;
		int rowsUpdated = 0;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			rowsUpdated = doRemoveAllFromScheduledTask(scheduledTask, connection);
			// Commits explicitly after the update, then only closes in finally, so a failing
			// update skips the commit.
			connection.commit();
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{	
			closeConnection(connection);
		}
		
		return rowsUpdated;
	}
	
	public static int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask, Connection connection) throws OMException
	{
		PreparedStatement prepstmt = null;
		
		try
		{
			// Binds the task ID's two halves and returns the number of rows executeUpdate reports;
			// a null task or task ID throws NullPointerException here.
			prepstmt = prepareSelectStatement(connection, SET_SCHEDULED_TASK_ID_NULL_STATEMENT);
			prepstmt.setLong(1, scheduledTask.getScheduledTaskID().getMostSignificantBits());
			prepstmt.setLong(2, scheduledTask.getScheduledTaskID().getLeastSignificantBits());
			return prepstmt.executeUpdate();
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[61], sqle);
		}
		finally
		{	
			closePreparedStmt(prepstmt);
		}
		
	}
	
	public static long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException
	{
		long count = 0;
		Connection connection = null;
		try
		{
			// Own connection around the count; its SQLException message is strings[1] like the
			// other wrappers.
			connection = DataEngine.getEmbeddedConnection();
			count = doCountAllSetBaseDevice(set, baseDevice, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{	
			closeConnection(connection);
		}
		
		return count;
	}
	
	public static long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice, Connection connection) throws OMException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		long count = 0;
		
		try
		{
			// Four key values as in the list reads. If no row comes back, count keeps its initial
			// 0.
			prepstmt = prepareSelectStatement(connection, SELECT_COUNT_BY_PARTITION_STATEMENT);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			rs = prepstmt.executeQuery();
			
			if(rs.next())
			{
				count = rs.getLong(1);
			}
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[10], sqle);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(prepstmt);
		}
		
		return count;
	}
	
	public static long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice, long incrementalID) throws OMException
	{
		long count = 0;
		Connection connection = null;
		try
		{
			// Own connection per call, which rs2Obj triggers once for every row it fills.
			connection = DataEngine.getEmbeddedConnection();
			count = doCountAllSetBaseDeviceByIncremental(set, baseDevice, incrementalID, connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[1], sqle);
		}
		finally
		{	
			closeConnection(connection);
		}
		
		return count;
	}
	
	public static long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice,long incrementalID, Connection connection) throws OMException
	{
		PreparedStatement prepstmt = null;
		ResultSet rs = null;
		long count = 0;
		
		try
		{
			// Parameter 5 is the incremental ID, matching the fifth key column the text adds; with
			// no row the result stays 0.
			prepstmt = prepareSelectStatement(connection, SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL);
			prepstmt.setLong(1, set.getSetID());
			prepstmt.setString(2, baseDevice.getDevicePath());
			prepstmt.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			prepstmt.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			prepstmt.setLong(5, incrementalID);
			rs = prepstmt.executeQuery();
			
			if(rs.next())
			{
				count = rs.getLong(1);
			}
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[10], sqle);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(prepstmt);
		}
		
		return count;
	}
	
	public static IncrementalGroup startNewIncrementalGroup(Set set) throws OMException
	{
		long groupID = -1;
		IncrementalGroup group = null;
		
		try
		{
			// The next group ID is one past doGetLastSet: a last value of 4 gives 5. If the set
			// has none yet, the not-found exception is caught and the group starts at 0. Other
			// OMExceptions propagate. Nothing is written to the table here.
			groupID = doGetLastSet(set) + 1;
		}
		catch(OMNotFoundException omnfe)
		{
			groupID = 0;
		}
		
		group = new IncrementalGroup(groupID);
		
		return group;
	}
	
	public static IncrementalGroup getIncrementalGroup(Set set, Long setID) throws OMException, OMNotFoundException
	{
		// Reads at most MAX_SUPPORTED_PARTITIONS (64) incrementals whose INCREMENTAL_ID equals
		// setID within the set; a 65th matching row is not read.
		IncrementalGroup group = new IncrementalGroup(setID);
		Records records = doGetGroupSetByID(set, setID, MAX_SUPPORTED_PARTITIONS);
		
		for(Object obj : records)
		{
			// Each record is cast to Incremental and added in the order Records yields them.
			Incremental incremental = (Incremental)obj;
			group.addIncremental(incremental);
		}
		
		return group;
	}
	
	protected static void doUnsetAllDeletedFlags() throws OMException
	{
		Connection connection = null;
		try
		{
			// Own connection, committed and closed in finally through commitAndCloseConnection.
			connection = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(connection);
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[62], sqle);
		}
		finally
		{
			commitAndCloseConnection(connection);
		}
	}
	
	protected static void doUnsetAllDeletedFlags(Connection connection) throws OMException
	{
		PreparedStatement prepstmt = null;
		try
		{
			// Runs the table-wide text with no parameters and ignores the row count executeUpdate
			// returns.
			prepstmt = prepareStatement(connection, UNSET_ALL_DELETED_FLAGS_STATMENT);
			prepstmt.executeUpdate();
		}
		catch(SQLException sqle)
		{
			throw new OMException(strings[60], sqle);
		}
		finally
		{
			closePreparedStmt(prepstmt);
		}
	}
	
	// Decodes an obfuscated string constant.
	private static String decode(String s)
	{
		// Inputs shorter than two characters use one fixed key: an empty input comes back empty,
		// and a single character is XORed with 0x5f.
		char[] chars = s.toCharArray();
		if(chars.length < 2)
		{
			if(chars.length != 0)
			{
				chars[0] = (char)(chars[0] ^ 0x5f);
			}
		}
		else
		{
			// Longer inputs XOR each character with a key chosen by its index mod 5, cycling 107,
			// 43, 3, 96, 95: index 7 gives 7 % 5 = 2 and key 3. XOR is its own inverse, so running
			// the routine on its output restores the input.
			for(int i = 0; i < chars.length; i++)
			{
				int key;
				switch(i % 5)
				{
				case 0:
					key = 107;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 95;
					break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
		}
		// intern() returns the pooled canonical instance, so equal results from different calls
		// share one object.
		return new String(chars).intern();
	}
}
