/*
 * Maps rows of the host table to BaseHost and Host objects, using the hooks that the Peer base
 * class calls (newObject, obj2Statement, rs2Obj, psSetPK and the statement getters). The static
 * initializer fills a string table and the column names, then calls setup(), which composes every
 * SQL text once and keeps it in static fields shared by all callers. Most public operations come
 * in pairs: one borrows an embedded connection from DataEngine, delegates, and releases it
 * (committing for writes); the other works on a caller's Connection and leaves commit to the
 * caller. Every UUID is bound as two longs, most significant bits first. A missing row surfaces as
 * OMNotFoundException, and an SQLException is wrapped in an OMException.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Instances carry no state of their own; they exist so base-class code can call the overridden
 * hooks, while all column names and statements live in static fields set up once when the class
 * loads.
 */
public class HostPeer extends Peer {
  private static final long serialVersionUID = 1L;
  /**
   * Assigned in the static initializer. Debug output in the lookup methods is guarded by
   * isDebugEnabled, so statement text is only concatenated when debug logging is on.
   */
  private static Logger logger;
  protected static String TABLE_NAME;
  /**
   * Bare column names. rs2Obj and the count and load methods pass these to ResultSet getters, and
   * the UPDATE texts use them as SET targets. All are filled from the string table in the static
   * initializer before setup() runs.
   */
  protected static String HOST_ID_MOST_COL;
  protected static String HOST_ID_LEAST_COL;
  protected static String VOLUME_ID_MOST_COL;
  protected static String VOLUME_ID_LEAST_COL;
  protected static String HOST_NAME_COL;
  protected static String LAST_SET_ID_COL;
  protected static String HOST_TYPE_COL;
  protected static String QUOTA_COL;
  protected static String DISK_USAGE_COL;
  protected static String MODULUS_COL;
  protected static String PUBLIC_EXPONENT_COL;
  protected static String FLAGS_COL;
  protected static String LAST_BACKUP_TASK_FINISH_TIME_COL;
  protected static String LAST_BACKUP_TASK_FINISH_STATE_COL;
  protected static String LAST_BACKUP_TASK_TASK_RUN_ID_COL;
  protected static String DESCRIPTION_COL;
  protected static String REMOTE_PORT_COL;
  protected static String TIMEOUT_COL;
  /**
   * Table-qualified forms, each built in the static initializer by joining TABLE_NAME with the
   * matching _COL name. The SELECT and WHERE fragments use these wherever the volume, set or
   * permission table appears in the same statement.
   */
  protected static String HOST_ID_MOST;
  protected static String HOST_ID_LEAST;
  protected static String VOLUME_ID_MOST;
  protected static String VOLUME_ID_LEAST;
  protected static String HOST_NAME;
  protected static String LAST_SET_ID;
  protected static String HOST_TYPE;
  protected static String QUOTA;
  protected static String DISK_USAGE;
  protected static String MODULUS;
  protected static String PUBLIC_EXPONENT;
  protected static String FLAGS;
  protected static String LAST_BACKUP_TASK_FINISH_TIME;
  protected static String LAST_BACKUP_TASK_FINISH_STATE;
  protected static String LAST_BACKUP_TASK_TASK_RUN_ID;
  protected static String DESCRIPTION;
  protected static String REMOTE_PORT;
  protected static String TIMEOUT;
  /**
   * Set to 16 in the static initializer before setup() sizes COLUMNS with it. COLUMNS holds the 16
   * non-key columns in the same order that obj2Statement binds parameters 1 to 16; the host-ID
   * pair is not among them.
   */
  protected static int numColumns;
  protected static String[] COLUMNS;
  /**
   * These clauses and statements are null until setup() fills them. The static initializer calls
   * setup() as its last step, so they are ready once the class has loaded.
   */
  protected static String WHERE_CLAUSE;
  protected static String DELETE_PK_WHERE_CLAUSE;
  protected static String SELECT_PK_WHERE_CLAUSE;
  protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
  /**
   * Lists 18 columns, the 16 from COLUMNS followed by the host-ID pair, matching the 18 parameters
   * bound by obj2Statement.
   */
  private static String INSERT_STATEMENT;
  protected static String UPDATE_STATEMENT;
  protected static String DELETE_STATEMENT;
  protected static String SELECT_STATEMENT;
  protected static String SELECT_PK_STATEMENT;
  protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;
  protected static String SELECT_HOST_NAME_STATEMENT;
  protected static String SELECT_DESCRIPTION_STATEMENT;
  protected static String SELECT_BY_VOLUME_STATEMENT;
  protected static String SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT;
  protected static String SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT;
  protected static String SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT;
  protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;
  protected static String SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT;
  protected static String SELECT_ALL_BY_USER_STATEMENT;
  protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
  protected static String SET_DESCRIPTION_STATEMENT;
  protected static String SET_HOST_FLAGS_STATEMENT;
  protected static String UNSET_HOST_FLAGS_STATEMENT;
  protected static String SELECT_COUNT_HOSTS_BY_TYPE;
  protected static String SELECT_COUNT_HOSTS_BY_VOLUME;
  protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE;
  protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS;
  protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
  protected static String CHANGE_USAGE_STATEMENT;
  protected static String SET_PUBLIC_KEY_STATEMENT;
  protected static String SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT;
  protected static String SYNC_DISK_USAGE_WITH_SETS_STATEMENT;
  protected static String UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT;
  protected static String CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT;
  /**
   * Built in setup() with the literal 8 beside FLAGS_COL and no placeholders, so one execution
   * touches every row the statement matches. The same value 8 is the flag bit that
   * doSetHostIsDeleted passes to doSetHostFlags.
   */
  private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
  /**
   * These prefixes select host-ID columns only; the second also selects the volume name.
   * doGetByHostsFilter extends them with its own conditions and ordering, then loads each full row
   * by key.
   */
  protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;
  protected static String OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT;

/**
 * Creates a Host with the given key, so the BaseHost overload has an ID to bind. It then fills
 * that same object in place and returns it.
 */
private static Host doGetByPKPS(UUID pk, PreparedStatement ps) throws OMException, OMNotFoundException {
    Host ret = new Host(pk);
    doGetByPKPS(ret, ps);
    return ret;
  }

  /**
   * Precondition: the host ID must be set, otherwise an OMException is thrown before anything is
   * bound. The statement must have the key pair as its first two placeholders, as
   * SELECT_PK_STATEMENT and SELECT_PK_INCLUDE_DELETED_STATEMENT do. Closing the statement is left
   * to the caller, which lets doGetByHostsFilter run one statement for many keys.
   */
  private static BaseHost doGetByPKPS(BaseHost baseHost, PreparedStatement ps) throws OMException, OMNotFoundException
  {
    if (baseHost.getHostID() == null)
      throw new OMException(HostPeer.stringTable[32]);
    
    if (logger.isDebugEnabled())
      logger.debug(HostPeer.stringTable[31] + baseHost.getHostID().toString());
    
    // Both parameters are reset on every call, so a PreparedStatement reused across calls never
    // carries over the previous key.
    try {    	    	    	    	    	
        ps.setLong(1, baseHost.getHostID().getMostSignificantBits());
        ps.setLong(2, baseHost.getHostID().getLeastSignificantBits());

        // Only SQLException is caught here, so an OMNotFoundException from _doSelect reaches the
        // caller unchanged.
        _doSelect(baseHost, ps);
        
      } catch (SQLException e) {
        throw new OMException(HostPeer.stringTable[33], e);
      }
    
    return baseHost;   
  }

  /**
   * Composes every SQL string from the column fields and string-table fragments. It needs
   * stringTable, TABLE_NAME, all column fields and numColumns to be set first, which the static
   * initializer does before calling it. The instance created here is used only as the argument to
   * initUpdateStatement and initSelectPKStatement.
   */
  protected static void setup() {
    HostPeer instance = new HostPeer();
    
    // This order must stay in step with obj2Statement's parameter positions and with the
    // INSERT_STATEMENT column list. Moving one entry without the others would bind values into the
    // wrong columns.
    COLUMNS = new String[numColumns];
    COLUMNS[0] = HostPeer.VOLUME_ID_MOST;
    COLUMNS[1] = HostPeer.VOLUME_ID_LEAST;
    COLUMNS[2] = HostPeer.HOST_NAME;
    COLUMNS[3] = HostPeer.LAST_SET_ID;
    COLUMNS[4] = HostPeer.HOST_TYPE;
    COLUMNS[5] = HostPeer.QUOTA;
    COLUMNS[6] = HostPeer.DISK_USAGE;
    COLUMNS[7] = HostPeer.MODULUS;
    COLUMNS[8] = HostPeer.PUBLIC_EXPONENT;
    COLUMNS[9] = HostPeer.FLAGS;
    COLUMNS[10] = HostPeer.LAST_BACKUP_TASK_FINISH_TIME;
    COLUMNS[11] = HostPeer.LAST_BACKUP_TASK_FINISH_STATE;
    COLUMNS[12] = HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID;
    COLUMNS[13] = HostPeer.DESCRIPTION;
    COLUMNS[14] = HostPeer.REMOTE_PORT;
    COLUMNS[15] = HostPeer.TIMEOUT;
    
    // The clauses are built before the statements that embed them. DELETE_STATEMENT needs
    // DELETE_PK_WHERE_CLAUSE, and SELECT_PK_INCLUDE_DELETED_STATEMENT needs SELECT_STATEMENT and
    // its own where clause. initUpdateStatement and initSelectPKStatement receive an instance
    // whose getters return these fields.
    HostPeer.WHERE_CLAUSE = initWhereClause();
    SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
    UPDATE_STATEMENT = initUpdateStatement(instance);
    SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
    DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
    DELETE_STATEMENT = HostPeer.stringTable[75] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;
    
    // SELECT_STATEMENT names both this table and the volume table. Every query built on it
    // therefore adds conditions that pair VolumePeer's volume-ID columns with this table's, and
    // rs2Obj can hand the same row to the volume peer.
    SELECT_STATEMENT = HostPeer.stringTable[64] + TABLE_NAME + HostPeer.stringTable[4] + VolumePeer.TABLE_NAME;
    
    // The column order is the 16 COLUMNS entries, then HOST_ID_MOST and HOST_ID_LEAST, giving the
    // 18 placeholders that obj2Statement fills by position.
    INSERT_STATEMENT = HostPeer.stringTable[86] + TABLE_NAME + HostPeer.stringTable[59]
    + VOLUME_ID_MOST + HostPeer.stringTable[4]
    + VOLUME_ID_LEAST + HostPeer.stringTable[4]
    + HOST_NAME + HostPeer.stringTable[4]
    + LAST_SET_ID + HostPeer.stringTable[4]
    + HOST_TYPE + HostPeer.stringTable[4]
    + QUOTA + HostPeer.stringTable[4]
    + DISK_USAGE + HostPeer.stringTable[4]
    + MODULUS + HostPeer.stringTable[4]
    + PUBLIC_EXPONENT + HostPeer.stringTable[4]
    + FLAGS + HostPeer.stringTable[4]
    + LAST_BACKUP_TASK_FINISH_TIME + HostPeer.stringTable[4]
    + LAST_BACKUP_TASK_FINISH_STATE + HostPeer.stringTable[4]
    + LAST_BACKUP_TASK_TASK_RUN_ID + HostPeer.stringTable[4]
    + DESCRIPTION + HostPeer.stringTable[4]
    + REMOTE_PORT + HostPeer.stringTable[4]
    + TIMEOUT + HostPeer.stringTable[4]
    + HOST_ID_MOST + HostPeer.stringTable[4]
    + HOST_ID_LEAST+ " " + HostPeer.stringTable[50];
    
    SELECT_PK_STATEMENT = initSelectPKStatement(instance);
    
    // The where clause used here lacks the fragment with FLAGS and the literal 8 that
    // SELECT_PK_WHERE_CLAUSE carries. It can therefore return a row that the plain primary-key
    // select filters out by that flag bit.
    SELECT_PK_INCLUDE_DELETED_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
    
    // Takes one string placeholder, which doGetByDescription binds at position 1. The query ends
    // on DESCRIPTION after the trailing fragment that the list queries also put before their sort
    // column.
    SELECT_DESCRIPTION_STATEMENT =
        SELECT_STATEMENT + HostPeer.stringTable[80]
        + HostPeer.stringTable[60] +
        DESCRIPTION + HostPeer.stringTable[46] +
        VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] +
        VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST +
        HostPeer.stringTable[76] + DESCRIPTION + ""; 

