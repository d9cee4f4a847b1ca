/*
 * Maps backup set rows to Set and BaseSet objects over JDBC, and keeps each set's flag bits and
 * disk usage current. When the class loads, it builds all of its SQL text once from the table and
 * column names and a table of literal pieces, then stores that text in static fields that every
 * query method reads. Most public static methods come in pairs: one gets an embedded connection
 * from DataEngine, delegates and closes it, while its Connection overload prepares a statement,
 * binds the set id with both halves of the host UUID (or a disk UUID or flag values) and runs it.
 * The overridden hooks (rs2Obj, obj2Statement, psSetPK and the getters) give Peer's shared
 * helpers, such as _doSelect and _doMultipleSelect, the pieces specific to this table.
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
 * Each instance carries no state of its own; setup and the multi-row readers create instances only
 * so that the Peer helpers can reach this class's overridden hooks.
 */
public class SetPeer extends Peer{
	private static final long serialVersionUID = 1L;
	/** Log4j Category for logging output */
	private static Logger logger =
		Logger.getLogger(SetPeer.class.getName());
	
	/**
	 * TABLE_NAME and the *_COL fields hold bare identifiers; rs2Obj and doLoadUsageAndQuota read
	 * result columns by these bare names, not by the combined forms below.
	 */
	protected static String TABLE_NAME = decode(prepare(""));
	
	protected static String SET_ID_COL = decode(prepare(""));
	protected static String HOST_ID_MOST_COL = decode(prepare(""));
	protected static String HOST_ID_LEAST_COL = decode(prepare(""));
	
	protected static String COMPRESSION_TYPE_COL = decode(prepare(""));
	protected static String COMPRESSION_LEVEL_COL = decode(prepare(""));
	
	protected static String ENCRYPTION_TYPE_COL = decode(prepare(""));
	protected static String ENCRYPTION_KEY_SIZE_COL = decode(prepare(""));
	
	protected static String TIME_SET_CREATED_COL = decode(prepare(""));
	protected static String DISK_USAGE_COL = decode(prepare(""));
	protected static String STORAGE_DISK_ID_MOST_COL = decode(prepare(""));
	protected static String STORAGE_DISK_ID_LEAST_COL = decode(prepare(""));
	protected static String MAX_INCREMENTALS_COL = decode(prepare(""));
	protected static String MAX_FREE_SPACE_COL = decode(prepare(""));
	protected static String FLAGS_COL = decode(prepare(""));
	
	/**
	 * Each combined name joins the table name to a column name; the SQL text uses these so that
	 * columns stay unambiguous when the set, host and volume tables are joined.
	 */
	protected static String SET_ID = TABLE_NAME + "" + SET_ID_COL;
	protected static String HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
	
	protected static String COMPRESSION_TYPE = TABLE_NAME + "" + COMPRESSION_TYPE_COL;
	protected static String COMPRESSION_LEVEL = TABLE_NAME + "" + COMPRESSION_LEVEL_COL;
	
	protected static String ENCRYPTION_TYPE = TABLE_NAME + "" + ENCRYPTION_TYPE_COL;
	protected static String ENCRYPTION_KEY_SIZE = TABLE_NAME + "" + ENCRYPTION_KEY_SIZE_COL;	
	
	protected static String TIME_SET_CREATED = TABLE_NAME + "" + TIME_SET_CREATED_COL;	
	protected static String DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;	
	protected static String STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;	
	protected static String STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;	
	protected static String MAX_INCREMENTALS = TABLE_NAME + "" + MAX_INCREMENTALS_COL;	
	protected static String MAX_FREE_SPACE = TABLE_NAME + "" + MAX_FREE_SPACE_COL;	
	protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;	
	
	/**
	 * Must equal the number of COLUMNS entries that setup fills (indices 0 to 10); it also matches
	 * the eleven non-key parameters that obj2Statement binds before the three key parameters.
	 */
	protected static int numColumns = 11;

	/**
	 * These null initializers come before the static block in the source, so they run first and
	 * setup's later assignments are not overwritten.
	 */
	protected static String[] COLUMNS = null;
	protected static String WHERE_CLAUSE = null;
	protected static String DELETE_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
	
	
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = null;
	
	protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT = null;
	
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	
	protected static String SET_SET_FLAGS_STATEMENT = null;
	protected static String UNSET_SET_FLAGS_STATEMENT = null;
	
	protected static String CHANGE_USAGE_STATEMENT = null;
	protected static String LOAD_USAGE_STATEMENT = null;
	
	protected static String UNSET_ALL_DELETED_FLAGS_STATMENT = null;
	
