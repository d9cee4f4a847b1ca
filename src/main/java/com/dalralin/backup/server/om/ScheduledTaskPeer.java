package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * This is the peer. This actually queries the database to generate
 * other objects. doGets and such are in here.
 */
public class ScheduledTaskPeer
	extends Peer
{
	/**
	 * For Serialization compliance.
	 */
	private static final long serialVersionUID = 1L;
	
	private static Logger logger;
	
	/** Name of the scheduled task table. */
	protected static String TABLE_NAME;

	/** Table column for the scheduled task name. */
	protected static String SCHEDULED_TASK_NAME_COL;

	/** Table column for the task ID, most significant bits. */
	protected static String TASK_ID_MOST_COL;
	
	/** Table column for the task ID, least significant bits. */
	protected static String TASK_ID_LEAST_COL;
	
	/** Table column for the host ID, most significant bits. */
	protected static String HOST_ID_MOST_COL;
	
	/** Table column for the host ID, least significant bits. */
	protected static String HOST_ID_LEAST_COL;
	
	/** Table column for the task; this is a serialized binary blob. */
	protected static String TASK_COL;
	
	/** Table column for the recurrence; this is a serialized binary blob. */
	protected static String CRONTAB_ENTRY_COL;
	
	/** Table column for the flags. */
	protected static String FLAGS_COL;

	/** Table column for the creating user. */
	protected static String CREATED_BY_COL;

	/** Table column for the last editing user. */
	protected static String LAST_EDITED_BY_COL;
	
	/** Table column for the task type. */
	protected static String TASK_TYPE_COL;
	
	/** Table column for the recurrence type. */
	protected static String RECURRENCE_TYPE_COL;
	
	/** Table-qualified scheduled task name column. */
	protected static String SCHEDULED_TASK_NAME;
	
	/** Table-qualified task ID column, most significant bits. */
	protected static String TASK_ID_MOST;
	
	/** Table-qualified task ID column, least significant bits. */
	protected static String TASK_ID_LEAST;

	/** Table-qualified host ID column, most significant bits. */
	protected static String HOST_ID_MOST;
	
	/** Table-qualified host ID column, least significant bits. */
	protected static String HOST_ID_LEAST;
	
	/** Table-qualified task column. */
	protected static String TASK;
	
	/** Table-qualified recurrence column. */
	protected static String CRONTAB_ENTRY;

	/** Table-qualified flags column. */
	protected static String FLAGS;

	/** Table-qualified creating user column. */
	protected static String CREATED_BY;
	
	/** Table-qualified last editing user column. */
	protected static String LAST_EDITED_BY;
	
	/** Table-qualified task type column. */
	protected static String TASK_TYPE;
	
	/** Table-qualified recurrence type column. */
	protected static String RECURRENCE_TYPE;
	
	/** Number of columns for this respective data object. */
	protected static int numColumns;
	
	/** All columns for this respective data object. */
	protected static String[] COLUMNS;
	
	/** The SQL where clause for this respective data object. */
	protected static String WHERE_CLAUSE;

	/** The SQL select by primary key prepared statement where clause. */
	protected static String SELECT_PK_WHERE_CLAUSE;
	
	/** The INSERT SQL prepared statement. */
	private static String INSERT_STATEMENT;
	
	/** The UPDATE SQL prepared statement. */
	protected static String UPDATE_STATEMENT;
	
	/** The DELETE SQL prepared statement. */
	protected static String DELETE_STATEMENT;
	
	/** The generic select SQL prepared statement. */
	protected static String SELECT_STATEMENT;
	
	/** The select by primary key SQL prepared statement. */
	protected static String SELECT_PK_STATEMENT;
	
	/** Retrieve all tasks for a host. */
	protected static String SELECT_ALL_HOST_ID_STATEMENT;
	
	/** Retrieve all tasks of a certain type for a host. */
	protected static String SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT;
	
	/**
	 * Delete all ScheduledTasks associated with a given Host.
	 */
	protected static String DELETE_ALL_HOST_ID_STATEMENT;

	/**
	 * Retrieve all ScheduledTasks depending on flags.
	 */
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	
	/**
	 * Get the Task for a given scheduled task ID.
	 */
	protected static String SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT;

	protected static String UPDATE_LAST_RUN_FIELDS_STATEMENT;

	/** Encoded table of SQL fragments and messages, decoded at class load. */
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[39];
		for(int i = 0; i < strings.length; i++)
		{
			strings[i] = decode(toChars(""));
		}
		STRINGS = strings;
		
		logger = Logger.getLogger(ScheduledTaskPeer.class.getName());
		
		TABLE_NAME = decode(toChars(""));
		SCHEDULED_TASK_NAME_COL = decode(toChars(""));
		TASK_ID_MOST_COL = decode(toChars(""));
		TASK_ID_LEAST_COL = decode(toChars(""));
		HOST_ID_MOST_COL = decode(toChars(""));
		HOST_ID_LEAST_COL = decode(toChars(""));
		TASK_COL = decode(toChars(""));
		CRONTAB_ENTRY_COL = decode(toChars(""));
		FLAGS_COL = decode(toChars(""));
		CREATED_BY_COL = decode(toChars(""));
		LAST_EDITED_BY_COL = decode(toChars(""));
		TASK_TYPE_COL = decode(toChars(""));
		RECURRENCE_TYPE_COL = decode(toChars(""));
		
		SCHEDULED_TASK_NAME = TABLE_NAME + "" + SCHEDULED_TASK_NAME_COL;
		TASK_ID_MOST = TABLE_NAME + "" + TASK_ID_MOST_COL;
		TASK_ID_LEAST = TABLE_NAME + "" + TASK_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		TASK = TABLE_NAME + "" + TASK_COL;
		CRONTAB_ENTRY = TABLE_NAME + "" + CRONTAB_ENTRY_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		CREATED_BY = TABLE_NAME + "" + CREATED_BY_COL;
		LAST_EDITED_BY = TABLE_NAME + "" + LAST_EDITED_BY_COL;
		TASK_TYPE = TABLE_NAME + "" + TASK_TYPE_COL;
		RECURRENCE_TYPE = TABLE_NAME + "" + RECURRENCE_TYPE_COL;
		
		numColumns = 10;
		
		setup();
	}

	/**
	 * <p>Internal hook for initializing all of the class' constants,
	 * including the prepared statements.</p>
	 */
	protected static void setup()
	{
		ScheduledTaskPeer peer = new ScheduledTaskPeer();
		
		COLUMNS = new String[numColumns];
		COLUMNS[0] = SCHEDULED_TASK_NAME;
		COLUMNS[1] = TASK;
		COLUMNS[2] = CRONTAB_ENTRY;
		COLUMNS[3] = FLAGS;
		COLUMNS[4] = CREATED_BY;
		COLUMNS[5] = LAST_EDITED_BY;
		COLUMNS[6] = HOST_ID_MOST;
		COLUMNS[7] = HOST_ID_LEAST;
		COLUMNS[8] = TASK_TYPE;
		COLUMNS[9] = RECURRENCE_TYPE;
		
		// Initialize where clauses for finding the row.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		// Initialize standard statements
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = STRINGS[15] + TABLE_NAME;
		
		// Initialize big insert statement.
		INSERT_STATEMENT = STRINGS[25] + TABLE_NAME
			+ STRINGS[18] + SCHEDULED_TASK_NAME + STRINGS[21]
			+ TASK + STRINGS[21] + CRONTAB_ENTRY
			+ STRINGS[21] + FLAGS + STRINGS[21] + CREATED_BY
			+ STRINGS[21] + LAST_EDITED_BY + STRINGS[21]
			+ HOST_ID_MOST + STRINGS[21]
			+ HOST_ID_LEAST + STRINGS[21]
			+ TASK_TYPE
			+ STRINGS[21] + RECURRENCE_TYPE
			+ STRINGS[21] + TASK_ID_MOST
			+ STRINGS[21] + TASK_ID_LEAST + STRINGS[11];
		
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		
		// Initialize specialized select statements
		StringBuffer selectAllHostID = new StringBuffer(SELECT_STATEMENT);
		selectAllHostID.append(" ");
		selectAllHostID.append(STRINGS[9]);
		selectAllHostID.append(HOST_ID_MOST);
		selectAllHostID.append(STRINGS[8]);
		selectAllHostID.append(HOST_ID_LEAST);
		selectAllHostID.append(STRINGS[20]);
		selectAllHostID.append("");
		selectAllHostID.append(STRINGS[13]);
		selectAllHostID.append(SCHEDULED_TASK_NAME);
		SELECT_ALL_HOST_ID_STATEMENT = selectAllHostID.toString();
		
		StringBuffer selectAllHostIDTaskType = new StringBuffer(SELECT_STATEMENT);
		selectAllHostIDTaskType.append(" ");
		selectAllHostIDTaskType.append(STRINGS[9]);
		selectAllHostIDTaskType.append(HOST_ID_MOST);
		selectAllHostIDTaskType.append(STRINGS[8]);
		selectAllHostIDTaskType.append(HOST_ID_LEAST);
		selectAllHostIDTaskType.append(STRINGS[20]);
		selectAllHostIDTaskType.append(STRINGS[12]);
		selectAllHostIDTaskType.append(TASK_TYPE);
		selectAllHostIDTaskType.append(STRINGS[20]);
		selectAllHostIDTaskType.append("");
		selectAllHostIDTaskType.append(STRINGS[13]);
		selectAllHostIDTaskType.append(SCHEDULED_TASK_NAME);
		SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT = selectAllHostIDTaskType
				.toString();
		
		StringBuffer deleteAllHostID = new StringBuffer(STRINGS[19]);
		deleteAllHostID.append(TABLE_NAME);
		deleteAllHostID.append(STRINGS[23]);
		deleteAllHostID.append(HOST_ID_MOST);
		deleteAllHostID.append(STRINGS[8]);
		deleteAllHostID.append(HOST_ID_LEAST);
		deleteAllHostID.append(STRINGS[22]);
		DELETE_ALL_HOST_ID_STATEMENT = deleteAllHostID.toString();
		
		StringBuffer selectByFlags = new StringBuffer(SELECT_STATEMENT);
		selectByFlags.append(" ");
		selectByFlags.append(STRINGS[9]);
		selectByFlags.append(STRINGS[14] + FLAGS + STRINGS[17]);
		selectByFlags.append(STRINGS[20]);
		selectByFlags.append("");
		selectByFlags.append(STRINGS[13]);
		selectByFlags.append(SCHEDULED_TASK_NAME);
		SELECT_ALL_BY_FLAGS_STATEMENT = selectByFlags.toString();
		
		SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT = STRINGS[24]
			+ TASK_COL + STRINGS[16] + TABLE_NAME + STRINGS[23]
			+ TASK_ID_MOST + STRINGS[8] + TASK_ID_LEAST + STRINGS[10];
	}

	/**
	 * <p>Internal function for initializing the WHERE clause up for 
	 * <code>doGetByPKPS()</code>.</p>
	 */
	static protected String initSelectPKWhereClause()
	{
		StringBuffer buf = new StringBuffer(STRINGS[9]);
		buf.append(TASK_ID_MOST);
		buf.append(STRINGS[8]);
		buf.append(TASK_ID_LEAST);
		buf.append(STRINGS[20]);
		buf.append("");
		return buf.toString();
	}

	/**
	 * <p>Internal function for initializing the WHERE clause for finding
	 * the row.</p>
	 */
	static protected String initWhereClause()
	{
		StringBuffer buf = new StringBuffer(STRINGS[9]);
		buf.append(TASK_ID_MOST);
		buf.append(STRINGS[8]);
		buf.append(TASK_ID_LEAST);
		buf.append(STRINGS[10]);
		return buf.toString();
	}
	
	@Override
	protected BaseObject newObject()
	{
		return new ScheduledTask(new UUID());
	}
	
	@Override
	protected void obj2Statement(BaseObject object, PreparedStatement statement)
			throws SQLException
	{
		BaseScheduledTask scheduledTask = (BaseScheduledTask) object;
		
		statement.setString(1, scheduledTask
				.getScheduledTaskName());

		// Get the byte array to insert.
		ByteArrayInputStream task;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(scheduledTask.getTask());
			task = new ByteArrayInputStream(baos.toByteArray());
		}
		catch(Exception cnfe)
		{
			logger.error(STRINGS[30], cnfe);
			throw new SQLException(STRINGS[30]);
		}
		statement.setBinaryStream(2, task, +task.available());
		
		ByteArrayInputStream crontab;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(scheduledTask.getRecurrence());
			crontab = new ByteArrayInputStream(baos.toByteArray());
		}
		catch (Exception cnfe)
		{
			logger.error(STRINGS[31], cnfe);
			throw new SQLException(STRINGS[31]);
		}
		statement.setBinaryStream(3, crontab, +crontab.available());
		
		statement.setInt(4, scheduledTask.getFlags());
		statement.setString(5, scheduledTask.getCreatedBy());
		
		statement.setString(6, scheduledTask
				.getLastEditedBy());
		
		if(scheduledTask.getHost() != null)
		{
			statement.setLong(7, scheduledTask.getHost()
					.getHostID().getMostSignificantBits());
			statement.setLong(8, scheduledTask.getHost()
					.getHostID().getLeastSignificantBits());
		}
		else
		{
			statement.setNull(7, Types.BIGINT);
			statement.setNull(8, Types.BIGINT);
		}
		
		statement.setString(9, scheduledTask.getTaskType());
		statement.setInt(10, scheduledTask
				.getRecurrenceType());
		
		statement.setLong(11, scheduledTask
				.getScheduledTaskID().getMostSignificantBits());
		statement.setLong(12, scheduledTask
				.getScheduledTaskID().getLeastSignificantBits());
	}
	
	/**
	 * <p>Internal hook for having the object take data from the result set,
	 * then put it into the object.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p> 
	 */
	@Override
	protected void rs2Obj(BaseObject object, ResultSet rs)
			throws OMException, SQLException
	{
		BaseScheduledTask scheduledTask = (BaseScheduledTask) object;
		
		scheduledTask.setScheduledTaskName(rs
				.getString(SCHEDULED_TASK_NAME_COL));
		scheduledTask.setScheduledTaskID(new UUID(rs
				.getLong(TASK_ID_MOST_COL), rs.getLong(TASK_ID_LEAST_COL)));
		
		// Get the crontab entry.
		InputStream crontabStream = rs.getBinaryStream(CRONTAB_ENTRY_COL);
		Recurrence crontab;
		try
		{
			ObjectInputStream ois = new ObjectInputStream(crontabStream);
			crontab = (Recurrence) ois.readObject();
			if(logger.isDebugEnabled())
			{
				logger.debug(STRINGS[27] + crontab);
			}
		}
		catch(Exception cnfe)
		{
			logger.error(STRINGS[28], cnfe);
			throw new SQLException(STRINGS[28]);
		}
		scheduledTask.setRecurrence(crontab);
		
		scheduledTask.setFlags(rs.getInt(FLAGS_COL));
		scheduledTask.setCreatedBy(rs.getString(CREATED_BY_COL));
		scheduledTask.setLastEditedBy(rs.getString(LAST_EDITED_BY_COL));
		
		// Get the host.
		scheduledTask.setHost(null);
		long hostIdMost = rs.getLong(HOST_ID_MOST_COL);
		boolean hostIdMostNan = rs.wasNull();
		long hostIdLeast = rs.getLong(HOST_ID_LEAST_COL);
		boolean hostIdLeastNan = rs.wasNull();
		if(hostIdMostNan || hostIdLeastNan)
		{
			scheduledTask.setHost(null);
		}
		else
		{
			try
			{
				scheduledTask.setHost(HostPeer
						.doGetByPKIncludeDeleted(new UUID(hostIdMost,
								hostIdLeast)));
			}
			catch(OMNotFoundException onfe)
			{
				throw new OMException(STRINGS[29], onfe);
			}
		}
		
		scheduledTask.setTaskType(rs.getString(TASK_TYPE_COL));
		scheduledTask.setRecurrenceType(rs.getInt(RECURRENCE_TYPE_COL));
		if(rs.wasNull())
		{
			scheduledTask.setRecurrenceType(-1);
		}
		
		markObjectSaved(object);
	}
	
	/**
	 * <p>Internal hook to sets the primary key on the prepared
	 * statement.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p> 
	 */
	@Override
	protected void psSetPK(BaseObject object, PreparedStatement stmt)
			throws SQLException
	{
		BaseScheduledTask scheduledTask = (BaseScheduledTask) object;
		
		stmt.setLong(1, scheduledTask.getScheduledTaskID()
				.getMostSignificantBits());
		stmt.setLong(2, scheduledTask.getScheduledTaskID()
				.getLeastSignificantBits());
	}
	
	//
	// Accessors for internal logistics
	//
	
	/**
	 * <p>Internal hook for accessing protected <code>COLUMNS</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>DATABASE_NAME</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getDATABASE_NAME()
	{
		return DATABASE_NAME;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>DELETE_STATEMENT</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getDELETE_STATEMENT()
	{
		return DELETE_STATEMENT;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>INSERT_STATEMENT</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>numColumns</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected int getNumColumns()
	{
		return numColumns;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>PRIMARYKEY</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getPRIMARYKEY()
	{
		return PRIMARYKEY;
	}
	
	/**
	 * <p>Internal hook for accessing protected 
	 * <code>SELECT_PK_STATEMENT</code> field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getSELECT_PK_STATEMENT()
	{
		return SELECT_PK_STATEMENT;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>SELECT_STATEMENT</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getSELECT_STATEMENT()
	{
		return SELECT_STATEMENT;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>TABLE_NAME</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getTABLE_NAME()
	{
		return TABLE_NAME;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>UPDATE_STATEMENT</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getUPDATE_STATEMENT()
	{
		return UPDATE_STATEMENT;
	}
	
	/**
	 * <p>Internal hook for accessing protected <code>WHERE_CLAUSE</code>
	 * field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}
	
	/**
	 * <p>Internal hook for accessing protected
	 * <code>SELECT_PK_WHERE_CLAUSE</code> field.</p>
	 * <p>This is defined by the individual elements of the <code>om</code> 
	 * layer.</p>
	 */
	@Override
	protected String getSELECT_PK_WHERE_CLAUSE()
	{
		return SELECT_PK_WHERE_CLAUSE;
	}
	
	//
	// Major actions here
	//
	
	/**
	 * <p>Inserts the scheduled task using the given prepared
	 * statement.</p>
	 */
	@Override
	protected void _doInsertPS(BaseObject object, PreparedStatement stmt)
			throws OMException
	{
		ResultSet rs = null;
		BaseScheduledTask scheduledTask = (BaseScheduledTask) object;
		
		try
		{
			// Write in the object for the fields
			obj2Statement(scheduledTask, stmt);
			
			// Actually do the update
			stmt.executeUpdate();
		}
		catch(SQLException se)
		{
			throw new OMException(STRINGS[26], se);
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
			}
			catch(SQLException se)
			{
				// No-op.
			}
		}
		
		markObjectSaved(object);
	}
	
	/**
	 * <p>This internal method retrieves a task by primary key using 
	 * a given prepared statement.</p>
	 * <p>This is called by doGetByPK(UUID,Connection).</p>
	 */
	private static ScheduledTask doGetByPKPS(UUID pk, PreparedStatement ps)
			throws OMException, OMNotFoundException
	{
		ScheduledTask scheduledTask = new ScheduledTask(pk); 
		
		if(logger.isDebugEnabled())
		{
			logger.debug(STRINGS[35] + pk.toString() + "");
		}
		
		try
		{
			ps.setLong(1, pk.getMostSignificantBits());
			ps.setLong(2, pk.getLeastSignificantBits());
			
			_doSelect(scheduledTask, ps);
		}
		catch (SQLException se)
		{
			throw new OMException(STRINGS[34], se);
		}
		
		return scheduledTask;
	}
	
	public static ScheduledTask doGetByPK(UUID pk) throws OMException,
			OMNotFoundException
	{
		ScheduledTask scheduledTask = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			scheduledTask = doGetByPK(pk, conn);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[33], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		
		return scheduledTask;
	}
	
	public static ScheduledTask doGetByPK(UUID pk, Connection conn)
			throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		ScheduledTask scheduledTask = null;
		try
		{
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			
			scheduledTask = doGetByPKPS(pk, ps);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[7], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return scheduledTask;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks associated with a given Host.</p>
	 */
	public static Records doGetAllHost(Host host, int offset, int maxResults)
			throws OMException, OMNotFoundException
	{
		Records scheduledTasks = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			scheduledTasks = doGetAllHost(host, conn, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[33], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks associated with a given host.</p>
	 */
	public static Records doGetAllHost(Host host, Connection conn, int offset,
			int maxResults) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records scheduledTasks = null;
		try
		{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
			
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID()
					.getLeastSignificantBits());
			
			scheduledTasks = _doMultipleSelect(new ScheduledTaskPeer(),
					ps, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[4], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks in the DB associated with 
	 * a given Host and Task type.</p>
	 */
	public static Records doGetAllHostTaskType(Host host, String taskType,
			int offset, int maxResults) throws OMException, OMNotFoundException
	{
		Records scheduledTasks = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			scheduledTasks = doGetAllHostTaskType(host, taskType, conn,
					offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[33], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks of a certain type from the DB 
	 * associated with a given Host.</p>
	 */
	public static Records doGetAllHostTaskType(Host host, String taskType,
			Connection conn, int offset, int maxResults) throws OMException,
			OMNotFoundException
	{
		PreparedStatement ps = null;
		Records scheduledTasks = null;
		try
		{
			ps = Peer.prepareSelectStatement(conn,
					SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT);
			
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID()
					.getLeastSignificantBits());
			ps.setString(3, taskType);
			
			scheduledTasks = _doMultipleSelect(new ScheduledTaskPeer(),
					ps, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[37], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>Retrieve literally everything in the entire database of this sort.</p>
	 */
	public static Records doGetAll(int offset, int maxResults)
			throws OMException, OMNotFoundException
	{
		Records scheduledTasks = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			scheduledTasks = doGetAll(conn, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[33], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		
		return scheduledTasks;
	}
	
	public static Records doGetAll(Connection conn, int offset, int maxResults)
			throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records scheduledTasks = null;
		try
		{
			ps = Peer.prepareSelectStatement(conn, SELECT_STATEMENT);
			
			scheduledTasks = _doMultipleSelect(new ScheduledTaskPeer(),
					ps, offset, maxResults);
		}
		catch (SQLException sqle)
		{
			throw new OMException(STRINGS[32], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks that have the enabled flag
	 * (<code>1</code>) set.</p>
	 */
	public static Records doGetAllEnabled(int offset, int maxResults)
			throws OMException, OMNotFoundException
	{
		Records scheduledTasks = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			scheduledTasks = doGetByFlags(0x1, conn, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[33], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks that are associated with
	 * the given flags.</p>
	 */
	public static Records doGetByFlags(int flags, int offset, int maxResults)
			throws OMException, OMNotFoundException
	{
		Records scheduledTasks = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			scheduledTasks = doGetByFlags(flags, conn, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[33], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>This retrieves all ScheduledTasks from the DB associated with 
	 * the given flags, using a given connection.</p>
	 */
	public static Records doGetByFlags(int flags, Connection conn, 
			int offset, int maxResults) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records scheduledTasks = null;
		try
		{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			if(logger.isDebugEnabled())
			{
				logger.debug(STRINGS[0] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[1]
						+ ps.getParameterMetaData().getParameterCount());
			}
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			scheduledTasks = _doMultipleSelect(new ScheduledTaskPeer(),
					ps, offset, maxResults);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[2], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return scheduledTasks;
	}
	
	/**
	 * <p>Deletes ScheduledTasks associated with a host.</p>
	 */
	public static int doDeleteAllByHost(Host clientData)
			throws OMException
	{
		return doDeleteAllByHost(clientData.getHostID());
	}
	
	/**
	 * <p>Deletes ScheduledTasks associated with a host.</p>
	 */
	public static int doDeleteAllByHost(UUID hostID) throws OMException
	{
		Connection conn = null;
		int rowsAffected;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			rowsAffected = doDeleteAllByHost(hostID, conn);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[38], sqle);
		}
		finally
		{
			commitAndCloseConnection(conn);
		}
		
		return rowsAffected;
	}
	
	/**
	 * <p>Deletes ScheduledTasks associated with a host.</p>
	 */
	public static int doDeleteAllByHost(UUID hostID, Connection conn)
			throws OMException
	{
		PreparedStatement ps = null;
		int rowsAffected = 0;
		try
		{
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_HOST_ID_STATEMENT);
			
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			rowsAffected = ps.executeUpdate();
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[36], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return rowsAffected;
	}
	
	/**
	 * <p>Returns the <code>Task</code> for a given ScheduledTask.</p>
	 */
	public static Task doGetTaskForScheduledTask(BaseScheduledTask clientData)
			throws OMException, OMNotFoundException
	{
		return doGetTaskForScheduledTask(clientData.getScheduledTaskID());
	}
	
	/**
	 * <p>Returns the request <code>Task</code> for a given 
	 * ScheduledTask.</p>
	 */
	public static Task doGetTaskForScheduledTask(UUID scheduledTaskID)
			throws OMException, OMNotFoundException
	{
		Task task = null;
		Connection conn = null;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			task = doGetTaskForScheduledTask(scheduledTaskID, conn);
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[3], sqle);
		}
		finally
		{
			commitAndCloseConnection(conn);
		}
		
		return task;
	}
	
	/**
	 * <p>Returns the request <code>Task</code> for a given 
	 * ScheduledTask.</p>
	 */
	public static Task doGetTaskForScheduledTask(UUID scheduledTaskID,
			Connection conn)
			throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Task task = null;
		
		InputStream taskStream = null;
		
		try
		{
			ps = Peer.prepareSelectStatement(conn,
					SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT);
			
			ps.setLong(1, scheduledTaskID
					.getMostSignificantBits());
			ps.setLong(2, scheduledTaskID
					.getLeastSignificantBits());
			rs = ps.executeQuery();
			if(rs.next())
			{
				taskStream = rs.getBinaryStream(TASK_COL);
			}
			else
			{
				throw Peer.getOMNFE();
			}
			
			try
			{
				ObjectInputStream ois = new ObjectInputStream(taskStream);
				task = (Task) ois.readObject();
			}
			catch(Exception cnfe)
			{
				throw new OMException(STRINGS[6], cnfe);
			}
			task.init(); // Initialize.
		}
		catch(SQLException sqle)
		{
			throw new OMException(STRINGS[5], sqle);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		
		return task;
	}

	/**
	 * First step of decoding an entry of the string table.
	 */
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		int length;
		do
		{
			length = chars.length;
			if(length != 1)
			{
				return chars;
			}
		}
		while(length == 0);
		chars[0] ^= 0x74;
		return chars;
	}

	/**
	 * Second step of decoding an entry of the string table: XORs every
	 * character with a repeating five-value key.
	 */
	private static String decode(char[] chars)
	{
		if (chars.length == 0) return "";
		int i = 0;
		do
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 83;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 116;
					break;
			}
			chars[i] ^= key;
			i++;
		}
		while(i < chars.length);
		return new String(chars).intern();
	}
}
