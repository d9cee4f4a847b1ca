package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MYSQLInstancePeer extends Peer {

  private static final long serialVersionUID = 1L;

  private static Logger logger  = Logger.getLogger( MYSQLInstancePeer.class.getName());

  /**
   * Table name string for object
   */
  protected static String TABLE_NAME;

  /**
   * Column name for the most significant bits of the instance id
   */
  protected static String MYSQLINSTANCE_ID_MOST_COL;

  /**
   * Column name for the least significant bits of the instance id
   */
  protected static String MYSQLINSTANCE_ID_LEAST_COL;

  /**
   * Column name for the most significant bits of the host id
   */
  protected static String HOST_ID_MOST_COL;

  /**
   * Column name for the least significant bits of the host id
   */
  protected static String HOST_ID_LEAST_COL;

  /**
   * Column name for the partition device path
   */
  protected static String DEVICEPATH_COL;
   
  /*
   * Column name for the InnoDB data directory
   */
   protected static String INNO_DATA_DIR_COL;
   
   /*
    * Column name for the InnoDB log directory
    */
   protected static String INNO_LOG_DIR_COL;
   
   /*
    * Column name for the overriding MySQL data directory
    */
   protected static String MYSQL_DATA_OVERRIDE_DIR_COL;

  /**
   * Column name for the MySQL socket
   */
  protected static String MYSQLSOCKET_COL;
  
  /**
   * Column name for the socket type
   */
  protected static String SOCKET_TYPE_COL;
  
  protected static String MYSQL_PORT_COL;
  
  /**
   * Column name for the MySQL user
   */
  protected static String MYSQL_USER_COL;

  /**
   * Column name for the MySQL password
   */
  protected static String MYSQL_PASS_COL;
  
  protected static String MYSQL_DATA_DIR_COL;
  
  protected static String MYSQL_START_COMMAND_COL;
  
  protected static String MYSQL_STOP_COMMAND_COL;

  /** Column name for the description */
  protected static String DESCRIPTION_COL;

  /** Column name for the flags */
  protected static String FLAGS_COL;

  /**
   * Fully qualified column name for MYSQLINSTANCE_ID_MOST
   */
  protected static String MYSQLINSTANCE_ID_MOST;

  /**
   * Fully qualified column name for MYSQLINSTANCE_ID_LEAST
   */
  protected static String MYSQLINSTANCE_ID_LEAST;

  /**
   * Fully qualified column name for HOST_ID_MOST
   */
  protected static String HOST_ID_MOST;

  /**
   * Fully qualified column name for HOST_ID_LEAST
   */
  protected static String HOST_ID_LEAST;

  /**
   * Fully qualified column name for DEVICEPATH
   */
  protected static String DEVICEPATH;

  /**
   * Fully qualified column name for MYSQLSOCKET
   */
  protected static String MYSQLSOCKET;
  
  /**
   * Fully qualified column name for SOCKET_TYPE
   */
  protected static String SOCKET_TYPE;
  
  
  protected static String MYSQL_PORT;

  /**
   * Fully qualified column name for MYSQL_USER
   */
  protected static String MYSQL_USER;

  /**
   * Fully qualified column name for MYSQL_PASS
   */
  protected static String MYSQL_PASS;
  
  protected static String MYSQL_DATA_DIR;
  
  protected static String MYSQL_START_COMMAND;
  
  protected static String MYSQL_STOP_COMMAND;

  /**
   * Fully qualified column name for DESCRIPTION
   */
  protected static String DESCRIPTION;
  /**
   * Fully qualified column name for FLAGS
   */
  protected static String FLAGS;
  
  /**
   * Fully qualified column name for INNO_DATA_DIR
   */
  protected static String INNO_DATA_DIR;
  
  /**
   * Fully qualified column name for INNO_LOG_DIR
   */
  protected static String INNO_LOG_DIR;
  
  protected static String MYSQL_DATA_OVERRIDE_DIR;

  /**
   * Number of columns in the COLUMNS array
   */
  protected static int numColumns;

  /**
   * Array of the table's non-key columns
   */
  protected static String[] COLUMNS;



  /**
   * Where clause selecting a row by the instance id
   */
  protected static String WHERE_CLAUSE;
  
  /**
   * Where clause used for select by pk
   */
  protected static String SELECT_PK_WHERE_CLAUSE;
  /**
   * Where clause used for select by pk and include deleted rows
   */
  protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
  /**
   * Where clause used for delete by pk
   */
  protected static String DELETE_PK_WHERE_CLAUSE;

  /**
   * Insert statement
   */
  private static String INSERT_STATEMENT;

  /**
   * Update statement
   */
  protected static String UPDATE_STATEMENT;

  /**
   * Delete statement
   */
  protected static String DELETE_STATEMENT;

  /**
   * mysql select statement
   */
  protected static String SELECT_STATEMENT;

  /**
   * mysql select count statement
   */
  protected static String SELECT_STATMENT_COUNT;

  /**
   * mysql select pk statement
   */
  protected static String SELECT_PK_STATEMENT;

  /**
   * mysql select all host statement
   */
  protected static String SELECT_ALL_BY_HOST_STATEMENT;

  /**
   * mysql select count(*) all host statement
   */
  protected static String SELECT_COUNT_BY_HOST_STATEMENT;

  /**
   * mysql select all by host and partition statement
   */
  protected static String SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT;
  /**
   * Statement which returns all instances on a partition regardless of host
   */
  protected static String SELECT_ALL_BY_PARTITION_STATEMENT;
  /**
   * Statement which counts() all rows on a partition regardless of host
   */
  protected static String SELECT_COUNT_BY_PARTITION_STATEMENT;

  protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL;

  /**
   * mysql delete all by host statement
   */

  protected static String DELETE_ALL_HOST_ID_STATEMENT;

  /**
   * Encoded string table used for statements and messages
   */
  private static final String[] STRINGS;



  static {
    STRINGS = new String[] {
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars("")),
      decode(toChars(""))
    };

    TABLE_NAME = decode(toChars(""));
    MYSQLINSTANCE_ID_MOST_COL = decode(toChars(""));
    MYSQLINSTANCE_ID_LEAST_COL = decode(toChars(""));
    HOST_ID_MOST_COL = decode(toChars(""));
    HOST_ID_LEAST_COL = decode(toChars(""));
    DEVICEPATH_COL = decode(toChars(""));
    MYSQLSOCKET_COL = decode(toChars(""));
    SOCKET_TYPE_COL = decode(toChars(""));
    MYSQL_PORT_COL = decode(toChars(""));
    MYSQL_USER_COL = decode(toChars(""));
    MYSQL_PASS_COL = decode(toChars(""));
    MYSQL_DATA_DIR_COL = decode(toChars(""));
    MYSQL_START_COMMAND_COL = decode(toChars(""));
    MYSQL_STOP_COMMAND_COL = decode(toChars(""));
    INNO_DATA_DIR_COL = decode(toChars(""));
    INNO_LOG_DIR_COL = decode(toChars(""));
    MYSQL_DATA_OVERRIDE_DIR_COL = decode(toChars(""));
    DESCRIPTION_COL = decode(toChars(""));
    FLAGS_COL = decode(toChars(""));

    MYSQLINSTANCE_ID_MOST = TABLE_NAME + "" + MYSQLINSTANCE_ID_MOST_COL;
    MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" + MYSQLINSTANCE_ID_LEAST_COL;
    HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
    HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
    DEVICEPATH = TABLE_NAME + "" + DEVICEPATH_COL;
    MYSQLSOCKET = TABLE_NAME + "" + MYSQLSOCKET_COL;
    SOCKET_TYPE = TABLE_NAME + "" + SOCKET_TYPE_COL;
    MYSQL_PORT = TABLE_NAME + "" + MYSQL_PORT_COL;
    MYSQL_USER = TABLE_NAME + "" + MYSQL_USER_COL;
    MYSQL_PASS = TABLE_NAME + "" + MYSQL_PASS_COL;
    MYSQL_DATA_DIR = TABLE_NAME + "" + MYSQL_DATA_DIR_COL;
    MYSQL_START_COMMAND = TABLE_NAME + "" + MYSQL_START_COMMAND_COL;
    MYSQL_STOP_COMMAND = TABLE_NAME + "" + MYSQL_STOP_COMMAND_COL;
    INNO_DATA_DIR = TABLE_NAME + "" + INNO_DATA_DIR_COL;
    INNO_LOG_DIR = TABLE_NAME + "" + INNO_LOG_DIR_COL;
    MYSQL_DATA_OVERRIDE_DIR = TABLE_NAME + "" + MYSQL_DATA_OVERRIDE_DIR_COL;
    DESCRIPTION = TABLE_NAME + "" + DESCRIPTION_COL;
    FLAGS = TABLE_NAME + "" + FLAGS_COL;

    numColumns = 16;
    setup();
  }


  /**
   * setup builds the static column list and statements
   */
  protected static void setup () {
    StringBuffer sb = null;
    MYSQLInstancePeer m_mip = new MYSQLInstancePeer();

    COLUMNS = new String[numColumns];
    COLUMNS[0] = MYSQLSOCKET;
    COLUMNS[1] = SOCKET_TYPE;
    COLUMNS[2] = MYSQL_PORT;
    COLUMNS[3] = MYSQL_USER;
    COLUMNS[4] = MYSQL_PASS;
    COLUMNS[5] =  MYSQL_DATA_DIR;
    COLUMNS[6] = MYSQL_START_COMMAND;
    COLUMNS[7] = MYSQL_STOP_COMMAND;
    COLUMNS[8] = DESCRIPTION;
    COLUMNS[9] = DEVICEPATH;
    COLUMNS[10] = HOST_ID_MOST;
    COLUMNS[11] = HOST_ID_LEAST;
    COLUMNS[12] = INNO_DATA_DIR;
    COLUMNS[13] = INNO_LOG_DIR;
    COLUMNS[14] = MYSQL_DATA_OVERRIDE_DIR;
    COLUMNS[15] = FLAGS;
    WHERE_CLAUSE = initWhereClause();
    UPDATE_STATEMENT = initUpdateStatement(m_mip);
    DELETE_STATEMENT = initDeleteStatement(m_mip);
    SELECT_STATEMENT = STRINGS[18] + TABLE_NAME + "";

    INSERT_STATEMENT =
      STRINGS[11] + TABLE_NAME + STRINGS[14] +
      MYSQLSOCKET + STRINGS[17] +
      SOCKET_TYPE + STRINGS[17] +
      MYSQL_PORT + STRINGS[17] +
      MYSQL_USER + "" +
      MYSQL_PASS + "" +
      MYSQL_DATA_DIR + "" +
      MYSQL_START_COMMAND + "" +
      MYSQL_STOP_COMMAND + "" + 
      DESCRIPTION + "" +                      
      DEVICEPATH + STRINGS[17] +
      HOST_ID_MOST + 
      STRINGS[17] + HOST_ID_LEAST + 
      STRINGS[17] + INNO_DATA_DIR + 
      "" + INNO_LOG_DIR + 
      "" + MYSQL_DATA_OVERRIDE_DIR + 
      "" + FLAGS +                      
      "" + MYSQLINSTANCE_ID_MOST + 
      "" + MYSQLINSTANCE_ID_LEAST +                      
      STRINGS[12];

    SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
    SELECT_PK_STATEMENT = initSelectPKStatement( m_mip );
    sb = new StringBuffer( SELECT_STATEMENT );
    sb.append(" ");
    sb.append(STRINGS[6]);
    sb.append(HOST_ID_MOST);
    sb.append(STRINGS[8]);     
    sb.append( HOST_ID_LEAST );
    sb.append(STRINGS[13]);         
    sb.append(STRINGS[16]);                  
    sb.append( DESCRIPTION );
    sb.append(STRINGS[15]);
    SELECT_ALL_BY_HOST_STATEMENT = sb.toString();

    sb = new StringBuffer( SELECT_STATEMENT );
    sb.append(" ");
    sb.append(STRINGS[6]);
    sb.append(HOST_ID_MOST);
    sb.append(STRINGS[8]);     
    sb.append( HOST_ID_LEAST );
    sb.append(STRINGS[8]);
    sb.append( DEVICEPATH );
    sb.append(STRINGS[13]);
    sb.append( "" );
    SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT = sb.toString();


    DELETE_ALL_HOST_ID_STATEMENT = 
      STRINGS[19] + 
      TABLE_NAME + 
      STRINGS[10] + HOST_ID_MOST +
      STRINGS[8] +           
      HOST_ID_LEAST +
      STRINGS[13] + 
      "";                  
  }

  /**
   * initWhereClause returns the string used for a where clause
   * @return String
   */
  protected static String initWhereClause() {
    StringBuffer sb = new StringBuffer(STRINGS[6]);
    sb.append(MYSQLINSTANCE_ID_MOST);
    sb.append(STRINGS[8]);            
    sb.append(MYSQLINSTANCE_ID_LEAST);
    //finish the query
    sb.append(STRINGS[7]);
    sb.append("");            
    return sb.toString();
  } 

  /**
   * initSelectPKWhereClause returns the string used to select by a pk
   * @return String
   */
  protected static String initSelectPKWhereClause() {
    StringBuffer sb = new StringBuffer(STRINGS[6]);
    sb.append(MYSQLINSTANCE_ID_MOST);
    sb.append(STRINGS[8]);            
    sb.append(MYSQLINSTANCE_ID_LEAST);
    //finish the query
    sb.append(STRINGS[7]);
    sb.append("");            
    return sb.toString();
  } 

  /**
   * _doInsertPS inserts the object into the DB 
   */
  @Override
  protected void _doInsertPS (BaseObject bo, PreparedStatement stmt) throws OMException {
    BaseMYSQLInstance bmi = (BaseMYSQLInstance )bo;
    try {
      obj2Statement( bmi, stmt );
      stmt.executeUpdate(); 
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[9], sqle);
    }
    markObjectSaved(bmi);
  }

  //Field Getters
  /**
   * getCOLUMNS returns the columns for this table
   */
  @Override
  protected String[] getCOLUMNS () {
    return COLUMNS;
  }

  /**
   * getDATABASE_NAME returns the name of the database for this table
   */
  @Override
  protected String getDATABASE_NAME () {
    return DATABASE_NAME;
  }

  /**
   * getDELETE_STATEMENT returns the delete statement
   */
  @Override
  protected String getDELETE_STATEMENT () {
    return DELETE_STATEMENT;
  }

  /**
   * getINSERT_STATEMENT returns the insert statement
   */
  @Override
  protected String getINSERT_STATEMENT () {
    return INSERT_STATEMENT;
  }

  /**
   * getNumColumns returns the number of columns associated with this table
   */
  @Override
  protected int getNumColumns () {
    return numColumns;
  }

  /**
   * getPRIMARYKEY returns the column name for the PK
   */
  @Override
  protected String getPRIMARYKEY () {
    return PRIMARYKEY;
  }

  /**
   * getSELECT_PK_STATEMENT returns the select by pk statement
   */
  @Override
  protected String getSELECT_PK_STATEMENT () {
    return SELECT_PK_STATEMENT;
  }

  /**
   * getSELECT_PK_WHERE_CLAUSE returns the WHERE clause used to select by pk
   */
  @Override
  protected String getSELECT_PK_WHERE_CLAUSE () {
    return SELECT_PK_WHERE_CLAUSE;
  }

  /**
   * getSELECT_STATEMENT returns the SELECT statement
   */
  @Override
  protected String getSELECT_STATEMENT () {
    return SELECT_STATEMENT;
  }

  /**
   * getTABLE_NAME returns the table name
   */
  @Override
  protected String getTABLE_NAME () {
    return TABLE_NAME;
  }

  /**
   * getUPDATE_STATEMENT returns the update statement
   */
  @Override
  protected String getUPDATE_STATEMENT () {
    return UPDATE_STATEMENT;
  }

  /**
   * getWHERE_CLAUSE returns the where clause
   */
  @Override
  protected String getWHERE_CLAUSE () {
    return WHERE_CLAUSE;
  }

  /**
   * newObject returns a new MYSQLInstance object
   */
  @Override
  protected BaseObject newObject () {
    return new MYSQLInstance((UUID)null);
  }

  /**
   * obj2Statement fills up the prepared statement with the correct values
   */
  @Override
  protected void obj2Statement( BaseObject bo, PreparedStatement stmt ) throws SQLException {
    BaseMYSQLInstance bi = (BaseMYSQLInstance )bo;
    stmt.setString(1, bi.getMysqlSocket());
    stmt.setInt(2, bi.getSocketType());
    stmt.setInt(3, bi.getMysqlPort());
    stmt.setString(4, bi.getMysqlUser());
    stmt.setString(5, bi.getMysqlPass());
    stmt.setString(6, bi.getMysqlDataDir());
    stmt.setString(7, bi.getMysqlStartCommand());
    stmt.setString(8, bi.getMysqlStopCommand());                                
    stmt.setString(9, bi.getDescription());
    stmt.setString(10, bi.getPartition().getDevicePath());                
    stmt.setLong(11, bi.getHost().getHostID().getMostSignificantBits());
    stmt.setLong(12, bi.getHost().getHostID().getLeastSignificantBits());
    stmt.setString(13, bi.getInnoDataDir());
    stmt.setString(14, bi.getInnoLogDir());
    stmt.setString(15, bi.getMysqlDataOverrideDir());
    stmt.setInt(16, bi.getFlags());
    stmt.setLong(17,bi.getMysqlInstanceID().getMostSignificantBits());
    stmt.setLong(18,bi.getMysqlInstanceID().getLeastSignificantBits());                    
  }

  /**
   * psSetPK fills up the prepared statement with the values for the select by pk
   */
  @Override
  protected void psSetPK( BaseObject bo, PreparedStatement stmt ) throws SQLException {
    BaseMYSQLInstance bmi = (BaseMYSQLInstance )bo;
    stmt.setLong( 1, bmi.getMysqlInstanceID().getMostSignificantBits());
    stmt.setLong( 2, bmi.getMysqlInstanceID().getLeastSignificantBits());
  }

  /**
   * rs2Obj fills up the remaining fields of the object with the resultset
   */
  @Override
  protected void rs2Obj(BaseObject bo, ResultSet rs) throws OMException,
  SQLException {
    Long l1, l2;
    Partition p = null;
    BaseMYSQLInstance bmi = (BaseMYSQLInstance )bo;
    UUID uuid = null;
    Host h = null; 

    String devicePath = null;

    bmi.setMysqlInstanceID(new UUID(rs.getLong( MYSQLINSTANCE_ID_MOST_COL),rs.getLong(MYSQLINSTANCE_ID_LEAST_COL)));
    bmi.setMysqlSocket( rs.getString(MYSQLSOCKET_COL));
    bmi.setSocketType( rs.getInt( SOCKET_TYPE_COL));
    bmi.setMysqlPort( rs.getInt( MYSQL_PORT_COL ));
    bmi.setMysqlUser( rs.getString( MYSQL_USER_COL ));
    bmi.setMysqlPass( rs.getString(MYSQL_PASS_COL ));
    bmi.setMysqlDataDir( rs.getString(MYSQL_DATA_DIR_COL));
    bmi.setMysqStartCommand( rs.getString( MYSQL_START_COMMAND_COL));
    bmi.setMysqlStopCommand( rs.getString( MYSQL_STOP_COMMAND_COL ));
    bmi.setInnoDataDir(rs.getString(INNO_DATA_DIR_COL));
    bmi.setInnoLogDir(rs.getString(INNO_LOG_DIR_COL));
    bmi.setMysqlDataOverrideDir(rs.getString(MYSQL_DATA_OVERRIDE_DIR_COL));
    bmi.setDescription(rs.getString(DESCRIPTION_COL));
    bmi.setFlags( rs.getInt(FLAGS_COL));         

    try {
      l1 = rs.getLong( HOST_ID_MOST_COL );
      l2 = rs.getLong( HOST_ID_LEAST_COL );
      //Long to UUID
      uuid = new UUID( l1.longValue(), l2.longValue() );
      h = HostPeer.doGetByPKIncludeDeleted(uuid);
    } catch (OMNotFoundException nfe) {
      throw new OMException(STRINGS[22] + uuid + STRINGS[23]);           
    }

    bmi.setHost(h);

    try {
      devicePath = rs.getString( DEVICEPATH_COL );
      p = PartitionPeer.doGetByPK(devicePath, h);
    } catch (OMNotFoundException nfe) {
      throw new OMException(STRINGS[21] + devicePath + STRINGS[23]);
    }

    bmi.setPartition(p);      


    markObjectSaved(bmi);
  }


  /**
   * doGetByPK selects a MYSQLInstance by PK
   * @param pk
   * @return MYSQLInstance
   * @throws OMException
   * @throws OMNotFoundException
   */
  public static MYSQLInstance doGetByPK(UUID pk ) throws OMException, OMNotFoundException {
    Connection conn = null;
    try {
      conn = DataEngine.getEmbeddedConnection();
      return doGetByPK(pk,conn);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[2], sqle);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * doGetByPK selects a MYSQLInstance by PK
   * @param pk
   * @param conn
   * @return MYSQLInstance
   * @throws OMException
   * @throws OMNotFoundException
   */
  public static MYSQLInstance doGetByPK( UUID pk, Connection conn ) throws OMException, OMNotFoundException {
    PreparedStatement stmt = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug(STRINGS[0] + SELECT_PK_STATEMENT);
      }
      stmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);   
      return doGetByPKPS(pk, stmt);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[1], sqle);
    } finally {
      closePreparedStmt(stmt);
    }
  }


  /**
   * doGetByPKPS selects a mysqlinstance by PK
   * @param pk
   * @param stmt
   * @return MYSQLInstance
   * @throws OMException
   * @throws OMNotFoundException
   */
  private static MYSQLInstance doGetByPKPS (UUID pk, PreparedStatement stmt) throws OMException, OMNotFoundException {
    MYSQLInstance mi = new MYSQLInstance(pk);
    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[5] + pk + "");
    }
    try {
      stmt.setLong(1, pk.getMostSignificantBits());
      stmt.setLong(2, pk.getLeastSignificantBits());
      _doSelect(mi, stmt);        
      return mi;
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[4], sqle);
    }
  }

  
  /**
   * doGetAllHost returns a number of MYSQLInstance by Host
   * @param h
   * @param first
   * @param count
   * @return Records
   * @throws OMException
   * @throws OMNotFoundException
   */
  public static Records doGetAllHost( Host h, int first, int count ) throws OMException, OMNotFoundException {
    Connection conn = null;
    try {
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllHost(h,conn,first,count);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[2], sqle);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * doGetAllHost returns a number of MYSQLInstances by host
   * @param h
   * @param conn
   * @param first
   * @param count
   * @return Records
   * @throws OMException
   * @throws OMNotFoundException
   */
  public static Records doGetAllHost( Host h, Connection conn, int first, int count ) throws OMException, OMNotFoundException {
    PreparedStatement stmt = null;
    Records r = null;
    try {
      stmt = prepareSelectStatement(conn, SELECT_ALL_BY_HOST_STATEMENT);
      stmt.setLong(1, h.getHostID().getMostSignificantBits());
      stmt.setLong(2, h.getHostID().getLeastSignificantBits());
      MYSQLInstancePeer mip = new MYSQLInstancePeer();
      r = mip._doMultipleSelect(mip,stmt,first,count);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[3], sqle);
    } finally {
      closePreparedStmt(stmt);
    }
    return r;
  }
  
  public static Records doGetAllHostPartitionPath( Host h, Partition p, int first, int count ) throws OMException, OMNotFoundException {
    Connection conn = null;
    try {
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllHostPartitionPath(h,p,conn,first,count);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[2], sqle);
    } finally {
      closeConnection(conn);
    }
  }
  
  public static Records doGetAllHostPartitionPath( Host h, Partition p, Connection conn, int first, int count ) throws OMException, OMNotFoundException {
    PreparedStatement stmt = null;
    Records r = null;
    try {
      stmt = prepareSelectStatement(conn, SELECT_ALL_BY_HOST_PARTITIONID_STATEMENT);
      stmt.setLong(1, h.getHostID().getMostSignificantBits());
      stmt.setLong(2, h.getHostID().getLeastSignificantBits());
      stmt.setString(3,p.getDevicePath());
      MYSQLInstancePeer mip = new MYSQLInstancePeer();
      r = mip._doMultipleSelect(mip,stmt,first,count);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[3], sqle);
    } finally {
      closePreparedStmt(stmt);
    }
    return r;
  }

  /**
   * doDeleteAllHost deletes all mysqlinstance records on a host
   * @param h
   * @return int
   * @throws OMException
   */
  public static int doDeleteAllHost( Host h) throws OMException {
    Connection conn = null;
    try {
      conn = DataEngine.getEmbeddedConnection();
      return doDeleteAllHost(h,conn);
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[2], sqle);
    } finally {
      commitAndCloseConnection(conn);
    }
  }

  /**
   * doDeleteAllHost deletes all mysqlinstance records on a host
   * @param h
   * @param conn
   * @return int
   * @throws OMException
   */
  public static int doDeleteAllHost( Host h, Connection conn) throws OMException {
    PreparedStatement stmt = null;
    int numDeleted = 0;
    try {
      stmt = prepareSelectStatement(conn, DELETE_ALL_HOST_ID_STATEMENT);
      stmt.setLong(1, h.getHostID().getMostSignificantBits());
      stmt.setLong(2, h.getHostID().getLeastSignificantBits());
      numDeleted = stmt.executeUpdate();  
    } catch (SQLException sqle) {
      throw new OMException(STRINGS[20], sqle);
    } finally {
      closePreparedStmt(stmt);
    }
    return numDeleted;
  }

  /**
   * toChars converts an encoded string to chars, flipping the single char of a one-char string
   */
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x49;
    return chars;
  }

  /**
   * decode reverses the rolling XOR applied to the string table
   */
  private static String decode(char[] chars) {
    int length = chars.length;
    if (length == 0) return "";
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 100;
          break;
        case 1:
          key = 72;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 119;
          break;
        default:
          key = 73;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < length);
    return new String(chars).intern();
  }

}
