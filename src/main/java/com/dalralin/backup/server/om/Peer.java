/*
 * Maps BaseObject instances to table rows over JDBC, with one concrete subclass per table
 * supplying names, SQL text and the binding of fields to statements and rows. The static entry
 * points look up the object's own peer through getPeer() and run insert, update, delete or select
 * with the statements that peer returns. doSave picks insert or update from the object's new and
 * modified flags. Methods taking a Connection leave commit to the caller, while the one-argument
 * doDelete and doSave open an embedded connection, commit and close it themselves.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.PlatformUtil;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class Peer implements Serializable {
  private static final long serialVersionUID = 1L;
  private static Logger logger;
  /**
   * These protected statics exist once, on Peer, so every subclass sees the same copies and an
   * assignment from one subclass changes them for all.
   */
  protected static String DATABASE_NAME;
  protected static String TABLE_NAME;
  protected static int numColumns;
  protected static String[] COLUMNS;
  protected static String WHERE_CLAUSE;
  protected static String SELECT_PK_WHERE_CLAUSE;
  protected static String PRIMARYKEY;
  protected static String INSERT_STATEMENT;
  protected static String UPDATE_STATEMENT;
  protected static String DELETE_STATEMENT;
  protected static String SELECT_STATEMENT;
  protected static String SELECT_PK_STATEMENT;
  /**
   * Built once when the class loads and handed out by getOMNFE when debugging is off, so its stack
   * trace is that of class loading, not of the throw site.
   */
  private static OMNotFoundException FAST_OMNFE;
  // decoded message and SQL fragments, indexed by position
  private static final String[] strings;

  static {
    // Each entry goes through stringToChars and then xorCharsToString, and the result keeps the
    // same index in strings; the methods below reach their messages and SQL fragments only by
    // these indices.
    String[] encodedStrings = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
    strings = new String[encodedStrings.length];
    for (int i = 0; i < encodedStrings.length; i++) {
      strings[i] = xorCharsToString(stringToChars(encodedStrings[i]));
    }
    logger = Logger.getLogger(Peer.class.getName());
    FAST_OMNFE = new OMNotFoundException();
    DATABASE_NAME = xorCharsToString(stringToChars(""));
    TABLE_NAME = xorCharsToString(stringToChars(""));
    numColumns = 0;
    COLUMNS = new String[0];
    WHERE_CLAUSE = xorCharsToString(stringToChars(""));
    SELECT_PK_WHERE_CLAUSE = xorCharsToString(stringToChars(""));
    PRIMARYKEY = xorCharsToString(stringToChars(""));
    INSERT_STATEMENT = xorCharsToString(stringToChars(""));
    UPDATE_STATEMENT = xorCharsToString(stringToChars(""));
    DELETE_STATEMENT = xorCharsToString(stringToChars(""));
    SELECT_STATEMENT = xorCharsToString(stringToChars(""));
    SELECT_PK_STATEMENT = xorCharsToString(stringToChars(""));
  }

  /**
   * psSetPK binds key values for _doDeletePS, newObject supplies empty instances for
   * _doMultipleSelect, obj2Statement binds field values for _doUpdatePS, and rs2Obj fills an
   * object from the result set's current row.
   */
  protected abstract void psSetPK(BaseObject object, PreparedStatement statement) throws SQLException;
  protected abstract BaseObject newObject();
  protected abstract void obj2Statement(BaseObject object, PreparedStatement statement) throws SQLException;

  protected abstract void rs2Obj(BaseObject object, ResultSet resultSet) throws OMException, SQLException;

  /**
   * Gets the insert statement already prepared with generated keys requested; it must bind and
   * execute it itself, since _doInsert only prepares and closes.
   */
  protected abstract void _doInsertPS(BaseObject object, PreparedStatement statement) throws OMException;

  protected abstract String getTABLE_NAME();

  protected abstract int getNumColumns();

  protected abstract String[] getCOLUMNS();

  protected abstract String getPRIMARYKEY();

  protected abstract String getWHERE_CLAUSE();

  protected abstract String getINSERT_STATEMENT();

  protected abstract String getUPDATE_STATEMENT();

  protected abstract String getDELETE_STATEMENT();

  protected abstract String getSELECT_STATEMENT();

  protected abstract String getSELECT_PK_STATEMENT();

  protected abstract String getSELECT_PK_WHERE_CLAUSE();

  protected abstract String getDATABASE_NAME();

  /**
   * The catch only sees failures from prepareStatement, because _doUpdatePS already wraps its own
   * SQL errors in OMException. The finally block closes ps even when preparing failed, in which
   * case closePreparedStmt logs a null statement.
   */
  private static void _doUpdate(BaseObject obj, Connection connection, String updateStmt) throws OMException {
    PreparedStatement ps = null;
    if (logger.isDebugEnabled())
    {
      logger.debug(strings[23] + updateStmt);
    }

    try {
      ps = prepareStatement(connection, updateStmt);
      if (logger.isDebugEnabled())
      {
        logger.debug(strings[24] + updateStmt);
      }
      obj.getPeer()._doUpdatePS(obj, ps);
    } catch (SQLException e) {
      throw new OMException(strings[25], e);
    }
    finally {
      closePreparedStmt(ps);
    }
  }

  /**
   * The object is marked saved only after executeUpdate returns, so on a SQL failure its new and
   * modified flags stay as they were.
   */
  private void _doUpdatePS(BaseObject obj, PreparedStatement ps) throws OMException {
    try {
      obj2Statement(obj, ps);
      if (logger.isDebugEnabled())
      {
        logger.debug(strings[10] + obj.toString());
      }
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new OMException(strings[9], e);
    }
    markObjectSaved(obj);
  }

  /**
   * The delete text comes from the object's own peer, not from the class this static method is
   * called on.
   */
  private static void _doDelete(BaseObject object, Connection connection) throws OMException {
    PreparedStatement ps = null;
    if (logger.isDebugEnabled())
    {
      logger.debug(strings[29] + object.getPeer().getDELETE_STATEMENT());
    }

    try {
      ps = prepareStatement(connection, object.getPeer().getDELETE_STATEMENT());
      object.getPeer()._doDeletePS(object, ps);
    } catch (SQLException e) {
      throw new OMException(strings[4], e);
    }
    finally {
      closePreparedStmt(ps);
    }
  }

  /**
   * The row count from executeUpdate is ignored, so deleting a key with no row raises nothing.
   */
  private void _doDeletePS(BaseObject object, PreparedStatement ps) throws OMException {
    try {
      object.getPeer().psSetPK(object, ps);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new OMException(strings[4], e);
    }
  }

  private static void _doInsert(BaseObject object, Connection connection, String insertStmt) throws OMException {
    PreparedStatement ps = null;
    if (logger.isDebugEnabled())
    {
      logger.debug(strings[22] + insertStmt);
    }

    try {
      ps = prepareInsertStatement(connection, insertStmt);
      object.getPeer()._doInsertPS(object, ps);
    } catch (SQLException e) {
      throw new OMException(strings[21], e);
    }
    finally {
      closePreparedStmt(ps);
    }
  }

  // a shared instance is handed out unless stack traces may be wanted
  public static OMNotFoundException getOMNFE() {
    if (PlatformUtil.isDebugMode() || logger.isDebugEnabled()) return new OMNotFoundException();
    return FAST_OMNFE;
  }

  /**
   * The constant 1 is the JDBC value of Statement.RETURN_GENERATED_KEYS, so keys produced by the
   * insert can be read back from the statement.
   */
  protected static PreparedStatement prepareInsertStatement(Connection connection, String statement) throws SQLException {
    return connection.prepareStatement(statement, 1);
  }

  protected static PreparedStatement prepareStatement(Connection connection, String statement) throws SQLException {
    return connection.prepareStatement(statement);
  }

  /**
   * 1004 and 1007 are the JDBC values for a scroll-insensitive, read-only result set; the
   * absolute() and last() calls in _doMultipleSelect need a scrollable one.
   */
  protected static PreparedStatement prepareSelectStatement(Connection connection, String statement) throws SQLException {
    return connection.prepareStatement(statement, 1004, 1007);
  }

  protected static Records _doMultipleSelect(Peer peer, PreparedStatement ps, int limit) throws OMException, OMNotFoundException {
    return _doMultipleSelect(peer, ps, 0, limit);
  }

  /**
   * absolute takes 1-based rows, hence offset + 1. With 25 rows, offset 20 and length 10, rows 21
   * to 25 are read, next() then fails and the total is 25. With offset 0, rows 1 to 10 are read,
   * and the size check stops the loop on row 11. The total always counts every row of the query,
   * ignoring offset and length.
   */
  protected static Records _doMultipleSelect(Peer peer, PreparedStatement ps, int offset, int length) throws OMException, OMNotFoundException {
    ResultSet rs = null;
    Records objList = new Records(10);
    BaseObject obj = null;
    assert offset >= 0;
    assert length > 0;
    try {
      rs = ps.executeQuery();
      if (!rs.absolute(offset + 1))
      {
        throw getOMNFE();
      }

      do {
        if (objList.size() == length) {
          break;
        }
        obj = peer.newObject();
        peer.rs2Obj(obj, rs);
        objList.add(obj);
      } while (rs.next());

      // After a successful absolute() this can only be reached when length is 0 or less, which
      // gets past the asserts if they are disabled.
      if (objList.size() == 0) {
        throw getOMNFE();
      }
      rs.last();
      objList.setTotalRecordsAvailable(rs.getRow());
    } catch (SQLException e) {
      throw new OMException(strings[8], e);
    } finally {
      closeResultSet(rs);
    }
    return objList;
  }

  /**
   * Exactly one row is required: none throws the not-found exception and a second row throws
   * OMException. Both pass the SQLException catch unchanged, and the result set is closed either
   * way.
   */
  protected static void _doSelect(BaseObject obj, PreparedStatement ps) throws OMException, OMNotFoundException {
    ResultSet rs = null;

    try {
      rs = ps.executeQuery();
      if (!rs.next())
      {
        throw getOMNFE();
      }
      obj.getPeer().rs2Obj(obj, rs);

      if (rs.next()) {
        throw new OMException(strings[6]);
      }
    } catch (SQLException e) {
      throw new OMException(strings[5], e);
    } finally {
      closeResultSet(rs);
    }
  }

  /**
   * The loop runs getNumColumns() times, so getCOLUMNS() must hold at least that many names. Names
   * are joined with strings[1], between the fragments strings[14], strings[12] and strings[13].
   */
  protected static String initInsertStatement(Peer peer) {
    StringBuffer insertStmt = new StringBuffer(strings[14]);
    StringBuffer insVals = new StringBuffer("");
    insertStmt.append(peer.getTABLE_NAME());
    insertStmt.append(strings[12]);
    int cols = peer.getNumColumns();
    String[] names = peer.getCOLUMNS();

    for (int i = 0; i < cols; i++) {

      if (i > 0) {

        insertStmt.append(strings[1]);
        insVals.append(strings[1]);
      }

      insertStmt.append(names[i]);
      insVals.append("");
    }
    insertStmt.append(strings[13]);
    insertStmt.append(insVals);
    insertStmt.append("");
    return insertStmt.toString();
  }

  /**
   * Columns appear in getCOLUMNS() order, each followed by strings[2] and separated by strings[1],
   * then a space and the peer's WHERE clause.
   */
  protected static String initUpdateStatement(Peer peer) {
    StringBuffer updateStmt = new StringBuffer(strings[0]);
    updateStmt.append(peer.getTABLE_NAME());
    updateStmt.append(strings[3]);

    int cols = peer.getNumColumns();
    String[] names = peer.getCOLUMNS();

    for (int i = 0; i < cols; i++) {

      if (i > 0)
      {
        updateStmt.append(strings[1]);
      }

      updateStmt.append(names[i]);
      updateStmt.append(strings[2]);
    }

    updateStmt.append(" ");
    updateStmt.append(peer.getWHERE_CLAUSE());
    return updateStmt.toString();
  }

  protected static String initDeleteStatement(Peer peer) {
    StringBuffer deleteStmt = new StringBuffer(strings[11]);
    deleteStmt.append(peer.getTABLE_NAME());
    deleteStmt.append(" ");
    deleteStmt.append(peer.getWHERE_CLAUSE());
    return deleteStmt.toString();
  }

  protected static String initSelectStatement(Peer peer) {
    StringBuffer selectStmt = new StringBuffer(strings[27]);
    selectStmt.append(peer.getTABLE_NAME());
    return selectStmt.toString();
  }

  /**
   * Starts from the peer's getSELECT_STATEMENT(), so that must already return the finished select
   * text before this is called.
   */
  protected static String initSelectPKStatement(Peer peer) {
    StringBuffer selectPKStmt = new StringBuffer(peer.getSELECT_STATEMENT());
    selectPKStmt.append(" ");
    selectPKStmt.append(peer.getSELECT_PK_WHERE_CLAUSE());
    return selectPKStmt.toString();
  }

  protected static void markObjectSaved(BaseObject obj) {
    obj.setNew(false);
    obj.setModified(false);
  }

  public static void doInsert(BaseObject object, Connection connection) throws OMException {
    _doInsert(object, connection, object.getPeer().getINSERT_STATEMENT());
  }

  public static void doUpdate(BaseObject object, Connection connection) throws OMException {
    _doUpdate(object, connection, object.getPeer().getUPDATE_STATEMENT());
  }

  /**
   * If getting the connection fails, con stays null and closeConnection only logs. An OMException
   * thrown by closeConnection in the finally block replaces any exception from the try.
   */
  public static void doDelete(BaseObject object) throws OMException {
    Connection con = null;
    try {
      con = DataEngine.getEmbeddedConnection();
      doDelete(object, con);
      con.commit();
    } catch (SQLException e) {
      throw new OMException(strings[7], e);
    } finally {
      closeConnection(con);
    }
  }

  public static void doDelete(BaseObject object, Connection con) throws OMException {
    _doDelete(object, con);
  }

  /**
   * Commits even when the object was unmodified and no SQL ran, and returns the same object it was
   * given.
   */
  public static BaseObject doSave(BaseObject object) throws OMException {
    Connection con = null;
    try {
      con = DataEngine.getEmbeddedConnection();
      doSave(object, con);
      con.commit();
    } catch (SQLException e) {
      throw new OMException(strings[26], e);
    } finally {
      closeConnection(con);
    }
    return object;
  }

  /**
   * After an insert only the new flag is cleared here, while the update path clears both flags
   * through markObjectSaved.
   */
  public static BaseObject doSave(BaseObject object, Connection con) throws OMException {
    if (!object.isModified()) return object;
    if (object.isNew()) {
      doInsert(object, con);
      object.setNew(false);
    } else {
      doUpdate(object, con);
    }
    return object;
  }

  /**
   * Never throws: a close failure or a null result set is only logged, the fresh
   * NullPointerException serving to record the caller's stack.
   */
  public static void closeResultSet(ResultSet rs) {
    if (rs != null) {

      try {
        rs.close();
      } catch (SQLException e) {
        logger.error(strings[20], e);
      }
    } else {
      logger.error(strings[19], new NullPointerException());
    }
  }

  public static void closePreparedStmt(PreparedStatement ps) {
    if (ps != null) {

      try {
        ps.close();
      } catch (SQLException e) {
        logger.error(strings[18], e);
      }
    } else {
      logger.error(strings[17], new NullPointerException());
    }
  }

  /**
   * Unlike the result-set and statement closers, a failed close is thrown as OMException, while a
   * null connection is only logged.
   */
  public static void closeConnection(Connection con) throws OMException {
    if (con != null) {

      try {
        con.close();
      } catch (SQLException e) {
        throw new OMException(strings[16], e);
      }
    } else {
      logger.error(strings[15], new NullPointerException());
    }
  }

  /**
   * The connection is closed even when commit fails. An OMException from that close then replaces
   * the commit's exception.
   */
  public static void commitAndCloseConnection(Connection con) throws OMException {
    if (con != null) {

      try {
        con.commit();
      } catch (SQLException e) {
        throw new OMException(strings[28], e);
      } finally {
        closeConnection(con);
      }
    } else {
      logger.error(strings[15], new NullPointerException());
    }
  }

  /**
   * toCharArray returns a new array, which xorCharsToString then changes in place. Empty and
   * longer strings pass through unchanged.
   */
  private static char[] stringToChars(String encoded) {
    char[] chars = encoded.toCharArray();
    // a single-character string gets an extra mask on its only char
    if (chars.length < 2 && chars.length > 0) {
      chars[0] = (char) (chars[0] ^ 0x70);
    }
    return chars;
  }

  /**
   * Each char is XORed with a key chosen by its index mod 5, so the keys repeat every five chars;
   * for example, index 7 gives 7 % 5 = 2 and key 20. A one-char input has already been masked with
   * 0x70 and now gets key 4 as well. The result is interned, so equal results share one instance.
   */
  private static String xorCharsToString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 18;
          break;
        case 2:
          key = 20;
          break;
        case 3:
          key = 87;
          break;
        default:
          key = 112;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