    // Same shape as the description lookup, keyed on HOST_NAME. doGetByHostName binds the name at
    // position 1.
    SELECT_HOST_NAME_STATEMENT =
        SELECT_STATEMENT + HostPeer.stringTable[79]
        + HostPeer.stringTable[60] +
        HOST_NAME + HostPeer.stringTable[46] +
        VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] +
        VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST +
        HostPeer.stringTable[76] + HOST_NAME + ""; 
    
    // Carries the FLAGS-and-8 fragment. The volume-ID pair is bound at positions 1 and 2 by
    // doGetByVolume, then come the join conditions to the volume table, and the text finishes with
    // the volume name.
    SELECT_BY_VOLUME_STATEMENT = SELECT_STATEMENT + " " + HostPeer.stringTable[3] + HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4] + 8 + HostPeer.stringTable[51] +
    VOLUME_ID_MOST + HostPeer.stringTable[8] + VOLUME_ID_LEAST + HostPeer.stringTable[8] + 
    VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] + 
    VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST + HostPeer.stringTable[76] +
    VolumePeer.VOLUME_NAME + ""; 
    
    // The modulus is bound at 1 as BigInteger.toByteArray bytes and the exponent at 2.
    // obj2Statement stores the modulus with the same encoding, so equal values compare equal byte
    // for byte.
    SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT = SELECT_STATEMENT + " " + HostPeer.stringTable[3] + HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4] + 8 + HostPeer.stringTable[51] +
    MODULUS + HostPeer.stringTable[8] + PUBLIC_EXPONENT + HostPeer.stringTable[8] + 
    VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] + 
    VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST + HostPeer.stringTable[76] +
    MODULUS + ""; 
    
    // The name is bound at 1 and a host-ID pair at 2 and 3, which keeps that host's own row out of
    // the result. The description variant below has the same layout.
    SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT = SELECT_STATEMENT + " " + HostPeer.stringTable[80] + HOST_NAME + HostPeer.stringTable[44] +
    HOST_ID_MOST + HostPeer.stringTable[65] + HOST_ID_LEAST + HostPeer.stringTable[67] + 
    VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] + 
    VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST + HostPeer.stringTable[76] +
    MODULUS + ""; 
    
    SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT = SELECT_STATEMENT + " " + HostPeer.stringTable[80] + DESCRIPTION + HostPeer.stringTable[44] +
    HOST_ID_MOST + HostPeer.stringTable[65] + HOST_ID_LEAST + HostPeer.stringTable[67] + 
    VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] + 
    VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST + HostPeer.stringTable[76] +
    MODULUS + ""; 
    
    // These two list queries take no parameters. They differ only in the column placed last:
    // HOST_NAME here, DESCRIPTION in the next one.
    SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " " + HostPeer.stringTable[3] + HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4] + 8 + HostPeer.stringTable[51] + 
    VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] +
    VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST + HostPeer.stringTable[76] +
    HOST_NAME + "";
    
    SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT = SELECT_STATEMENT + " " + HostPeer.stringTable[3] + HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4] + 8 + HostPeer.stringTable[51] + 
    VolumePeer.VOLUME_ID_MOST + HostPeer.stringTable[20] + VOLUME_ID_MOST + HostPeer.stringTable[7] +
    VolumePeer.VOLUME_ID_LEAST + HostPeer.stringTable[20] + VOLUME_ID_LEAST + HostPeer.stringTable[76] +
    DESCRIPTION + "";
    
    
    // Adds the user-host permission table. The user-ID pair is bound at positions 1 and 2 by
    // doGetAllByUser. The conditions tie the permission row's host ID to this table's host ID and
    // the volume IDs to the volume table, and add the FLAGS-and-8 fragment. HOST_NAME is placed
    // last.
    StringBuffer buff = new StringBuffer( SELECT_STATEMENT );
    buff.append(HostPeer.stringTable[70]);
    buff.append(UserHostPermissionsPeer.TABLE_NAME);
    buff.append(" ");
    buff.append(HostPeer.stringTable[3]);
    buff.append(UserHostPermissionsPeer.USER_ID_MOST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(UserHostPermissionsPeer.USER_ID_LEAST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(UserHostPermissionsPeer.HOST_ID_MOST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(HOST_ID_MOST);
    buff.append(HostPeer.stringTable[7]);
    buff.append(UserHostPermissionsPeer.HOST_ID_LEAST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(HOST_ID_LEAST);
    buff.append(HostPeer.stringTable[7]);
    buff.append(VolumePeer.VOLUME_ID_MOST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(VOLUME_ID_MOST);
    buff.append(HostPeer.stringTable[7]);
    buff.append(VolumePeer.VOLUME_ID_LEAST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(VOLUME_ID_LEAST);
    buff.append(HostPeer.stringTable[7]);
    
    buff.append(HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4] + 8 + HostPeer.stringTable[47]);
    
    buff.append(HostPeer.stringTable[76]);
    buff.append(HOST_NAME);
    buff.append("");

    
    SELECT_ALL_BY_USER_STATEMENT = buff.toString();
    
    // Both placeholders sit in the FLAGS fragment, before the volume join. doGetByFlags binds
    // flags to both, while doGetByNotFlags binds flags and then 0. That is how one text serves
    // both lookups.
    StringBuffer buffStatement = new StringBuffer(SELECT_STATEMENT);
    buffStatement.append(" ");
    buffStatement.append(HostPeer.stringTable[3]);
    buffStatement.append(HostPeer.stringTable[48] + FLAGS + HostPeer.stringTable[54]);
    buffStatement.append(HostPeer.stringTable[56]);
    buffStatement.append(HostPeer.stringTable[7]);
    buffStatement.append(VolumePeer.VOLUME_ID_MOST);
    buffStatement.append(HostPeer.stringTable[20]).append(VOLUME_ID_MOST);
    buffStatement.append(HostPeer.stringTable[7]);
    buffStatement.append(VolumePeer.VOLUME_ID_LEAST).append(HostPeer.stringTable[20]).append(VOLUME_ID_LEAST);
    buffStatement.append(HostPeer.stringTable[58]);
    
    SELECT_ALL_BY_FLAGS_STATEMENT = buffStatement.toString();
    
    // HOST_NAME goes into the leading fragment, and the counting callers read column 1 of the
    // single result row. Parameters follow the order of appending: the two flag placeholders
    // first, then the volume-ID pair, which doCountHostsByVolumeAndFlags binds as flags, flags,
    // most, least.
    StringBuffer statement = new StringBuffer(HostPeer.stringTable[53]);
    statement.append(HOST_NAME);
    statement.append(HostPeer.stringTable[58]);
    statement.append(HostPeer.stringTable[52]);
    statement.append(TABLE_NAME);
    statement.append(" ");
    statement.append(HostPeer.stringTable[3]);
    statement.append(HostPeer.stringTable[48] + FLAGS + HostPeer.stringTable[54]);
    statement.append(HostPeer.stringTable[56]);
    statement.append(HostPeer.stringTable[7]);
    statement.append(VOLUME_ID_MOST);
    statement.append(HostPeer.stringTable[56]);
    statement.append(HostPeer.stringTable[7]);
    statement.append(VOLUME_ID_LEAST);
    statement.append(HostPeer.stringTable[56]);
    statement.append(HostPeer.stringTable[58]);

    SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS = statement.toString();
    
    
    // Description is bound at 1 and the host-ID pair at 2 and 3. The SET target is the bare
    // DESCRIPTION_COL while the key uses qualified names.
    StringBuffer statement2 = new StringBuffer(HostPeer.stringTable[73]);
    statement2.append(TABLE_NAME);
    statement2.append(HostPeer.stringTable[72]);
    statement2.append(DESCRIPTION_COL);
    statement2.append(HostPeer.stringTable[56]);
    statement2.append(HostPeer.stringTable[79]);
    statement2.append(HOST_ID_MOST);
    statement2.append(HostPeer.stringTable[8]);
    statement2.append(HOST_ID_LEAST);
    statement2.append(HostPeer.stringTable[63]);

    SET_DESCRIPTION_STATEMENT = statement2.toString();
    
    
    // The flag value is bound at 1 inside the fragment around FLAGS_COL, and the host-ID pair at 2
    // and 3. The set and unset statements differ only in the fragments around FLAGS_COL, and
    // doSetHostFlags picks one by its boolean.
    StringBuffer statement3 = new StringBuffer(HostPeer.stringTable[73]);
    statement3.append(TABLE_NAME);
    statement3.append(HostPeer.stringTable[72]);
    statement3.append(FLAGS_COL);
    statement3.append(HostPeer.stringTable[55] + FLAGS_COL + HostPeer.stringTable[54]);
    statement3.append(HostPeer.stringTable[79]);
    statement3.append(HOST_ID_MOST);
    statement3.append(HostPeer.stringTable[8]);
    statement3.append(HOST_ID_LEAST);
    statement3.append(HostPeer.stringTable[63]);
    
    SET_HOST_FLAGS_STATEMENT = statement3.toString();
    
    StringBuffer statement4 = new StringBuffer(HostPeer.stringTable[73]);
    statement4.append(TABLE_NAME);
    statement4.append(HostPeer.stringTable[72]);
    statement4.append(FLAGS_COL);
    statement4.append(HostPeer.stringTable[45] + FLAGS_COL + HostPeer.stringTable[74]);
    statement4.append(HostPeer.stringTable[79]);
    statement4.append(HOST_ID_MOST);
    statement4.append(HostPeer.stringTable[8]);
    statement4.append(HOST_ID_LEAST);
    statement4.append(HostPeer.stringTable[63]);
    
    UNSET_HOST_FLAGS_STATEMENT = statement4.toString();
    
    // A single placeholder holds the host type, bound by doCountHostsByType. Like the other
    // counts, it yields one row whose first column is read.
    StringBuffer typeStatement = new StringBuffer(HostPeer.stringTable[53]);
    typeStatement.append(HOST_NAME);
    typeStatement.append(HostPeer.stringTable[58]);
    typeStatement.append(HostPeer.stringTable[52]);
    typeStatement.append(TABLE_NAME);
    typeStatement.append(HostPeer.stringTable[80]);
    typeStatement.append(HOST_TYPE);
    typeStatement.append(HostPeer.stringTable[68]);
    
    SELECT_COUNT_HOSTS_BY_TYPE = typeStatement.toString();
    
    // Binds the volume-ID pair at positions 1 and 2.
    StringBuffer volumeStatement = new StringBuffer(HostPeer.stringTable[53]);
    volumeStatement.append(HOST_NAME);
    volumeStatement.append(HostPeer.stringTable[58]);
    volumeStatement.append(HostPeer.stringTable[52]);
    volumeStatement.append(TABLE_NAME);
    volumeStatement.append(HostPeer.stringTable[80]);
    volumeStatement.append(VOLUME_ID_MOST);
    volumeStatement.append(HostPeer.stringTable[8]);
    volumeStatement.append(VOLUME_ID_LEAST);
    volumeStatement.append(HostPeer.stringTable[2]);
    volumeStatement.append("");
    
    SELECT_COUNT_HOSTS_BY_VOLUME = volumeStatement.toString();
    
    // Binds the volume-ID pair at positions 1 and 2 and the host type at 3, the order in which the
    // fragments are appended.
    StringBuffer volumeTypeStatement = new StringBuffer(HostPeer.stringTable[53]);
    volumeTypeStatement.append(HOST_NAME);
    volumeTypeStatement.append(HostPeer.stringTable[58]);
    volumeTypeStatement.append(HostPeer.stringTable[52]);
    volumeTypeStatement.append(TABLE_NAME);
    volumeTypeStatement.append(HostPeer.stringTable[80]);
    volumeTypeStatement.append(VOLUME_ID_MOST);
    volumeTypeStatement.append(HostPeer.stringTable[8]);
    volumeTypeStatement.append(VOLUME_ID_LEAST);
    volumeTypeStatement.append(HostPeer.stringTable[2]);
    volumeTypeStatement.append(HostPeer.stringTable[7]);
    volumeTypeStatement.append(HOST_TYPE);
    volumeTypeStatement.append(HostPeer.stringTable[2]);
    volumeTypeStatement.append("");
    
    SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE = volumeTypeStatement.toString();
    
    // Selects DISK_USAGE_COL and QUOTA_COL by their bare names, which is how doLoadUsageAndQuota
    // reads them back. The host-ID pair is bound at 1 and 2.
    StringBuffer buffy = new StringBuffer(HostPeer.stringTable[49]);
    buffy.append(DISK_USAGE_COL);
    buffy.append(HostPeer.stringTable[4]);
    buffy.append(QUOTA_COL);
    buffy.append(HostPeer.stringTable[62]);
    buffy.append(TABLE_NAME);
    buffy.append(HostPeer.stringTable[80]);
    buffy.append(HOST_ID_MOST);
    buffy.append(HostPeer.stringTable[8]);
    buffy.append(HOST_ID_LEAST);
    buffy.append(HostPeer.stringTable[63]);
    
    LOAD_USAGE_AND_QUOTA_STATEMENT = buffy.toString();
    
    
    // DISK_USAGE_COL is named on both sides of the SET, so the new usage is computed from the
    // stored value inside the database rather than from a Host in memory. changeValue is bound at
    // 1 and the host-ID pair at 2 and 3.
    StringBuffer buffyBuff = new StringBuffer(HostPeer.stringTable[73]);
    buffyBuff.append(TABLE_NAME);
    buffyBuff.append(HostPeer.stringTable[72]);
    buffyBuff.append(DISK_USAGE_COL);
    buffyBuff.append(HostPeer.stringTable[20]);
    buffyBuff.append(DISK_USAGE_COL);
    buffyBuff.append(HostPeer.stringTable[77]);
    buffyBuff.append(HostPeer.stringTable[79]);
    buffyBuff.append(HOST_ID_MOST);
    buffyBuff.append(HostPeer.stringTable[8]);
    buffyBuff.append(HOST_ID_LEAST);
    buffyBuff.append(HostPeer.stringTable[63]);
    
    CHANGE_USAGE_STATEMENT = buffyBuff.toString();
    

    // Modulus is bound at 1 and exponent at 2. The FLAGS_COL change with the literal 4 is written
    // into the text and takes no parameter, so every key update also applies it. The host-ID pair
    // is bound at 3 and 4.
    StringBuffer setPublicKeyBuff = new StringBuffer(HostPeer.stringTable[73]);
    setPublicKeyBuff.append(TABLE_NAME);
    setPublicKeyBuff.append(HostPeer.stringTable[72]);
    setPublicKeyBuff.append(MODULUS_COL);
    setPublicKeyBuff.append(HostPeer.stringTable[83]);
    setPublicKeyBuff.append(PUBLIC_EXPONENT_COL);
    setPublicKeyBuff.append(HostPeer.stringTable[83]);
    setPublicKeyBuff.append(FLAGS_COL);
    setPublicKeyBuff.append(HostPeer.stringTable[55] + FLAGS_COL + HostPeer.stringTable[4] + 4 + HostPeer.stringTable[85]);
    setPublicKeyBuff.append(HostPeer.stringTable[79]);
    setPublicKeyBuff.append(HOST_ID_MOST);
    setPublicKeyBuff.append(HostPeer.stringTable[8]);
    setPublicKeyBuff.append(HOST_ID_LEAST);
    setPublicKeyBuff.append(HostPeer.stringTable[63]);
    
    SET_PUBLIC_KEY_STATEMENT = setPublicKeyBuff.toString();
    
    // The set table's host-ID columns appear twice in the text and this table's once.
    // doSyncDiskUsageWithSets therefore binds the same host-ID pair three times, at 1-2, 3-4 and
    // 5-6.
    StringBuffer sh = new StringBuffer(HostPeer.stringTable[73]);
    sh.append(TABLE_NAME);
    sh.append(HostPeer.stringTable[72]);
    sh.append(DISK_USAGE_COL);
    sh.append(HostPeer.stringTable[20]);
    sh.append(HostPeer.stringTable[78]);
    sh.append(SetPeer.DISK_USAGE_COL);
    sh.append(HostPeer.stringTable[71]);
    sh.append(SetPeer.TABLE_NAME);
    sh.append(HostPeer.stringTable[79]);
    sh.append(SetPeer.HOST_ID_MOST);
    sh.append(HostPeer.stringTable[8]);
    sh.append(SetPeer.HOST_ID_LEAST);
    sh.append(HostPeer.stringTable[63]);
    
    sh.append("");
    
    sh.append(HostPeer.stringTable[79]);
    sh.append(HOST_ID_MOST);
    sh.append(HostPeer.stringTable[8]);
    sh.append(HOST_ID_LEAST);
    sh.append(HostPeer.stringTable[8]);
    sh.append(HostPeer.stringTable[78]);
    sh.append(SetPeer.DISK_USAGE_COL);
    sh.append(HostPeer.stringTable[71]);
    sh.append(SetPeer.TABLE_NAME);
    sh.append(HostPeer.stringTable[79]);
    sh.append(SetPeer.HOST_ID_MOST);
    sh.append(HostPeer.stringTable[8]);
    sh.append(SetPeer.HOST_ID_LEAST);
    sh.append(HostPeer.stringTable[63]);
    sh.append(HostPeer.stringTable[84]);
    
    SYNC_DISK_USAGE_WITH_SETS_STATEMENT = sh.toString();
    
    // The finish time is bound at 1, the state at 2, the run ID at 3 and the host-ID pair at 4 and
    // 5, matching doUpdateLastBackupTaskFields.
    UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT = HostPeer.stringTable[73] + TABLE_NAME + HostPeer.stringTable[72] +
    LAST_BACKUP_TASK_FINISH_TIME_COL +
    HostPeer.stringTable[83] +
    LAST_BACKUP_TASK_FINISH_STATE_COL +
    HostPeer.stringTable[81] + 
    LAST_BACKUP_TASK_TASK_RUN_ID_COL + HostPeer.stringTable[56] +
    HostPeer.stringTable[69] +
    HOST_ID_MOST + HostPeer.stringTable[8] + HOST_ID_LEAST + HostPeer.stringTable[2];
    
    // Has no placeholders. It copies HOST_NAME_COL into DESCRIPTION_COL on every row matched by
    // the condition on DESCRIPTION_COL.
    SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT = HostPeer.stringTable[73] + TABLE_NAME + HostPeer.stringTable[72] +
    DESCRIPTION_COL + HostPeer.stringTable[20] + HOST_NAME_COL +
    HostPeer.stringTable[69] +
    DESCRIPTION_COL + HostPeer.stringTable[57];
    
    // Has no placeholders. It changes FLAGS_COL with the literal 32 and sets HOST_TYPE_COL to the
    // literal 0 on rows selected by HOST_TYPE.
    StringBuffer bb = new StringBuffer(HostPeer.stringTable[73]);
    bb.append(TABLE_NAME);
    bb.append(HostPeer.stringTable[72]);
    bb.append(FLAGS_COL);
    bb.append(HostPeer.stringTable[55] + FLAGS_COL + HostPeer.stringTable[4] + 32 + HostPeer.stringTable[85]);
    bb.append(HostPeer.stringTable[4]);
    bb.append(HOST_TYPE_COL);
    bb.append(HostPeer.stringTable[20]);
    bb.append(0);
    bb.append(HostPeer.stringTable[79]);
    bb.append(HOST_TYPE);
    bb.append(HostPeer.stringTable[66]);
    
    CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT = bb.toString();
    
    StringBuffer zemp = new StringBuffer(HostPeer.stringTable[73]);
    zemp.append(TABLE_NAME);
    zemp.append(HostPeer.stringTable[72]);
    zemp.append(FLAGS_COL);
    zemp.append(HostPeer.stringTable[45] + FLAGS_COL + HostPeer.stringTable[61] + 8 + HostPeer.stringTable[82]);
    
    UNSET_ALL_DELETED_FLAGS_STATMENT = zemp.toString();
    
    // Returns host-ID columns only. The filter query finds matching keys cheaply, and full rows
    // with their volume are then loaded one key at a time.
    StringBuffer j = new StringBuffer(HostPeer.stringTable[49]);
    j.append(HOST_ID_MOST).append("").append(HOST_ID_LEAST);
    j.append(HostPeer.stringTable[62]).append(TABLE_NAME);
    
    OPTIMIZED_FILTER_SELECT_STATEMENT = j.toString();
            
    // Used when the filter orders by column 4. It adds the volume name and volume table, and
    // doGetByHostsFilter later appends the join condition between this table and the volume table.
    StringBuffer buff2 = new StringBuffer(HostPeer.stringTable[49]);
    buff2.append(HOST_ID_MOST).append("").append(HOST_ID_LEAST);
    buff2.append("").append(VolumePeer.VOLUME_NAME);
    buff2.append(HostPeer.stringTable[62]).append(TABLE_NAME).append("")
      .append(VolumePeer.TABLE_NAME);
    
    OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT = buff2.toString();
  }

  /**
   * Combines the FLAGS-and-8 fragment, the host-ID placeholder pair and the volume join. The key
   * pair is the only pair of placeholders, which is the layout doGetByPKPS binds at positions 1
   * and 2.
   */
  protected static String initSelectPKWhereClause() {
    StringBuffer buff = new StringBuffer(HostPeer.stringTable[3]);
    buff
        .append(HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4]
            + 8 + HostPeer.stringTable[5]);
    buff.append(HostPeer.stringTable[7]);
    buff.append(HOST_ID_MOST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(HOST_ID_LEAST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(VolumePeer.VOLUME_ID_MOST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(VOLUME_ID_MOST);
    buff.append(HostPeer.stringTable[7]);
    buff.append(VolumePeer.VOLUME_ID_LEAST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(VOLUME_ID_LEAST);
    buff.append("");

    return buff.toString();
  }

  /**
   * Puts the host-ID pair first and the FLAGS-and-8 fragment after it. getWHERE_CLAUSE hands this
   * text to base-class code.
   */
  protected static String initWhereClause() {
    StringBuffer buff = new StringBuffer(HostPeer.stringTable[3]);
    buff.append(HOST_ID_MOST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(HOST_ID_LEAST);
    buff.append(HostPeer.stringTable[2]);
    buff.append(HostPeer.stringTable[7]);
    buff
        .append(HostPeer.stringTable[6] + FLAGS + HostPeer.stringTable[4]
            + 8 + HostPeer.stringTable[5]);
    buff.append("");

    return buff.toString();
  }

  /**
   * Has the host-ID pair only and no FLAGS fragment, so DELETE_STATEMENT removes the row whatever
   * its flag bits are.
   */
  protected static String initDeletePKWhereClause() {
    StringBuffer buff = new StringBuffer(HostPeer.stringTable[3]);
    buff.append(HOST_ID_MOST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(HOST_ID_LEAST);
    buff.append(HostPeer.stringTable[2]);
    buff.append("");
    return buff.toString();
  }

  /**
   * Has the host-ID pair and the volume join but no FLAGS fragment. It backs the include-deleted
   * lookups.
   */
  protected static String initSelectPKIncludeDeletedWhereClause() {
    StringBuffer buff = new StringBuffer(HostPeer.stringTable[3]);
    buff.append(HOST_ID_MOST);
    buff.append(HostPeer.stringTable[8]);
    buff.append(HOST_ID_LEAST);
    buff.append(HostPeer.stringTable[8]);

    buff.append(VolumePeer.VOLUME_ID_MOST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(VOLUME_ID_MOST);
    buff.append(HostPeer.stringTable[7]);
    buff.append(VolumePeer.VOLUME_ID_LEAST);
    buff.append(HostPeer.stringTable[20]);
    buff.append(VOLUME_ID_LEAST);

    buff.append("");
    return buff.toString();
  }

  /**
   * Gives base-class code a blank Host with a fresh UUID. When rs2Obj fills it, the hostID is
   * replaced by the one read from the row.
   */
  @Override
  protected BaseObject newObject() {
    return new Host(new UUID());
  }

  @Override
  protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
    BaseHost baseHost = (BaseHost) obj;

    ps.setLong(1, baseHost.getVolume().getVolumeID().getMostSignificantBits());
    ps.setLong(2, baseHost.getVolume().getVolumeID().getLeastSignificantBits());

    ps.setString(3, baseHost.getHostName());
    ps.setLong(4, baseHost.getLastSetID());
    ps.setInt(5, baseHost.getHostType());
    ps.setLong(6, baseHost.getQuota().getQuota());
    ps.setLong(7, baseHost.getDiskUsage());
    // toByteArray yields the minimal two's-complement bytes. rs2Obj rebuilds the value with new
    // BigInteger(byte[]), so the value survives the round trip.
    ps.setBytes(8, baseHost.getModulus().toByteArray());
    ps.setLong(9, baseHost.getPublicExponent());
    ps.setInt(10, baseHost.getFlags());

    // A missing finish time is stored as SQL NULL rather than dereferenced.
    if (baseHost.getLastBackupTaskFinishTime() != null)
      ps.setTimestamp(11, new Timestamp(baseHost.getLastBackupTaskFinishTime().getTime()));
    else
      ps.setNull(11, Types.TIMESTAMP);

    ps.setInt(12, baseHost.getLastBackupTaskFinishState());

    // The value -1 means no run ID and is stored as SQL NULL; rs2Obj maps NULL back to -1. Any
    // other value is stored as is, so 0 stays 0.
    if (baseHost.getLastBackupTaskTaskRunID() != -1)
      ps.setLong(13, baseHost.getLastBackupTaskTaskRunID());
    else
      ps.setNull(13, Types.BIGINT);

    ps.setString(14, baseHost.getDescription());
    ps.setInt(15, baseHost.getRemotePort());
    ps.setInt(16, baseHost.getTimeout());

    ps.setLong(17, baseHost.getHostID().getMostSignificantBits());
    ps.setLong(18, baseHost.getHostID().getLeastSignificantBits());
  }

  @Override
  protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
    BaseHost baseHost = (BaseHost) obj;
    // Volume(null) is a shell filled by the volume peer from the same row. The Quota is filled
    // from QUOTA_COL before it is attached.
    Volume volume = new Volume(null);
    Quota quota = new Quota();

    baseHost.hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs.getLong(HOST_ID_LEAST_COL));
    baseHost.setVolume(volume);
    baseHost.setHostName(rs.getString(HOST_NAME_COL));
    baseHost.setLastSetID(rs.getLong(LAST_SET_ID_COL));
    baseHost.setHostType(rs.getInt(HOST_TYPE_COL));
    baseHost.setDiskUsage(rs.getLong(DISK_USAGE_COL));
    // new BigInteger(byte[]) rejects an empty array, so the modulus column must hold at least one
    // byte for the row to load.
    baseHost.setModulus(new BigInteger(rs.getBytes(MODULUS_COL)));
    baseHost.setPublicExponent(rs.getLong(PUBLIC_EXPONENT_COL));
    baseHost.setFlags(rs.getInt(FLAGS_COL));

    quota.setQuota(rs.getLong(QUOTA_COL));
    baseHost.setQuota(quota);

    baseHost.setLastBackupTaskFinishTime(rs
        .getTimestamp(LAST_BACKUP_TASK_FINISH_TIME_COL));
    // getInt returns 0 for SQL NULL, so wasNull must be checked right after that getter to tell
    // NULL apart from a stored 0; NULL becomes -1. The run ID just below is handled the same way.
    baseHost.setLastBackupTaskFinishState(rs
        .getInt(LAST_BACKUP_TASK_FINISH_STATE_COL));
    if (rs.wasNull()) {
      baseHost.setLastBackupTaskFinishState(-1);
    }
    baseHost.setLastBackupTaskTaskRunID(rs
        .getLong(LAST_BACKUP_TASK_TASK_RUN_ID_COL));
    if (rs.wasNull()) {
      baseHost.setLastBackupTaskTaskRunID(-1);
    }
    baseHost.setDescription(rs.getString(DESCRIPTION_COL));
    baseHost.setRemotePort(rs.getInt(REMOTE_PORT_COL));
    baseHost.setTimeout(rs.getInt(TIMEOUT_COL));

    // This only works because SELECT_STATEMENT also names the volume table, so the volume columns
    // are present in the same row.
    volume.getPeer().rs2Obj(volume, rs);
    baseHost.setVolume(volume);

    // Marks the object as in step with its stored row only after every field, including the
    // volume, has been filled. An exception above leaves it unmarked.
    markObjectSaved(obj);
  }
  
  @Override
  protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException
  {
    // Binds the host-ID pair at 1 and 2, the same layout as DELETE_PK_WHERE_CLAUSE and the
    // primary-key selects.
    BaseHost baseHost = (BaseHost) obj;
    ps.setLong(1, baseHost.getHostID().getMostSignificantBits());
    ps.setLong(2, baseHost.getHostID().getLeastSignificantBits());
  }

  @Override
  protected String[] getCOLUMNS() {
    // These getters let inherited code use the statics set up here.
    return HostPeer.COLUMNS;
  }

  @Override
  protected String getDATABASE_NAME() {
    return DATABASE_NAME;
  }

  @Override
  protected String getDELETE_STATEMENT() {
    return HostPeer.DELETE_STATEMENT;
  }

  @Override
  protected String getINSERT_STATEMENT() {
    return HostPeer.INSERT_STATEMENT;
  }

  @Override
  protected int getNumColumns() {
    return HostPeer.numColumns;
  }

  @Override
  protected String getPRIMARYKEY() {
    return PRIMARYKEY;
  }

  @Override
  protected String getSELECT_PK_STATEMENT() {
    return HostPeer.SELECT_PK_STATEMENT;
  }

  @Override
  protected String getSELECT_STATEMENT() {
    return HostPeer.SELECT_STATEMENT;
  }

  @Override
  protected String getTABLE_NAME() {
    return HostPeer.TABLE_NAME;
  }

  @Override
  protected String getUPDATE_STATEMENT() {
    return HostPeer.UPDATE_STATEMENT;
  }

  @Override
  protected String getWHERE_CLAUSE() {
    return HostPeer.WHERE_CLAUSE;
  }

  @Override
  protected String getSELECT_PK_WHERE_CLAUSE() {
    return HostPeer.SELECT_PK_WHERE_CLAUSE;
  }

  /**
   * Binds via obj2Statement and executes. markObjectSaved runs only when no SQLException occurred,
   * because the throw leaves the method first.
   */
  @Override
  protected void _doInsertPS(BaseObject baseObj, PreparedStatement ps) throws OMException {
    BaseHost baseHost = (BaseHost) baseObj;
    try {
      obj2Statement(baseHost, ps);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[14], e);
    }
    markObjectSaved(baseObj);
  }

  /**
   * Borrows an embedded connection for one lookup and closes it in finally even when the lookup
   * throws. OMNotFoundException passes through unwrapped.
   */
  public static Host doGetByPK(UUID pk) throws OMException, OMNotFoundException {
    Connection conn = null;
    Host host = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      host = doGetByPK(pk, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }

    return host;
  }

  /**
   * Excludes rows caught by the FLAGS-and-8 condition. The statement is closed in finally whether
   * or not a row was found.
   */
  public static Host doGetByPK(UUID pk, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Host fileSystem = null;

    try {
      ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_PK_STATEMENT);
      fileSystem = doGetByPKPS(pk, ps);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[24], e);
    } finally {
      closePreparedStmt(ps);
    }

    return fileSystem;
  }

  /**
   * Unlike the other wrappers, this one checks for a null connection and reports it as an
   * OMException.
   */
  public static Host doGetByPKIncludeDeleted(UUID pk) throws OMException, OMNotFoundException {
    Connection conn = null;
    Host host = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      if (conn == null) {
        throw new OMException(HostPeer.stringTable[23]);
      }

        host = doGetByPKIncludeDeleted(pk, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }

    return host;
  }

  /**
   * Uses the select without the flag condition, so it finds rows that doGetByPK excludes.
   */
  public static Host doGetByPKIncludeDeleted(UUID pk, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Host fileSystem = null;

    try {
      ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_PK_INCLUDE_DELETED_STATEMENT);
      fileSystem = doGetByPKPS(pk, ps);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[24], e);
    } finally {
      closePreparedStmt(ps);
    }

    return fileSystem;
  }	

  /**
   * The connection is closed in finally. Lookup errors pass through from the connection overload.
   */
  public static Host doGetByDescription(String description) throws OMException, OMNotFoundException {
    Connection conn = null;
    Host host = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      host = doGetByDescription(description, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }
    return host;
  }
  
  public static Host doGetByDescription(String description, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    // The Host starts with a null ID and is filled by _doSelect from the matching row.
    Host ret = new Host(null);
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_DESCRIPTION_STATEMENT);
        ps.setString(1, description);
        
        _doSelect(ret, ps);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[43], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return ret;
  }
  
  public static Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
    Connection conn = null;
    Host host = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      host = doGetByHostName(hostName, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }
    return host;
  }
  
  /**
   * Binds the host name at position 1 and fills a Host that starts with a null ID. The statement
   * is closed in finally.
   */
  public static Host doGetByHostName(String hostName, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Host ret = new Host(null);
    
    try {
            ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_HOST_NAME_STATEMENT);
        ps.setString(1, hostName);
        
        _doSelect(ret, ps);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[21], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return ret;
  }
  
  /**
   * The volume must be non-null, since only its ID is used.
   */
  public static Records doGetByVolume(Volume volume, int offset, int limit) throws OMException, OMNotFoundException
  {
  	return doGetByVolume(volume.getVolumeID(), offset, limit);
  }
  
  /**
   * Returning from inside try still runs finally, so the connection is closed after the records
   * are built.
   */
  public static Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException, OMNotFoundException
  {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetByVolume(volumeID, conn, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }   
  }
  
  /**
   * The host must be non-null; only its ID is passed on.
   */
  public static Host doGetByDescriptionExcludeHost(String description, Host host) throws OMException, OMNotFoundException
  {
  	return doGetByDescriptionExcludeHost(description, host.getHostID());
  }
  
  public static Host doGetByDescriptionExcludeHost(String description, UUID hostID) throws OMException, OMNotFoundException
  {
  	Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetByDescriptionExcludeHost(description, hostID, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[37], e);
    } finally {
      closeConnection(conn);
    }
  }
  
  /**
   * The description is bound at 1 and the host-ID pair to skip at 2 and 3. A match on any other
   * host fills the returned Host.
   */
  public static Host doGetByDescriptionExcludeHost(String description, UUID hostID, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Host ret = new Host(null);
    
    try {
        ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT);
        ps.setString(1, description);
        ps.setLong(2, hostID.getMostSignificantBits());
        ps.setLong(3, hostID.getLeastSignificantBits());
        
        _doSelect(ret, ps);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[11], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return ret;
  } 
  
  public static Host doGetByHostNameExcludeHost(String hostName, Host host) throws OMException, OMNotFoundException
  {
    return doGetByHostNameExcludeHost(hostName, host.getHostID());
  }
  
  public static Host doGetByHostNameExcludeHost(String hostName, UUID hostID) throws OMException, OMNotFoundException
  {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetByHostNameExcludeHost(hostName, hostID, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[37], e);
    } finally {
      closeConnection(conn);
    }
  }
  
  /**
   * The host-name variant of the exclude-host lookup, with the same positions: name at 1, host-ID
   * pair at 2 and 3.
   */
  public static Host doGetByHostNameExcludeHost(String hostName, UUID hostID, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Host ret = new Host(null);
    
    try {
        ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT);
        ps.setString(1, hostName);
        ps.setLong(2, hostID.getMostSignificantBits());
        ps.setLong(3, hostID.getLeastSignificantBits());
        
        _doSelect(ret, ps);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[11], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return ret;
  } 
  
  /**
   * A new HostPeer is passed so _doMultipleSelect can use this peer's hooks for each row. offset
   * and limit are forwarded as given.
   */
  public static Records doGetByVolume(UUID volumeID, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_BY_VOLUME_STATEMENT);           
        ps.setLong(1, volumeID.getMostSignificantBits());
        ps.setLong(2, volumeID.getLeastSignificantBits());
        
        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[91], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return records;
  }
  
  public static Records doGetByModulusAndPublicExponent(BigInteger modulus, long publicExponent, int offset, int limit) throws OMException, OMNotFoundException {
    Connection conn = null;
    Records records = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      records = doGetByModulusAndPublicExponent(modulus, publicExponent, conn, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }

    return records;
  }
  
  /**
   * The modulus must be non-null, since it is converted to bytes before binding.
   */
  public static Records doGetByModulusAndPublicExponent(BigInteger modulus, long publicExponent, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT);           
        ps.setBytes(1, modulus.toByteArray());
        ps.setLong(2, publicExponent);
        
        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[34], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return records;
  }
  
  public static Records doGetAllOrderByDescription(int offset, int limit) throws OMException, OMNotFoundException
  {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetAllOrderByDescription(conn, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }   
  }
  
  /**
   * Binds nothing, since the statement has no placeholders. The order comes from DESCRIPTION being
   * the last column in the text.
   */
  public static Records doGetAllOrderByDescription(Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT);           
        
        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[87], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return records;
  }
  public static Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException
  {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetAllOrderByHostName(conn, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }   
  }
  
  /**
   * Binds nothing; the order comes from HOST_NAME being the last column in the text.
   */
  public static Records doGetAllOrderByHostName(Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);           
        
        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[36], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return records;
  }
  
  public static Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException
  {
    return doGetAllByUser(user.getUserID(), offset, limit);
  }
  
  public static Records doGetAllByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException
  {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetAllByUser(userID, conn, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }   
  }
  
  /**
   * Only the user's ID pair is bound. The permission-table join in the text restricts the result
   * to that user's hosts.
   */
  public static Records doGetAllByUser(UUID userID, Connection conn, int offset, int limit) throws OMException, OMNotFoundException 
  {
    PreparedStatement ps = null;
    Records records = null;
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_ALL_BY_USER_STATEMENT);           
        ps.setLong(1, userID.getMostSignificantBits());
        ps.setLong(2, userID.getLeastSignificantBits());
        
        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[16], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return records;
  }
  
  public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      return doGetByFlags(flags, conn, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      closeConnection(conn);
    }
  }
  
  /**
   * When debug is on, it logs the statement text and the placeholder count from
   * getParameterMetaData. Flags is then bound to both placeholders.
   */
  public static Records doGetByFlags(int flags, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
    
    try {
	    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_ALL_BY_FLAGS_STATEMENT);
        
        if (logger.isDebugEnabled()) {
	    	    logger.debug(HostPeer.stringTable[89] + HostPeer.SELECT_ALL_BY_FLAGS_STATEMENT);
	    	    logger.debug(HostPeer.stringTable[90] + ps.getParameterMetaData().getParameterCount());
        }
        
        ps.setInt(1, flags);
        ps.setInt(2, flags);
        
        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[88], e);
    } finally {
      closePreparedStmt(ps);
    }
    
    return records;
  }

  public static Records doGetByNotFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException {
	    Connection conn = null;

	    try {
	      conn = DataEngine.getEmbeddedConnection();
	      
	      return doGetByNotFlags(flags, conn, offset, limit);
	    } catch (SQLException e) {
	      throw new OMException(HostPeer.stringTable[0], e);
	    } finally {
	      closeConnection(conn);
	    }
	  }
	  
  /**
   * Reuses SELECT_ALL_BY_FLAGS_STATEMENT but binds flags at 1 and 0 at 2, where doGetByFlags binds
   * flags to both. This second value is the only difference between the two lookups.
   */
  public static Records doGetByNotFlags(int flags, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
	    
	    try {
		    	ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_ALL_BY_FLAGS_STATEMENT);
	        if (logger.isDebugEnabled()) {
		    	    logger.debug(HostPeer.stringTable[89] + HostPeer.SELECT_ALL_BY_FLAGS_STATEMENT);
		    	    logger.debug(HostPeer.stringTable[90] + ps.getParameterMetaData().getParameterCount());
	        }	        
	        ps.setInt(1, flags);
	        ps.setInt(2, 0);	        
	        records = _doMultipleSelect(new HostPeer(), ps, offset, limit);
	    } catch (SQLException e) {
	      throw new OMException(HostPeer.stringTable[88], e);
	    } finally {
	      closePreparedStmt(ps);
	    }	    
	    return records;
  }
  
  public static Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException {
    // Flag value 4 with offset 0 and limit 999999, so at most 999999 hosts are returned.
    return HostPeer.doGetByNotFlags(4, 0, 999999);
  }
  
  public static void doSetHostIsDeleted(UUID hostID, boolean val) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      doSetHostIsDeleted(hostID, val, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[0], e);
    } finally {
      // Commits on release, so the flag change is durable once this returns. If an exception was
      // thrown, it is still the release helper that handles the connection.
      commitAndCloseConnection(conn);
    }   
  }
  
  public static void doSetHostIsDeleted(UUID hostID, boolean val, Connection conn) throws OMException, OMNotFoundException {
    // Delegates with the flag bit 8, setting or clearing it according to val.
    doSetHostFlags(hostID, 8, val, conn);
  }
  
  public static void doSetHostFlags(UUID hostID, int flags, boolean val) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      doSetHostFlags(hostID, flags, val, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[27], e);
    } finally {
      commitAndCloseConnection(conn);
    }   
  }
  
  /**
   * For example, val true with flags 8 runs SET_HOST_FLAGS_STATEMENT, and val false runs
   * UNSET_HOST_FLAGS_STATEMENT. An update count below 1 means no row had that host ID, which
   * raises the not-found exception.
   */
  public static void doSetHostFlags(UUID hostID, int flags, boolean val, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    
    try {
    		if (val) {
    			ps = Peer.prepareStatement(conn, HostPeer.SET_HOST_FLAGS_STATEMENT);
    		}
    		else {
    			ps = Peer.prepareStatement(conn, HostPeer.UNSET_HOST_FLAGS_STATEMENT);
    		}
    		
        ps.setInt(1, flags);
        ps.setLong(2, hostID.getMostSignificantBits());
        ps.setLong(3, hostID.getLeastSignificantBits());
        
        if (ps.executeUpdate() < 1) {
          throw Peer.getOMNFE();
        }
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[26], e);
    } finally {
      closePreparedStmt(ps);
    }
  }
  
  public static void doSetNullDescriptionToHostName() throws OMException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      
      doSetNullDescriptionToHostName(conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[18], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }
  
  /**
   * Runs the statement without checking the count, so zero matching rows is not an error.
   */
  public static void doSetNullDescriptionToHostName(Connection conn) throws OMException {
    PreparedStatement ps = null;
    
    try {
    		ps = Peer.prepareStatement(conn, HostPeer.SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT);
        
        ps.executeUpdate();
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[28], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  public static void doSetDescription(UUID hostID, String description) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      doSetDescription(hostID, description, conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[18], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Description is bound at 1 and the host-ID pair at 2 and 3. An update count below 1 raises
   * not-found.
   */
  public static void doSetDescription(UUID hostID, String description, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;

    try {
      ps = Peer.prepareStatement(conn, HostPeer.SET_DESCRIPTION_STATEMENT);
      ps.setString(1, description);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());

      if (ps.executeUpdate() < 1) {
        throw Peer.getOMNFE();
      }
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[10], e);
    } finally {
      closePreparedStmt(ps);
    }
  }

  /**
   * Although this only reads, it releases through commitAndCloseConnection like the write
   * wrappers.
   */
  public static Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      
      doLoadUsageAndQuota(host, conn);
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[1], sqle);
    }
    finally
    {
      commitAndCloseConnection(conn);
    }
    
    return host;
  }
  
  /**
   * Updates the given host in place and returns the same object. No row for the ID raises
   * not-found before any field changes.
   */
  public static Host doLoadUsageAndQuota(Host host, Connection conn) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    
    try 
    {
      ps = Peer.prepareStatement(conn, HostPeer.LOAD_USAGE_AND_QUOTA_STATEMENT);
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      
      rs = ps.executeQuery();
      
      if (!rs.next())
        throw Peer.getOMNFE();
      
      host.setDiskUsage(rs.getLong(DISK_USAGE_COL));
      
      long quotaValue = rs.getLong(QUOTA_COL);
      
      // A new Quota is built from the stored value, replacing the host's existing Quota object.
      Quota q = new Quota(quotaValue);
      host.setQuota(q);    
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[42], sqle);
    }
    finally
    {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return host;
  }
  
  public static void doChangeUsage(Host host, long changeValue) throws OMException, OMNotFoundException
  {
    Connection conn = null;
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doChangeUsage(host, changeValue, conn);
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[40], sqle);
    }
    finally
    {
      commitAndCloseConnection(conn);
    }
  }
  
  /**
   * The in-memory host's disk usage is not changed; only the stored value moves by changeValue.
   * Call doLoadUsageAndQuota afterwards to see the result.
   */
  public static void doChangeUsage(Host host, long changeValue, Connection conn) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    
    try
    {
      ps = Peer.prepareStatement(conn, HostPeer.CHANGE_USAGE_STATEMENT);
      ps.setLong(1, changeValue);
      ps.setLong(2, host.getHostID().getMostSignificantBits());
      ps.setLong(3, host.getHostID().getLeastSignificantBits());
      
      if (ps.executeUpdate() < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[41], sqle);
    }
    finally
    {
      closePreparedStmt(ps);
    }
  }
 
  public static void doUpdatePublicKey(Host host) throws OMException, OMNotFoundException
  {
    Connection conn = null;
    
    try
    {
      conn = DataEngine.getEmbeddedConnection();
      doUpdatePublicKey(host, conn);
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[29], sqle);
    }
    finally
    {
      commitAndCloseConnection(conn);
    }    
  }
  
  /**
   * The modulus is bound as toByteArray bytes, then the exponent, then the host-ID pair. The flag
   * change with literal 4 in the text needs no parameter.
   */
  public static void doUpdatePublicKey(Host host, Connection conn) throws OMException, OMNotFoundException
  {
    PreparedStatement ps = null;
    
    try
    {
      ps = Peer.prepareStatement(conn, HostPeer.SET_PUBLIC_KEY_STATEMENT);
      ps.setBytes(1, host.getModulus().toByteArray());
      ps.setLong(2, host.getPublicExponent());
      ps.setLong(3, host.getHostID().getMostSignificantBits());
      ps.setLong(4, host.getHostID().getLeastSignificantBits());
      
      if (ps.executeUpdate() < 1)
        throw Peer.getOMNFE();
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[9], sqle);
    }
    finally
    {
      closePreparedStmt(ps);
    }
  }
  
  public static void doSyncDiskUsageWithSets(Host host) throws OMException
  {
    Connection conn = null;

    try
    {
      conn = DataEngine.getEmbeddedConnection();      
      doSyncDiskUsageWithSets(host, conn);
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[13], sqle);
    }
    finally
    {
      commitAndCloseConnection(conn);
    }
  }
  
  /**
   * The same host-ID pair fills all three pairs of placeholders. The update count is not checked,
   * so a host with no row raises nothing here, unlike the other single-host updates.
   */
  protected static void doSyncDiskUsageWithSets(Host host, Connection conn) throws OMException
  {
    PreparedStatement ps = null;
    
    try
    {
      ps = Peer.prepareStatement(conn, HostPeer.SYNC_DISK_USAGE_WITH_SETS_STATEMENT);
    
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      ps.setLong(3, host.getHostID().getMostSignificantBits());
      ps.setLong(4, host.getHostID().getLeastSignificantBits());
      ps.setLong(5, host.getHostID().getMostSignificantBits());
      ps.setLong(6, host.getHostID().getLeastSignificantBits());
      
      ps.executeUpdate();
    }
    catch (SQLException sqle)
    {
      throw new OMException(HostPeer.stringTable[96], sqle);
    }
    finally
    {
      closePreparedStmt(ps);
    }
  }
  
  public static int doCountHostsByVolume(Volume volume) throws OMException {
    Connection conn = null;
    int count = 0;
    
    try {
      conn = DataEngine.getEmbeddedConnection();
      count = doCountHostsByVolume(volume, conn);
    } catch (SQLException sqe) {
      throw new OMException(HostPeer.stringTable[0], sqe);
    } finally {
      closeConnection(conn);
    }
    return count;
  }
  
  /**
   * If the count query returns no row, count stays 0. The result set and statement are closed in
   * finally.
   */
  public static int doCountHostsByVolume(Volume volume, Connection conn) throws OMException {
     PreparedStatement ps = null;
     ResultSet rs = null;
     int count = 0;
     
     try {
    	 ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME);
       ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
       ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
       
       rs = ps.executeQuery();
       
       if (rs.next()) {
         count = rs.getInt(1);
       }
       
     } catch (SQLException sqe) {
       throw new OMException(HostPeer.stringTable[25], sqe);
     } finally {
       closeResultSet(rs);
       closePreparedStmt(ps);
     }
     
     return count;
  }
  
  public static int doCountHostsByVolumeAndType(Volume volume, int hostType) throws OMException {
    Connection conn = null;
    int count = 0;
    
    try {
      conn = DataEngine.getEmbeddedConnection();
      count = doCountHostsByVolumeAndType(volume, hostType, conn);
    } catch (SQLException sqe) {
      throw new OMException(HostPeer.stringTable[0], sqe);
    } finally {
      closeConnection(conn);
    }
    return count;
  }
  
  /**
   * The volume-ID pair is bound at 1 and 2 and the type at 3. With no result row, 0 is returned.
   */
  public static int doCountHostsByVolumeAndType(Volume volume, int hostType, Connection conn) throws OMException {
     PreparedStatement ps = null;
     ResultSet rs = null;
     int count = 0;
     
     try {
    	 ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE);
       ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
       ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
       ps.setInt(3, hostType);
       
       rs = ps.executeQuery();
       
       if (rs.next()) {
         count = rs.getInt(1);
       }
       
     } catch (SQLException sqe) {
       throw new OMException(HostPeer.stringTable[30], sqe);
     } finally {
       closeResultSet(rs);
       closePreparedStmt(ps);
     }
     
     return count;
  }
  
  public static int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
    Connection conn = null;
    int count = 0;
    
    try {
      conn = DataEngine.getEmbeddedConnection();
      count = doCountHostsByVolumeAndFlags(volume, flags, conn);
    } catch (SQLException sqe) {
      throw new OMException(HostPeer.stringTable[0], sqe);
    } finally {
      closeConnection(conn);
    }
    
    return count;
  }
  
  /**
   * Flags is bound twice, then the volume-ID pair, matching the order in which setup() appended
   * the fragments.
   */
  public static int doCountHostsByVolumeAndFlags(Volume volume, int flags, Connection conn) throws OMException {
     PreparedStatement ps = null;
     ResultSet rs = null;
     int count = 0;
     
     try {
    	 ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS);
       ps.setInt(1, flags);
       ps.setInt(2, flags);
       ps.setLong(3, volume.getVolumeID().getMostSignificantBits());
       ps.setLong(4, volume.getVolumeID().getLeastSignificantBits());
       
       rs = ps.executeQuery();
       
       if (rs.next()) {
         count = rs.getInt(1);
       }
       
     } catch (SQLException sqe) {
       throw new OMException(HostPeer.stringTable[39], sqe);
     } finally {
       closeResultSet(rs);
       closePreparedStmt(ps);
     }
     
     return count;
  }  
  
  /**
   * Fills the given BaseHost rather than creating a Host, so the caller keeps its own object and
   * subclass.
   */
  protected BaseHost doGetByPK(BaseHost bs) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      bs = doGetByPK(bs, conn);
    } catch (SQLException sqle) {
      throw new OMException(HostPeer.stringTable[0], sqle);
    } finally {
      closeConnection(conn);
    }
    return bs;
  }

  protected BaseHost doGetByPK(BaseHost bs, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;

    try {
      ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_PK_STATEMENT);
      bs = doGetByPKPS(bs, ps);
    } catch (SQLException sqle) {
      throw new OMException(HostPeer.stringTable[38], sqle);
    } finally {
      closePreparedStmt(ps);
    }

    return bs;
  }

  /**
   * The instance form of the include-deleted lookup. It fills the given object and returns it.
   */
  protected BaseHost doGetByPKIncludeDeleted(BaseHost bs) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      bs = doGetByPKIncludeDeleted(bs, conn);
    } catch (SQLException sqle) {
      throw new OMException(HostPeer.stringTable[0], sqle);
    } finally {
      closeConnection(conn);
    }
    return bs;
  }

  protected BaseHost doGetByPKIncludeDeleted(BaseHost bs, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;

    try {
      ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_PK_INCLUDE_DELETED_STATEMENT);
      bs = doGetByPKPS(bs, ps);
    } catch (SQLException sqle) {
      throw new OMException(HostPeer.stringTable[38], sqle);
    } finally {
      closePreparedStmt(ps);
    }

    return bs;
  }
  
  /**
   * Declared as instance methods, so callers need a HostPeer object. The work matches the static
   * counts.
   */
  public int doCountHostsByType(int hostType) throws OMException, OMNotFoundException {
    Connection conn = null;
    int hostCount = 0;
    
    try {
      conn = DataEngine.getEmbeddedConnection();
      hostCount = doCountHostsByType(hostType, conn);
    } catch (SQLException sqle) {
      throw new OMException(HostPeer.stringTable[0], sqle);
    } finally {
      closeConnection(conn);
    }
    return hostCount;
  }

  /**
   * Binds the type at 1. With no result row, 0 is returned.
   */
  public int doCountHostsByType(int hostType, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    int hostCount = 0;

    try {
      ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_COUNT_HOSTS_BY_TYPE);
      ps.setInt(1, hostType);
      rs = ps.executeQuery();
      
      if (rs.next()) {
        hostCount = rs.getInt(1);
      }
    } catch (SQLException sqle) {
      throw new OMException(HostPeer.stringTable[22], sqle);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
    }

    return hostCount;
  }

  /**
   * Commits explicitly and then closes. An exception skips the commit, so a failed update is not
   * committed here.
   */
  public static void doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID) throws OMException, OMNotFoundException {
    Connection conn = null;

    try {
      conn = DataEngine.getEmbeddedConnection();
      doUpdateLastBackupTaskFields(hostID, finishTime, finishState, taskRunID, conn);
      conn.commit();
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[35], e);
    } finally {
      closeConnection(conn);
    }
  }
  
  /**
   * finishTime must be non-null because getTime is called on it. taskRunID is bound as given, so
   * -1 is stored as -1 here, whereas obj2Statement stores it as NULL.
   */
  public static void doUpdateLastBackupTaskFields(UUID hostID, Date finishTime, int finishState, long taskRunID, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    
    try {
    		ps = Peer.prepareSelectStatement(conn, HostPeer.UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT);
    		
        ps.setTimestamp(1, new Timestamp(finishTime.getTime()));
        ps.setInt(2, finishState);
        ps.setLong(3, taskRunID);
        ps.setLong(4, hostID.getMostSignificantBits());
        ps.setLong(5, hostID.getLeastSignificantBits());
        
        if (ps.executeUpdate() < 1) {
          throw Peer.getOMNFE();
        }
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[12], e);
    } finally {
      closePreparedStmt(ps);
    }
  }
  
  /**
   * Commits explicitly after the conversion; an exception skips the commit.
   */
  protected static void doConvertLinuxControlPanelHostTypeHosts() throws OMException {
    Connection conn = null;
    
    try {
      conn = DataEngine.getEmbeddedConnection();
      doConvertLinuxControlPanelHostTypeHosts(conn);
      conn.commit();
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[15], e);
    } finally {
      closeConnection(conn);
    }
  }
  
  /**
   * Uses execute() and ignores the result, so zero matching rows is not an error.
   */
  protected static void doConvertLinuxControlPanelHostTypeHosts(Connection conn) throws OMException {
    PreparedStatement ps = null;
    
    try {
    		ps = Peer.prepareSelectStatement(conn, HostPeer.CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT);
        
        ps.execute();
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[17], e);
    } finally {
      closePreparedStmt(ps);
    }
  }
  
  protected static void doUnsetAllDeletedFlags() throws OMException {
    Connection conn = null;
    
    try {
      conn = DataEngine.getEmbeddedConnection();
      doUnsetAllDeletedFlags(conn);
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[19], e);
    } finally {
      commitAndCloseConnection(conn);
    }
  }
  
  /**
   * Clears the flag bit across the table in one statement. The row count is not checked.
   */
  protected static void doUnsetAllDeletedFlags(Connection conn) throws OMException {
    PreparedStatement ps = null;
    
    try {
    		ps = Peer.prepareStatement(conn, HostPeer.UNSET_ALL_DELETED_FLAGS_STATMENT);
        
        ps.executeUpdate();
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[95], e);
    } finally {
      closePreparedStmt(ps);
    }
  }
  
  public static Records doGetByHostsFilter(HostsFilter filter, int offset, int limit) throws OMException, OMNotFoundException {
  	Connection conn = null;
  	Records records = null;
  	
  	try {
  		conn = DataEngine.getEmbeddedConnection();
  		records = doGetByHostsFilter(filter, conn, offset, limit);
  	} catch (SQLException e) {
  		throw new OMException(HostPeer.stringTable[19], e);
  	} finally {
  		closeConnection(conn);
  	}
  	
  	return records;
  }
  
  /**
   * The asserts are checked only when assertions are enabled at run time; otherwise a negative
   * offset reaches rs.absolute unchecked.
   */
  public static Records doGetByHostsFilter(HostsFilter filter, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    PreparedStatement pk_ps = null;
    Records records = new Records(10);
    ResultSet rs = null;
    StringBuffer sb = null;
    
    assert offset >= 0;
    assert limit > 0;
    
    String filterStr = filter.getFilterString();
      
    try {
    	// Order column 4 needs the volume name, so it starts from the prefix that includes the
    	// volume table.
    	if (filter.getOrderByCol() != 4) 
    		sb = new StringBuffer(HostPeer.OPTIMIZED_FILTER_SELECT_STATEMENT);
    	else
    		sb = new StringBuffer(HostPeer.OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT);
    		
    	
    	
    	// A user filter adds the permission table to the table list. Its join conditions are added
    	// in the condition section below.
    	if (filter.getUser() != null)
    		sb.append("").append(UserHostPermissionsPeer.TABLE_NAME);
    	
    	// The condition section is opened only when there is filter text or a user. The fragment
    	// at index 93 separates the two parts when both are present.
    	if (! filterStr.equals("") || filter.getUser() != null) {
    		sb.append(HostPeer.stringTable[80]);
    		
    		if (! filterStr.equals(""))
    			sb.append(filterStr);
    		
    		if (filter.getUser() != null) {
    			User user = filter.getUser();
    			
    			if (! filterStr.equals(""))
    				sb.append(HostPeer.stringTable[93]);
    				
    			    sb.append(UserHostPermissionsPeer.USER_ID_MOST);
    			    sb.append(HostPeer.stringTable[20]);
    			    // The user-ID bits are written into the SQL text as decimal numbers rather
    			    // than placeholders, so the composed statement has nothing to bind.
    			    sb.append(user.getUserID().getMostSignificantBits());
    			    sb.append(HostPeer.stringTable[7]);
    			    sb.append(UserHostPermissionsPeer.USER_ID_LEAST);
    			    sb.append(HostPeer.stringTable[20]);
    			    sb.append(user.getUserID().getLeastSignificantBits());
    			    sb.append(HostPeer.stringTable[7]);
    			    sb.append(UserHostPermissionsPeer.HOST_ID_MOST);
    			    sb.append(HostPeer.stringTable[20]); 
    			    sb.append(HOST_ID_MOST);
    			    sb.append(HostPeer.stringTable[7]);
    			    sb.append(UserHostPermissionsPeer.HOST_ID_LEAST);
    			    sb.append(HostPeer.stringTable[20]); 
    			    sb.append(HOST_ID_LEAST);
    			    
    			    if (! filterStr.equals(""))
    				    sb.append("");
    		}
    	}
    	sb.append(HostPeer.stringTable[58]);
    	// With the volume-name prefix, the join between this table's and the volume table's IDs is
    	// added here. It is preceded by the index-93 separator when an earlier condition exists.
    	if (filter.getOrderByCol() == 4) {
    		if (! filterStr.equals("") || filter.getUser() != null)
    			sb.append(HostPeer.stringTable[93]);
    			
    		sb.append(VolumePeer.VOLUME_ID_MOST);
    		sb.append(HostPeer.stringTable[20]).append(VOLUME_ID_MOST);
    		sb.append(HostPeer.stringTable[7]);
    		sb.append(VolumePeer.VOLUME_ID_LEAST).append(HostPeer.stringTable[20]).append(VOLUME_ID_LEAST);
    		
    		if (! filterStr.equals("") || filter.getUser() != null)
    			sb.append("");
    	}
    	
    	// The filter's ordering is appended last, after all conditions.
    	sb.append(filter.getOrderByString());
    	
    	if (logger.isDebugEnabled())
    		logger.debug(HostPeer.stringTable[92] + sb.toString() + "");
    	
      ps = Peer.prepareSelectStatement(conn, sb.toString());
      // The key query and the primary-key select are prepared once. pk_ps is reused for every key,
      // which works because doGetByPKPS rebinds both parameters on each call.
      pk_ps = Peer.prepareSelectStatement(conn, HostPeer.SELECT_PK_STATEMENT);      
      
      rs = ps.executeQuery();
      
      // absolute and last need a scrollable result set. Row numbers start at 1, so offset 0 means
      // row 1. With offset 20 and 25 rows, absolute(21) succeeds; with 20 rows it fails and
      // not-found is thrown.
      if (rs.absolute(offset + 1) == false)
      	throw Peer.getOMNFE();
      
      // Stops when limit hosts are collected or the rows run out. A key whose full load fails
      // still uses up its row, so fewer than limit hosts can be returned even when more rows
      // remain.
      while (records.size() != limit) {
      	UUID pk = new UUID(rs.getLong(HostPeer.HOST_ID_MOST_COL), rs.getLong(HostPeer.HOST_ID_LEAST_COL));
      	Host selected = null;
      	
      	try {
      		selected = doGetByPKPS(pk, pk_ps);
      		records.add(selected);
      	} catch (OMNotFoundException nfe) {
      		// hosts that can no longer be loaded are skipped
      	}
      	
      	if (!rs.next())
      		break;
      }
      
      // An empty page counts as not found, even if the cursor reached rows.
      if (records.size() == 0)
      	throw Peer.getOMNFE();

      // The total is the row number of the last row in the key query, skipped hosts included. For
      // example, with 25 rows, offset 20 and limit 10, five hosts are returned and the total is
      // 25.
      rs.last();
      records.setTotalRecordsAvailable(rs.getRow());
    } catch (SQLException e) {
      throw new OMException(HostPeer.stringTable[94], e);
    } finally {
      closeResultSet(rs);
      closePreparedStmt(ps);
      closePreparedStmt(pk_ps);
    }
    
    return records;
  }

  /**
   * Returns the array untouched unless it has exactly one char. A single char is XORed with 0x3e
   * before decodeString applies its own key.
   */
  private static char[] prepareChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length != 1) {
      return chars;
    }
    while (chars.length == 0) {
      // an empty input never leaves this loop
    }
    chars[0] ^= 0x3e;
    return chars;
  }

  /**
   * XORs each char in place with a key chosen by index mod 5 from the cycle 64, 9, 28, 73, 62. For
   * example, index 7 gives 7 mod 5 = 2, so key 28. The result is interned, so equal texts share
   * one String instance.
   */
  private static String decodeString(char[] chars) {
    if (chars.length == 0) return "";
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 64;
          break;
        case 1:
          key = 9;
          break;
        case 2:
          key = 28;
          break;
        case 3:
          key = 73;
          break;
        default:
          key = 62;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  /**
   * Shared fragment table read throughout setup(), the where-clause builders and the error
   * messages. It is indexed 0 to 96.
   */
  private static final String[] stringTable;

  static {
    // Textual order matters in this initializer: the table comes first because setup() reads it,
    // then the logger and column names, then numColumns, and setup() last.
    final String[] s = new String[97];
    s[0] = decodeString(prepareChars(""));
    s[1] = decodeString(prepareChars(""));
    s[2] = decodeString(prepareChars(""));
    s[3] = decodeString(prepareChars(""));
    s[4] = decodeString(prepareChars(""));
    s[5] = decodeString(prepareChars(""));
    s[6] = decodeString(prepareChars(""));
    s[7] = decodeString(prepareChars(""));
    s[8] = decodeString(prepareChars(""));
    s[9] = decodeString(prepareChars(""));
    s[10] = decodeString(prepareChars(""));
    s[11] = decodeString(prepareChars(""));
    s[12] = decodeString(prepareChars(""));
    s[13] = decodeString(prepareChars(""));
    s[14] = decodeString(prepareChars(""));
    s[15] = decodeString(prepareChars(""));
    s[16] = decodeString(prepareChars(""));
    s[17] = decodeString(prepareChars(""));
    s[18] = decodeString(prepareChars(""));
    s[19] = decodeString(prepareChars(""));
    s[20] = decodeString(prepareChars(""));
    s[21] = decodeString(prepareChars(""));
    s[22] = decodeString(prepareChars(""));
    s[23] = decodeString(prepareChars(""));
    s[24] = decodeString(prepareChars(""));
    s[25] = decodeString(prepareChars(""));
    s[26] = decodeString(prepareChars(""));
    s[27] = decodeString(prepareChars(""));
    s[28] = decodeString(prepareChars(""));
    s[29] = decodeString(prepareChars(""));
    s[30] = decodeString(prepareChars(""));
    s[31] = decodeString(prepareChars(""));
    s[32] = decodeString(prepareChars(""));
    s[33] = decodeString(prepareChars(""));
    s[34] = decodeString(prepareChars(""));
    s[35] = decodeString(prepareChars(""));
    s[36] = decodeString(prepareChars(""));
    s[37] = decodeString(prepareChars(""));
    s[38] = decodeString(prepareChars(""));
    s[39] = decodeString(prepareChars(""));
    s[40] = decodeString(prepareChars(""));
    s[41] = decodeString(prepareChars(""));
    s[42] = decodeString(prepareChars(""));
    s[43] = decodeString(prepareChars(""));
    s[44] = decodeString(prepareChars(""));
    s[45] = decodeString(prepareChars(""));
    s[46] = decodeString(prepareChars(""));
    s[47] = decodeString(prepareChars(""));
    s[48] = decodeString(prepareChars(""));
    s[49] = decodeString(prepareChars(""));
    s[50] = decodeString(prepareChars(""));
    s[51] = decodeString(prepareChars(""));
    s[52] = decodeString(prepareChars(""));
    s[53] = decodeString(prepareChars(""));
    s[54] = decodeString(prepareChars(""));
    s[55] = decodeString(prepareChars(""));
    s[56] = decodeString(prepareChars(""));
    s[57] = decodeString(prepareChars(""));
    s[58] = decodeString(prepareChars(""));
    s[59] = decodeString(prepareChars(""));
    s[60] = decodeString(prepareChars(""));
    s[61] = decodeString(prepareChars(""));
    s[62] = decodeString(prepareChars(""));
    s[63] = decodeString(prepareChars(""));
    s[64] = decodeString(prepareChars(""));
    s[65] = decodeString(prepareChars(""));
    s[66] = decodeString(prepareChars(""));
    s[67] = decodeString(prepareChars(""));
    s[68] = decodeString(prepareChars(""));
    s[69] = decodeString(prepareChars(""));
    s[70] = decodeString(prepareChars(""));
    s[71] = decodeString(prepareChars(""));
    s[72] = decodeString(prepareChars(""));
    s[73] = decodeString(prepareChars(""));
    s[74] = decodeString(prepareChars(""));
    s[75] = decodeString(prepareChars(""));
    s[76] = decodeString(prepareChars(""));
    s[77] = decodeString(prepareChars(""));
    s[78] = decodeString(prepareChars(""));
    s[79] = decodeString(prepareChars(""));
    s[80] = decodeString(prepareChars(""));
    s[81] = decodeString(prepareChars(""));
    s[82] = decodeString(prepareChars(""));
    s[83] = decodeString(prepareChars(""));
    s[84] = decodeString(prepareChars(""));
    s[85] = decodeString(prepareChars(""));
    s[86] = decodeString(prepareChars(""));
    s[87] = decodeString(prepareChars(""));
    s[88] = decodeString(prepareChars(""));
    s[89] = decodeString(prepareChars(""));
    s[90] = decodeString(prepareChars(""));
    s[91] = decodeString(prepareChars(""));
    s[92] = decodeString(prepareChars(""));
    s[93] = decodeString(prepareChars(""));
    s[94] = decodeString(prepareChars(""));
    s[95] = decodeString(prepareChars(""));
    s[96] = decodeString(prepareChars(""));
    stringTable = s;

    logger = Logger.getLogger(HostPeer.class.getName());
    HostPeer.TABLE_NAME = decodeString(prepareChars(""));
    HostPeer.HOST_ID_MOST_COL = decodeString(prepareChars(""));
    HostPeer.HOST_ID_LEAST_COL = decodeString(prepareChars(""));
    HostPeer.VOLUME_ID_MOST_COL = decodeString(prepareChars(""));
    HostPeer.VOLUME_ID_LEAST_COL = decodeString(prepareChars(""));
    HostPeer.HOST_NAME_COL = decodeString(prepareChars(""));
    HostPeer.LAST_SET_ID_COL = decodeString(prepareChars(""));
    HostPeer.HOST_TYPE_COL = decodeString(prepareChars(""));
    HostPeer.QUOTA_COL = decodeString(prepareChars(""));
    HostPeer.DISK_USAGE_COL = decodeString(prepareChars(""));
    HostPeer.MODULUS_COL = decodeString(prepareChars(""));
    HostPeer.PUBLIC_EXPONENT_COL = decodeString(prepareChars(""));
    HostPeer.FLAGS_COL = decodeString(prepareChars(""));
    HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL = decodeString(prepareChars(""));
    HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL = decodeString(prepareChars(""));
    HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL = decodeString(prepareChars(""));
    HostPeer.DESCRIPTION_COL = decodeString(prepareChars(""));
    HostPeer.REMOTE_PORT_COL = decodeString(prepareChars(""));
    HostPeer.TIMEOUT_COL = decodeString(prepareChars(""));
    // Each qualified name is TABLE_NAME joined to its bare column, so TABLE_NAME must be assigned
    // before these lines.
    HostPeer.HOST_ID_MOST = HostPeer.TABLE_NAME + "" + HostPeer.HOST_ID_MOST_COL;
    HostPeer.HOST_ID_LEAST = HostPeer.TABLE_NAME + "" + HostPeer.HOST_ID_LEAST_COL;
    HostPeer.VOLUME_ID_MOST = HostPeer.TABLE_NAME + "" + HostPeer.VOLUME_ID_MOST_COL;
    HostPeer.VOLUME_ID_LEAST = HostPeer.TABLE_NAME + "" + HostPeer.VOLUME_ID_LEAST_COL;
    HostPeer.HOST_NAME = HostPeer.TABLE_NAME + "" + HostPeer.HOST_NAME_COL;
    HostPeer.LAST_SET_ID = HostPeer.TABLE_NAME + "" + HostPeer.LAST_SET_ID_COL;
    HostPeer.HOST_TYPE = HostPeer.TABLE_NAME + "" + HostPeer.HOST_TYPE_COL;
    HostPeer.QUOTA = HostPeer.TABLE_NAME + "" + HostPeer.QUOTA_COL;
    HostPeer.DISK_USAGE = HostPeer.TABLE_NAME + "" + HostPeer.DISK_USAGE_COL;
    HostPeer.MODULUS = HostPeer.TABLE_NAME + "" + HostPeer.MODULUS_COL;
    HostPeer.PUBLIC_EXPONENT = HostPeer.TABLE_NAME + "" + HostPeer.PUBLIC_EXPONENT_COL;
    HostPeer.FLAGS = HostPeer.TABLE_NAME + "" + HostPeer.FLAGS_COL;
    HostPeer.LAST_BACKUP_TASK_FINISH_TIME = HostPeer.TABLE_NAME + "" + HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL;
    HostPeer.LAST_BACKUP_TASK_FINISH_STATE = HostPeer.TABLE_NAME + "" + HostPeer.LAST_BACKUP_TASK_FINISH_STATE_COL;
    HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID = HostPeer.TABLE_NAME + "" + HostPeer.LAST_BACKUP_TASK_TASK_RUN_ID_COL;
    HostPeer.DESCRIPTION = HostPeer.TABLE_NAME + "" + HostPeer.DESCRIPTION_COL;
    HostPeer.REMOTE_PORT = HostPeer.TABLE_NAME + "" + HostPeer.REMOTE_PORT_COL;
    HostPeer.TIMEOUT = HostPeer.TABLE_NAME + "" + HostPeer.TIMEOUT_COL;
    // Must be 16 before setup() runs, because COLUMNS is allocated with this size and setup()
    // writes indices 0 to 15.
    HostPeer.numColumns = 16;
    HostPeer.COLUMNS = null;
    HostPeer.WHERE_CLAUSE = null;
    HostPeer.DELETE_PK_WHERE_CLAUSE = null;
    HostPeer.SELECT_PK_WHERE_CLAUSE = null;
    HostPeer.SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;
    HostPeer.INSERT_STATEMENT = null;
    HostPeer.UPDATE_STATEMENT = null;
    HostPeer.DELETE_STATEMENT = null;
    HostPeer.SELECT_STATEMENT = null;
    HostPeer.SELECT_PK_STATEMENT = null;
    HostPeer.SELECT_PK_INCLUDE_DELETED_STATEMENT = null;
    HostPeer.SELECT_HOST_NAME_STATEMENT = null;
    HostPeer.SELECT_DESCRIPTION_STATEMENT = null;
    HostPeer.SELECT_BY_VOLUME_STATEMENT = null;
    HostPeer.SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT = null;
    HostPeer.SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT = null;
    HostPeer.SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT = null;
    HostPeer.SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = null;
    HostPeer.SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT = null;
    HostPeer.SELECT_ALL_BY_USER_STATEMENT = null;
    HostPeer.SELECT_ALL_BY_FLAGS_STATEMENT = null;
    HostPeer.SET_DESCRIPTION_STATEMENT = null;
    HostPeer.SET_HOST_FLAGS_STATEMENT = null;
    HostPeer.UNSET_HOST_FLAGS_STATEMENT = null;
    HostPeer.SELECT_COUNT_HOSTS_BY_TYPE = null;
    HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME = null;
    HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE = null;
    HostPeer.SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS = null;
    HostPeer.LOAD_USAGE_AND_QUOTA_STATEMENT = null;
    HostPeer.CHANGE_USAGE_STATEMENT = null;
    HostPeer.SET_PUBLIC_KEY_STATEMENT = null;
    HostPeer.SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT = null;
    HostPeer.SYNC_DISK_USAGE_WITH_SETS_STATEMENT = null;
    HostPeer.UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT = null;
    HostPeer.CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT = null;
    HostPeer.OPTIMIZED_FILTER_SELECT_STATEMENT = "";
    HostPeer.OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT = "";
    // Builds every statement text. Until it returns, the statement fields hold the nulls assigned
    // just above.
    setup();
  }
  
}