	// Encoded literals, decoded when the class is loaded
	private static final String[] strings=new String[] {
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare(""))
	};
	static {
		// The block sits after the strings array because setup indexes strings; if it ran earlier,
		// strings would still be null and class initialization would fail with a
		// NullPointerException.
		setup();
	}
	
	
	public SetPeer(){
		
	}
	
	/**
	 * Builds a fresh Set from the id and the owning host, because the shared binder below reads
	 * both the id and the host UUID from the object.
	 */
	private static Set doGetByPKPS(long setID, Host host, PreparedStatement ps)
				throws OMException, OMNotFoundException
	{
		Set set = new Set(setID);
		set.setHost(host);
		doGetByPKPS(set,ps);
		return set;
	}
	
	/**
	 * Binds parameters 1 to 3 as set id, host most bits, host least bits; the key where clauses
	 * built in this class list SET_ID, HOST_ID_MOST and HOST_ID_LEAST in that same order, and a
	 * null host fails here with a NullPointerException.
	 */
	private static BaseSet doGetByPKPS(BaseSet set, PreparedStatement ps)
	throws OMException, OMNotFoundException
	{
		if ( logger.isDebugEnabled()){
			logger.debug(SetPeer.strings[25] + set.getSetID());
		}
		try{
			ps.setLong(1,set.getSetID());
			ps.setLong(2,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(set,ps);
			return set;
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[26],e);
		}
	}
	
	
	
	/**
	 * Order matters: where clauses and SELECT_STATEMENT are assigned before the statements that
	 * concatenate them, since a clause read too early would be null and the text would contain the
	 * word null.
	 */
	protected static void setup(){
		// This instance is passed to the Peer helpers that build the update and key-select
		// statements.
		SetPeer p = null;
		p = new SetPeer();
		
		// Index order here is the same as parameters 1 to 11 of obj2Statement and the first eleven
		// columns of INSERT_STATEMENT; reordering one without the others misassigns values.
		COLUMNS = new String[numColumns];
		
		COLUMNS[0] = COMPRESSION_TYPE; 
		COLUMNS[1] = COMPRESSION_LEVEL; 
		COLUMNS[2] = ENCRYPTION_TYPE; 
		COLUMNS[3] = ENCRYPTION_KEY_SIZE; 
		COLUMNS[4] = TIME_SET_CREATED; 
		COLUMNS[5] = DISK_USAGE; 
		COLUMNS[6] = STORAGE_DISK_ID_MOST;
		COLUMNS[7] = STORAGE_DISK_ID_LEAST;
		COLUMNS[8] = MAX_INCREMENTALS;
		COLUMNS[9] = MAX_FREE_SPACE;
		COLUMNS[10] = FLAGS;;
		
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
		
		UPDATE_STATEMENT = initUpdateStatement(p);
		
		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
		// DELETE_STATEMENT uses the key-only clause, so it carries no condition on the FLAGS
		// value.
		DELETE_STATEMENT = SetPeer.strings[28] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;
		
		// SELECT_STATEMENT names all three tables but adds no join condition; every select built
		// from it below appends the host and volume id comparisons in its where clause.
		SELECT_STATEMENT = SetPeer.strings[30] + 
				TABLE_NAME + SetPeer.strings[16] + HostPeer.TABLE_NAME + SetPeer.strings[16] +
				VolumePeer.TABLE_NAME + "";
		
		SELECT_PK_INCLUDE_DELETED_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE; 
		
		// Lists the eleven data columns and then the key columns, in exactly the order
		// obj2Statement binds parameters 1 to 14.
		INSERT_STATEMENT = SetPeer.strings[43] + TABLE_NAME + SetPeer.strings[34] + 
 			COMPRESSION_TYPE + SetPeer.strings[16] + 
			COMPRESSION_LEVEL + SetPeer.strings[16] + 
			ENCRYPTION_TYPE + SetPeer.strings[16] + 
			ENCRYPTION_KEY_SIZE + SetPeer.strings[16] + 
			TIME_SET_CREATED + SetPeer.strings[16] + 
			DISK_USAGE + SetPeer.strings[16] +
			STORAGE_DISK_ID_MOST + SetPeer.strings[16] +
			STORAGE_DISK_ID_LEAST + SetPeer.strings[16] +
			MAX_INCREMENTALS+ SetPeer.strings[16] +
			MAX_FREE_SPACE+ SetPeer.strings[16] +
			FLAGS + SetPeer.strings[16] + 
			SET_ID + SetPeer.strings[16] + 
			HOST_ID_MOST + SetPeer.strings[16] + 
			HOST_ID_LEAST +
		SetPeer.strings[29];
 		
 		SELECT_PK_STATEMENT = initSelectPKStatement(p);
 		
 		
 		// Builds the per-host list query: a FLAGS test against 8, two placeholders for the set's
 		// host UUID halves (bound by doGetAllHost), the host and volume join comparisons, and a
 		// trailing piece that uses SET_ID.
 		StringBuffer buff = new StringBuffer(SELECT_STATEMENT);
 		buff.append(" ");
 		buff.append(SetPeer.strings[5]);
 		// The value 8 goes straight into the SQL text; doSetSetIsDeleted binds the same value when
 		// it marks a set deleted, so this test is the one that separates out deleted rows.
 		buff.append(SetPeer.strings[17] + FLAGS + SetPeer.strings[16] + 8 + SetPeer.strings[15]);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(HostPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(HostPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(VolumePeer.VOLUME_ID_MOST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(HostPeer.VOLUME_ID_MOST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(VolumePeer.VOLUME_ID_LEAST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(HostPeer.VOLUME_ID_LEAST);
 		buff.append(SetPeer.strings[48]);
 		
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[45]);
 		SELECT_ALL_HOST_ID_STATEMENT = buff.toString();
 		
 		// Same query as above but without the FLAGS test, so rows come back whatever the value of
 		// bit 8.
 		buff = new StringBuffer(SELECT_STATEMENT);
 		buff.append(" ");
 		buff.append(SetPeer.strings[5]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(HostPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(HostPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(VolumePeer.VOLUME_ID_MOST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(HostPeer.VOLUME_ID_MOST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(VolumePeer.VOLUME_ID_LEAST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(HostPeer.VOLUME_ID_LEAST);
 		buff.append(SetPeer.strings[48]);
 		
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[45]);
 		SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = buff.toString();
 		
 		// Like the per-host query, but the two placeholders compare against the storage disk id
 		// columns, matching the binding in doGetByDisk.
 		buff = new StringBuffer(SELECT_STATEMENT);
 		buff.append(" ");
 		buff.append(SetPeer.strings[5]);
 		buff.append(SetPeer.strings[17] + FLAGS + SetPeer.strings[16] + 8 + SetPeer.strings[15]);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(SetPeer.STORAGE_DISK_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.STORAGE_DISK_ID_LEAST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(HostPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(HostPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(VolumePeer.VOLUME_ID_MOST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(HostPeer.VOLUME_ID_MOST);
 		buff.append(SetPeer.strings[10]);
 		
 		buff.append(VolumePeer.VOLUME_ID_LEAST);
 		buff.append(SetPeer.strings[9]);
 		buff.append(HostPeer.VOLUME_ID_LEAST);
 		buff.append(SetPeer.strings[48]);
 		
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[45]);
 		SELECT_ALL_STORAGE_DISK_ID_STATEMENT = buff.toString();
 		
 		// Has two placeholders tied to FLAGS; doGetByFlags and doGetByNotFlags share it and differ
 		// only in the value bound to the second.
 		SELECT_ALL_BY_FLAGS_STATEMENT = SELECT_STATEMENT + SetPeer.strings[39] + SetPeer.strings[33] + FLAGS + SetPeer.strings[42] + SetPeer.strings[4] + "";
 		
 		// The flag update assigns FLAGS_COL an expression built from its current value and
 		// parameter 1, then limits the rows to the set id and host UUID (parameters 2 to 4).
 		buff = new StringBuffer(SetPeer.strings[32]);
 		buff.append(TABLE_NAME);
 		buff.append(SetPeer.strings[31]);
 		buff.append(FLAGS_COL);
 		buff.append(SetPeer.strings[44] + FLAGS_COL + SetPeer.strings[42]);
 		buff.append(SetPeer.strings[47]);
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[4]);
 		buff.append("");
 		
 		SET_SET_FLAGS_STATEMENT = buff.toString();
 		
 		// Same shape as the statement above with different operator pieces; doSetSetIsDeleted
 		// picks one of the two by its boolean argument.
 		buff = new StringBuffer(SetPeer.strings[32]);
 		buff.append(TABLE_NAME);
 		buff.append(SetPeer.strings[31]);
 		buff.append(FLAGS_COL);
 		buff.append(SetPeer.strings[35] + FLAGS_COL + SetPeer.strings[37]);
 		buff.append(SetPeer.strings[47]);
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[4]);
 		buff.append("");
 		
 		UNSET_SET_FLAGS_STATEMENT = buff.toString();
 		
 		
 		// Selects only DISK_USAGE_COL for one set, with three key parameters in the usual order.
 		buff = new StringBuffer(SetPeer.strings[36]);
 		buff.append(DISK_USAGE_COL);
 		buff.append(SetPeer.strings[41]);
 		buff.append(TABLE_NAME);
 		buff.append(SetPeer.strings[39]);
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[38]);
 		LOAD_USAGE_STATEMENT = buff.toString();
 		
 		// The new DISK_USAGE_COL value is computed from its own current value and parameter 1
 		// inside the database, so the update never depends on a usage value read earlier in Java.
 		buff = new StringBuffer(SetPeer.strings[32]);
 		buff.append(TABLE_NAME);
 		buff.append(SetPeer.strings[31]);
 		buff.append(DISK_USAGE_COL);
 		buff.append(SetPeer.strings[9]);
 		buff.append(DISK_USAGE_COL);
 		buff.append(SetPeer.strings[46]);
 		buff.append(SetPeer.strings[47]);
 		buff.append(SetPeer.SET_ID);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_MOST);
 		buff.append(SetPeer.strings[3]);
 		buff.append(SetPeer.HOST_ID_LEAST);
 		buff.append(SetPeer.strings[38]);
 		CHANGE_USAGE_STATEMENT = buff.toString();
 		
 		// Inlines 8 and binds no parameters, and no set or host key condition is appended here.
 		buff = new StringBuffer(SetPeer.strings[32]);
 		buff.append(TABLE_NAME);
 		buff.append(SetPeer.strings[31]);
 		buff.append(FLAGS_COL);
 		buff.append(SetPeer.strings[35] + FLAGS_COL + SetPeer.strings[40] + 8 + SetPeer.strings[27]);
 		UNSET_ALL_DELETED_FLAGS_STATMENT = buff.toString();
	}
	
	 /**
	  * Combines the FLAGS test, the three key placeholders and the host and volume join
	  * comparisons; used for key lookups that skip deleted sets.
	  */
	 protected static String initSelectPKWhereClause() {
		 StringBuffer buff = new StringBuffer(SetPeer.strings[5]);
		 buff.append(SetPeer.strings[17] + FLAGS + SetPeer.strings[16] + 8 + SetPeer.strings[15]);
		 buff.append(SetPeer.strings[10]);
 		
	 	buff.append(SetPeer.SET_ID);
	 	buff.append(SetPeer.strings[3]);
	 	buff.append(SetPeer.HOST_ID_MOST);
	 	buff.append(SetPeer.strings[3]);	
	 	buff.append(SetPeer.HOST_ID_LEAST);
	 	buff.append(SetPeer.strings[3]);
	 	
	 	buff.append(HostPeer.HOST_ID_MOST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(SetPeer.HOST_ID_MOST);
	 	buff.append(SetPeer.strings[10]);
	 	
	 	buff.append(HostPeer.HOST_ID_LEAST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(SetPeer.HOST_ID_LEAST);
	 	buff.append(SetPeer.strings[10]);
	 	
	 	buff.append(VolumePeer.VOLUME_ID_MOST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(HostPeer.VOLUME_ID_MOST);
	 	buff.append(SetPeer.strings[10]);
	 	
	 	buff.append(VolumePeer.VOLUME_ID_LEAST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(HostPeer.VOLUME_ID_LEAST);
	 	buff.append("");
	 	
	 	return buff.toString();
	 }
	 
	 /**
	  * The FLAGS test plus the three key placeholders, without join conditions, for statements
	  * that touch only the set table.
	  */
	 protected static String initWhereClause() {
		 StringBuffer buff = new StringBuffer(SetPeer.strings[5]);
		 buff.append(SetPeer.strings[17] + FLAGS + SetPeer.strings[16] + 8 + SetPeer.strings[15]);
		 buff.append(SetPeer.strings[10]);
		 
		 buff.append(SetPeer.SET_ID);
		 buff.append(SetPeer.strings[3]);
		 buff.append(SetPeer.HOST_ID_MOST);
		 buff.append(SetPeer.strings[3]);
		 buff.append(SetPeer.HOST_ID_LEAST);
		 buff.append(SetPeer.strings[21]);
		 buff.append("");
		 
		 return buff.toString();
		 
	 }
	 
	 /**
	  * Key placeholders only, with no FLAGS test, so a delete applies whether or not the set is
	  * flagged deleted.
	  */
	 protected static String initDeletePKWhereClause(){
		 StringBuffer buff = new StringBuffer(SetPeer.strings[5]);
		 buff.append(SetPeer.SET_ID);
		 buff.append(SetPeer.strings[3]);
		 buff.append(SetPeer.HOST_ID_MOST);
		 buff.append(SetPeer.strings[3]);
		 buff.append(SetPeer.HOST_ID_LEAST);
		 buff.append(SetPeer.strings[4]);
		 buff.append("");
		 
		 return buff.toString();
	 }
	 
	 /**
	  * Same as initSelectPKWhereClause without the FLAGS test, so a set flagged deleted can still
	  * be loaded by key.
	  */
	 protected static String initSelectPKIncludeDeletedWhereClause()
	 {
		 StringBuffer buff = new StringBuffer(SetPeer.strings[5]);
	 	buff.append(SetPeer.SET_ID);
	 	buff.append(SetPeer.strings[3]);
	 	buff.append(SetPeer.HOST_ID_MOST);
	 	buff.append(SetPeer.strings[3]);	
	 	buff.append(SetPeer.HOST_ID_LEAST);
	 	buff.append(SetPeer.strings[3]);
	 	
	 	buff.append(HostPeer.HOST_ID_MOST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(SetPeer.HOST_ID_MOST);
	 	buff.append(SetPeer.strings[10]);
	 	
	 	buff.append(HostPeer.HOST_ID_LEAST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(SetPeer.HOST_ID_LEAST);
	 	buff.append(SetPeer.strings[10]);
	 	
	 	buff.append(VolumePeer.VOLUME_ID_MOST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(HostPeer.VOLUME_ID_MOST);
	 	buff.append(SetPeer.strings[10]);
	 	
	 	buff.append(VolumePeer.VOLUME_ID_LEAST);
	 	buff.append(SetPeer.strings[9]);
	 	buff.append(HostPeer.VOLUME_ID_LEAST);
	 	buff.append("");
	 	
	 	return buff.toString();
	 }


	
	@Override
	protected BaseObject newObject() {
		// The -1 id is only a placeholder; rs2Obj overwrites setID from each row it reads.
		return new Set(-1);
	}

	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
		throws SQLException
	{
		// Both the host and the creation time must be non-null, since both are dereferenced while
		// binding.
		BaseSet set = (BaseSet)obj;
		ps.setInt(1,(int)set.getCompressionType());
		ps.setInt(2,(int)set.getCompressionLevel());
		
		ps.setInt(3,(int)set.getEncryptionType());
		ps.setLong(4,(long)set.getEncryptionKeySize());
		
		// Converts through epoch milliseconds, so any java.util.Date subclass is accepted.
		Timestamp timeSetCreated = new Timestamp(set.getTimeSetCreated().getTime());
		ps.setTimestamp(5,timeSetCreated);
		ps.setLong(6,set.getDiskUsage());
		// With no storage disk, both halves are bound as SQL NULL; rs2Obj treats a NULL in either
		// half as having no disk.
		if ( set.getStorageDisk() != null){
			ps.setLong(7,set.getStorageDisk().getStorageDiskID().getMostSignificantBits());
			ps.setLong(8,set.getStorageDisk().getStorageDiskID().getLeastSignificantBits());
		}else{
			ps.setNull(7,Types.BIGINT);
			ps.setNull(8,Types.BIGINT);
		}
		
		ps.setInt(9,-1);
		ps.setDouble(10,set.getMaxFreeSpace());
		ps.setInt(11,set.getFlags());
		ps.setLong(12,set.getSetID());
		ps.setLong(13,set.getHost().getHostID().getMostSignificantBits());
		ps.setLong(14,set.getHost().getHostID().getLeastSignificantBits());
		
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException
	{
		// The row is expected to carry the joined host columns as well, because the host is
		// rebuilt from this same result set further down.
		BaseSet set = (BaseSet)obj;
		Host host = new Host( new UUID());
		StorageDisk disk = new StorageDisk((UUID) null);
		// Assigns the field directly; this replaces the placeholder id of objects made by
		// newObject.
		set.setID = rs.getLong(SetPeer.SET_ID_COL);
		set.setCompressionType(rs.getInt(COMPRESSION_TYPE_COL));
		set.setCompressionLevel(rs.getInt(COMPRESSION_LEVEL_COL));
		set.setEncryptionType(rs.getInt(ENCRYPTION_TYPE_COL));
		set.setEncryptionKeySize(rs.getInt(ENCRYPTION_KEY_SIZE_COL));
		set.setTimeSetCreated(rs.getTimestamp(TIME_SET_CREATED_COL));
		set.setDiskUsage(rs.getLong(DISK_USAGE_COL));
		// wasNull has to be called right after each getLong, because it reports only the most
		// recent read. Example: most is 5 and least is NULL, so getLong returns 0 and wasNull is
		// true; the OR keeps true and the set gets no disk.
		try{
			long dmost = rs.getLong(STORAGE_DISK_ID_MOST_COL);
			boolean wasNull = rs.wasNull();
			long dleast = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
			wasNull = (wasNull | rs.wasNull());
			if ( wasNull == false ){
				if ( logger.isDebugEnabled()){
					logger.debug(SetPeer.strings[11]);
				}
				// Runs a separate disk lookup for each row that has a disk id, so loading N such
				// sets costs N extra lookups.
				disk = StorageDiskPeer.doGetByPK(new UUID(dmost,dleast));
			}else{
				disk = null;
			}
		}catch(OMNotFoundException e){
			disk = null;
		}
		set.setStorageDisk(disk);
		set.setMaxFreeSpace(rs.getDouble(MAX_FREE_SPACE_COL));
		set.setFlags(rs.getInt(FLAGS_COL));
		// The Host is filled from the same row through its own peer, which relies on the select
		// having joined the host table.
		host.getPeer().rs2Obj(host,rs);
		set.setHost(host);
		// Marks the object as saved, since its fields now match the stored row.
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
		throws SQLException
	{
		// Binds the key in the same order as the key where clauses: set id, then host most bits,
		// then host least bits.
		BaseSet set = (BaseSet) obj;
		ps.setLong(1,set.getSetID());
 		ps.setLong(2,set.getHost().getHostID().getMostSignificantBits());
 		ps.setLong(3,set.getHost().getHostID().getLeastSignificantBits());		
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	/**
	 * DATABASE_NAME and PRIMARYKEY are not declared in this class; they are inherited.
	 */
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

	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException
	{
		// The object is marked saved only after executeUpdate returns; on an SQLException the
		// OMException carries the set id and the object stays unmarked.
		BaseSet set = (BaseSet)obj;
 		try{
 		
 			obj2Statement(set,ps);
 			ps.executeUpdate();
 			if ( logger.isDebugEnabled()){
 				logger.debug(SetPeer.strings[12] + set.toString() + "");
 			}
 		}catch(SQLException e){
 			throw new OMException(SetPeer.strings[13] + set.getSetID(),e);
 		}
 		markObjectSaved(obj);
	}
	
	/**
	 * Used only for reading, so the connection is closed without a commit; an SQLException from
	 * opening it is wrapped in an OMException.
	 */
	public static Set doGetByPK(long setID, Host host)
		throws OMException,OMNotFoundException
	{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(setID,host,conn);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	/**
	 * The statement is closed here, but the connection belongs to the caller and stays open.
	 */
	public static Set doGetByPK(long setID, Host host,Connection conn)
		throws OMException,OMNotFoundException
	{
		PreparedStatement ps = null;
		String qs = null;
		
		try{
			qs = SELECT_PK_STATEMENT;
			ps =Peer.prepareSelectStatement(conn,qs);
			// Uses SELECT_PK_STATEMENT, so a set whose flags hold the deleted bit is not found.
			return doGetByPKPS(setID, host, ps);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[8],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}
	
	public static Set doGetByPKIncludeDeleted(long setID, Host host)
		throws OMException,OMNotFoundException
	{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(setID,host,conn);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	/**
	 * Uses the clause without the FLAGS test, so sets flagged deleted are returned too.
	 */
	public static Set doGetByPKIncludeDeleted(long setID, Host host,Connection conn)
		throws OMException,OMNotFoundException
	{
		PreparedStatement ps = null;
		String qs = null;
		
		try{
			qs = SELECT_PK_INCLUDE_DELETED_STATEMENT;
			ps =Peer.prepareSelectStatement(conn,qs);
			return doGetByPKPS(setID, host, ps);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[22],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}
	
	public static Records doGetAllHost(Host host, int start, int count)
		throws OMException, OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host,conn,start,count);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	/**
	 * start and count go unchanged to _doMultipleSelect, along with a fresh SetPeer for this
	 * table's hooks.
	 */
	public static Records doGetAllHost(Host host,Connection conn,
				int start, int count)
		throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		try{
			qs = SELECT_ALL_HOST_ID_STATEMENT;
			ps = Peer.prepareSelectStatement(conn,qs);
			// Two parameters, both host UUID halves, which match the two placeholders in
			// SELECT_ALL_HOST_ID_STATEMENT.
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new SetPeer(),ps,start,count);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[19],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}
	
	public static Records doGetAllHostIncludeDeleted(Host host, int start, int count)
	throws OMException, OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostIncludeDeleted(host,conn,start, count);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	public static Records doGetAllHostIncludeDeleted(Host host,Connection conn, int start, int count)
	throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		try{
			qs = SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT;
			ps = Peer.prepareSelectStatement(conn,qs);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new SetPeer(),ps,start, count);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[7],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}
	
	public static Records doGetByDisk(StorageDisk disk, int start, int count)
	throws OMException, OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByDisk(disk,conn, start, count);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	/**
	 * A null disk fails with a NullPointerException while its id is bound.
	 */
	public static Records doGetByDisk(StorageDisk disk,Connection conn, int start, int count)
	throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		try{
			qs = SELECT_ALL_STORAGE_DISK_ID_STATEMENT;
			ps = Peer.prepareSelectStatement(conn,qs);
			ps.setLong(1, disk.getStorageDiskID().getMostSignificantBits());
			ps.setLong(2, disk.getStorageDiskID().getLeastSignificantBits());
			return _doMultipleSelect(new SetPeer(),ps,start, count);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[14],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}	
	
	public static Records doGetByFlags(int flag, int start, int count)
		throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flag, conn, start,count);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	public static Records doGetByFlags(int flag,Connection conn, int start, int count)
		throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		try{
			qs = SELECT_ALL_BY_FLAGS_STATEMENT;
			ps = Peer.prepareSelectStatement(conn,qs);
			if ( logger.isDebugEnabled()){
				logger.debug(SetPeer.strings[2] + qs);
				// The parameter count is read from metadata only when debug logging is on, to
				// check the statement against the two values bound below.
				logger.debug(SetPeer.strings[1] + ps.getParameterMetaData().getParameterCount());
			}
			ps.setInt(1, flag);
			// Binds the flag into both placeholders; doGetByNotFlags binds 0 into the second one
			// instead.
			ps.setInt(2, flag);
			return _doMultipleSelect(new SetPeer(),ps,start, count);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[0],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}
	
	public static Records doGetByNotFlags(int flag, int start, int count)
		throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByNotFlags(flag,conn,start,count);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	public static Records doGetByNotFlags(int flag, Connection conn, int start, int count)
		throws OMException,OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		try{
			qs = SELECT_ALL_BY_FLAGS_STATEMENT;
			ps = Peer.prepareSelectStatement(conn,qs);
			if ( logger.isDebugEnabled()){
				logger.debug(SetPeer.strings[2] + qs);
				logger.debug(SetPeer.strings[1] + ps.getParameterMetaData().getParameterCount());
			}
			ps.setInt(1, flag);
			// The only difference from doGetByFlags is this second value, 0 instead of flag, in
			// the same statement.
			ps.setInt(2, 0);
			return _doMultipleSelect(new SetPeer(),ps,start, count);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[0],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}	
	
	public static void doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted)
	throws OMException,OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			doSetSetIsDeleted(setID,hostID,isDeleted,conn);
			// The commit is explicit here because the Connection overload never commits; if
			// anything fails first, the connection is closed without committing.
			conn.commit();
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	public static void doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted, Connection conn)
	throws OMException,OMNotFoundException{
	PreparedStatement ps = null;
	String q = null;
	try{
		if ( isDeleted ){
			q = SET_SET_FLAGS_STATEMENT;
		}else{
			q = UNSET_SET_FLAGS_STATEMENT;
		}
		ps = Peer.prepareStatement(conn,q);
		// Parameter 1 is always 8 whichever statement was chosen; parameters 2 to 4 are the set id
		// and the host UUID halves.
		ps.setInt(1,8);
		ps.setLong(2,setID);
		ps.setLong(3,hostID.getMostSignificantBits());
		ps.setLong(4,hostID.getLeastSignificantBits());
		ps.executeUpdate();
	}catch(SQLException e){
		throw new OMException(SetPeer.strings[49],e);
	}finally{
		Peer.closePreparedStmt(ps);
	}
	}

	public static Set doLoadUsageAndQuota(Set set)
		throws OMException, OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(set,conn);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[20],e);
		}finally{
			// The finally passes the connection to commitAndCloseConnection on every exit path,
			// including after an exception.
			Peer.commitAndCloseConnection(conn);
		}
	}
	
	public static Set doLoadUsageAndQuota(Set set,Connection conn)
		throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		ResultSet rs = null;
		try{
			qs = LOAD_USAGE_STATEMENT;
			ps = Peer.prepareStatement(conn,qs);
			ps.setLong(1,set.getSetID());
			ps.setLong(2,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3,set.getHost().getHostID().getLeastSignificantBits());
			rs = ps.executeQuery();
			// No matching row means the set does not exist, and the exception from Peer.getOMNFE
			// is thrown.
			if ( rs.next() == false){
				throw Peer.getOMNFE();
			}
			// Only disk usage is copied, onto the same Set object that was passed in; its other
			// fields stay as they were.
			set.setDiskUsage(rs.getLong(DISK_USAGE_COL));
			return set;
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[51],e);
		}finally{
			Peer.closeResultSet(rs);
			Peer.closePreparedStmt(ps);
		}
	}
	
	public static void doChangeUsage(Set set, long usageDiff)
		throws OMException, OMNotFoundException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			doChangeUsage(set,usageDiff,conn);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[24],e);
		}finally{
			Peer.commitAndCloseConnection(conn);
		}
	}
	
	public static void doChangeUsage(Set set, long usageDiff, Connection conn)
		throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		String qs = null;
		try{
			qs = CHANGE_USAGE_STATEMENT;
			ps = Peer.prepareStatement(conn,qs);
			ps.setLong(1,usageDiff);
			ps.setLong(2,set.getSetID());
			ps.setLong(3,set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4,set.getHost().getHostID().getLeastSignificantBits());
			int numRows = ps.executeUpdate();
			// Zero updated rows means no set matched the id and host, which is reported through
			// Peer.getOMNFE instead of being ignored.
			if ( numRows < 1 ){
				throw Peer.getOMNFE();
			}
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[50],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
	}

	protected static void doUnsetAllDeletedFlags()
		throws OMException{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(conn);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[23],e);
		}finally{
			Peer.commitAndCloseConnection(conn);
		}
	}
	
	
	/**
	 * No parameters are bound; the statement text alone decides which rows change, and committing
	 * is left to the caller.
	 */
	protected static void doUnsetAllDeletedFlags(Connection conn)
		throws OMException{
		  String qs =  null;
		  PreparedStatement ps = null;
		  try{
		  
			  qs = UNSET_ALL_DELETED_FLAGS_STATMENT;
			  ps = Peer.prepareStatement(conn,qs);
			  ps.executeUpdate();
	
		  }catch(SQLException e){
			throw new OMException(SetPeer.strings[18],e);
		  }finally{
			 Peer.closePreparedStmt(ps);
		  }
		
	}
	
	/**
	 * The instance variants fill in the BaseSet the caller passed, instead of building a new Set,
	 * and return it.
	 */
	protected BaseSet doGetByPK(BaseSet set)
	throws OMException,OMNotFoundException
	{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(set,conn);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	protected BaseSet doGetByPK(BaseSet set,Connection conn)
	throws OMException,OMNotFoundException
	{
		PreparedStatement ps = null;
		String qs = null;
		
		try{
			qs = SELECT_PK_STATEMENT;
			ps =Peer.prepareSelectStatement(conn,qs);
			// The return value is ignored because doGetByPKPS fills in and returns the same
			// object.
			doGetByPKPS(set, ps);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[52],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
		return set;

	}
	

	protected BaseSet doGetByPKIncludeDeleted(BaseSet set)
	throws OMException,OMNotFoundException
	{
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(set,conn);
		}catch(java.sql.SQLException e){
			throw new OMException(SetPeer.strings[6],e);
		}finally{
			Peer.closeConnection(conn);
		}
	}
	
	protected BaseSet doGetByPKIncludeDeleted(BaseSet set,Connection conn)
	throws OMException,OMNotFoundException
	{
		PreparedStatement ps = null;
		String qs = null;
		
		try{
			qs = SELECT_PK_INCLUDE_DELETED_STATEMENT;
			ps =Peer.prepareSelectStatement(conn,qs);
			doGetByPKPS(set, ps);
		}catch(SQLException e){
			throw new OMException(SetPeer.strings[52],e);
		}finally{
			Peer.closePreparedStmt(ps);
		}
		return set;

	}

	/** First decoding step: a one-character literal has its character masked separately. */
	private static char[] prepare(String s) {
		// toCharArray returns a new array, so decode can change it in place without affecting the
		// original literal.
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x45;
		}
		return cs;
	}

	/** Second decoding step: xor with a repeating five-value key. */
	private static String decode(char[] cs) {
		// The key position depends only on the index modulo 5, so character 7 uses the same key as
		// character 2.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 107;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 69;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		// Interning means that decoded values that are equal share one String instance.
		return new String(cs).intern();
	}

}
