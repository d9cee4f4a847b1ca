/*
 * Stores and loads task runs and their log messages in a relational database through JDBC, turning
 * rows into TaskRun objects and TaskLogMsg values and back. When the class loads, a table of
 * masked string literals is unmasked, column names are derived from it, and setup() then builds
 * each SQL text once into static fields that later calls only read. Most public operations come in
 * pairs. One opens an embedded connection from DataEngine and closes it itself, committing for
 * writes; the other runs on a caller's Connection and leaves commit and closing to that caller.
 * Writes bind values through obj2Statement and reads map rows through rs2Obj, while the serialized
 * Task sits in its own column that only doGetTaskForTaskRun reads back.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Peer subclass that supplies the table-specific parts for task runs: the column list, the
 * statements, the row mapping and the primary-key binding. It declares no instance fields. A
 * throwaway instance made with new TaskRunPeer() is therefore enough whenever a Peer helper needs
 * an object whose overridden methods describe this table.
 */
public class TaskRunPeer extends Peer {
	
	private static final long serialVersionUID = 1L;
	
	// masked string table, unmasked once when the class is loaded
	private static final String[] encodedStrings = {
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
		decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars(""))
	};
	
	private static Logger logger = Logger.getLogger(TaskRunPeer.class.getName());
	
	/**
	 * Unqualified table name. It also goes into every qualified column name below, so it must be
	 * assigned before them, which the textual order of the static initializers guarantees.
	 */
	protected static String TABLE_NAME=decode(toKeyChars(""));
	/**
	 * Unlike the other column names, this one is read from entry 23 of the string table, which
	 * must already be filled when this line runs. Entry 23 is also the first column the
	 * log-message readers pass to TaskLogMsg, so the two names are the same text.
	 */
	protected static String TASK_RUN_ID_COL=encodedStrings[23];
	protected static String SCHEDULED_TASK_ID_MOST_COL=decode(toKeyChars(""));
	protected static String SCHEDULED_TASK_ID_LEAST_COL=decode(toKeyChars(""));
	protected static String HOST_ID_MOST_COL=decode(toKeyChars(""));
	protected static String HOST_ID_LEAST_COL=decode(toKeyChars(""));
	protected static String TASK_NAME_COL=decode(toKeyChars(""));
	protected static String TASK_DESCRIPTION_COL=decode(toKeyChars(""));
	protected static String RUN_STATE_COL=decode(toKeyChars(""));
	protected static String STATUS_MESSAGE_COL=decode(toKeyChars(""));
	protected static String PROGRESS_COL=decode(toKeyChars(""));
	protected static String TIME_STARTED_COL=decode(toKeyChars(""));
	protected static String TIME_ENDED_COL=decode(toKeyChars(""));
	protected static String TASK_COL=decode(toKeyChars(""));
	protected static String RUN_BY_COL=decode(toKeyChars(""));
	protected static String CLUSTER_NODE_ID_MOST_COL=decode(toKeyChars(""));
	protected static String CLUSTER_NODE_ID_LEAST_COL=decode(toKeyChars(""));
	
	/**
	 * Each qualified name joins TABLE_NAME with a bare column name. The INSERT, UPDATE and WHERE
	 * texts use these qualified forms, while SELECT_STATEMENT and the ResultSet lookups in rs2Obj
	 * use the bare *_COL forms, so a renamed column has to be changed in both families.
	 */
	protected static String TASK_RUN_ID = TABLE_NAME + "" + TASK_RUN_ID_COL;
	protected static String SCHEDULED_TASK_ID_MOST = TABLE_NAME + "" + SCHEDULED_TASK_ID_MOST_COL;
	protected static String SCHEDULED_TASK_ID_LEAST = TABLE_NAME + "" + SCHEDULED_TASK_ID_LEAST_COL;
	protected static String HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
	protected static String TASK_NAME = TABLE_NAME + "" + TASK_NAME_COL;
	protected static String TASK_DESCRIPTION = TABLE_NAME + "" + TASK_DESCRIPTION_COL;
	protected static String RUN_STATE = TABLE_NAME + "" + RUN_STATE_COL;
	protected static String STATUS_MESSAGE = TABLE_NAME + "" + STATUS_MESSAGE_COL;
	protected static String PROGRESS = TABLE_NAME + "" + PROGRESS_COL;
	protected static String TIME_STARTED = TABLE_NAME + "" + TIME_STARTED_COL;
	protected static String TIME_ENDED = TABLE_NAME + "" + TIME_ENDED_COL;
	protected static String TASK = TABLE_NAME + "" + TASK_COL;
	protected static String RUN_BY = TABLE_NAME + "" + RUN_BY_COL;
	protected static String CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
	protected static String CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
	
	
	/**
	 * Replaced in setup() by a text built from entries 81 and 90 around TASK_RUN_ID and
	 * TABLE_NAME. doGetByTaskRunFilter appends the filter to it and reads only TASK_RUN_ID_COL
	 * from the resulting rows.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT = "";
	
	/**
	 * Matches the length of COLUMNS and the 15 values obj2Statement binds for an insert. The task
	 * run ID is not counted because the insert leaves that value for the database to generate.
	 */
	protected static int numColumns = 15;
	protected static String COLUMNS[] = null;
	/**
	 * This field and every statement field below it stay null until the static block runs setup().
	 * No static initializer placed above that block may read them.
	 */
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	/**
	 * Private, unlike its neighbours, so Peer reaches it only through getINSERT_STATEMENT().
	 */
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_TASK_ID_STATEMENT = null;
	protected static String SELECT_TASK_LOG_MSGS_STATEMENT = null;
	protected static String SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_FINISHED_TASK_ID_STATEMENT = null;
	protected static String SELECT_ALL_TASK_RUN_STATE_STATEMENT = null;
	protected static String SET_TASK_ID_NULL_STATEMENT = null;
	protected static String SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = null;
	protected static String SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = null;
	protected static String SELECT_LAST_STARTED_HOST_ID_STATEMENT = null;
	protected static String SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = null;
	protected static String SELECT_LAST_ENDED_HOST_ID_STATEMENT = null;
	protected static String SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = null;
	protected static String SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = null;
	protected static String SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = null;
	protected static String SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = null;
	protected static String SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = null;
	protected static String SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = null;
	protected static String DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = null;
	protected static String DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT= null;
	protected static String UPDATE_PROGRESS_STATEMENT = null;
	protected static String UPDATE_RUN_STATE_STATEMENT = null;
	
	protected static String SELECT_UNFINISHED_TASKS = null;	
	protected static String SELECT_UNFINISHED_TASKS_BY_STATE = null;
	
	protected static String UPDATE_CLUSTER_NODE_ID_STATEMENT = null;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
	protected static String SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = null;
	protected static String SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = null;
	protected static String SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = null;
	
	protected static String DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT=null;
	protected static String DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT=null;
	protected static String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT=null;
	protected static String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT=null;
	
	static {
		// Static initializers run in textual order, so this call sees encodedStrings and every
		// column name already set. Moving any of those declarations below this block would leave
		// setup() joining nulls into its statements.
		setup();
	}
	
	
	/**
	 * Loads one task run by key with a statement the caller has already prepared from
	 * SELECT_PK_STATEMENT. This lets doGetByTaskRunFilter reuse one prepared statement for many
	 * rows. The caller keeps ownership of ps and closes it; this method only binds it and reads
	 * through it.
	 */
	private static TaskRun doGetByPKPS(long taskRunID, PreparedStatement ps)throws OMException, OMNotFoundException{
		// The ID is set up front only as a starting value; rs2Obj overwrites it with the ID read
		// from the row.
		TaskRun obj = new TaskRun(taskRunID);
		if(logger.isDebugEnabled()) {
			// Guarded so the message concatenation runs only when debug logging is enabled.
			logger.debug(encodedStrings[59]+Long.toString(taskRunID)+"");
		}
		try {
			// Parameter 1 is the single placeholder that SELECT_PK_WHERE_CLAUSE contributes to the
			// primary-key select.
			ps.setLong(1, taskRunID);
			_doSelect(obj, ps);
		}catch(SQLException sqle){
			// Only SQL failures are wrapped here; anything else _doSelect throws, such as its
			// not-found exception, passes through unchanged.
			throw new OMException(encodedStrings[58], sqle);
		}
		return obj;
	}	
	
	/**
	 * Builds every SQL text from the unmasked string entries and the column names, storing each in
	 * a static field. It runs once, from the static block. The order inside matters: WHERE_CLAUSE
	 * must exist before the update texts near the end embed it, and SELECT_STATEMENT must exist
	 * before the many queries that start from it. The peer instance is passed to the init* helpers
	 * so they can read this class's overridden getters.
	 */
	protected static void setup(){
		BaseObject base = null;
		TaskRunPeer peer = new TaskRunPeer();
		// COLUMNS order is also the parameter order of obj2Statement and of INSERT_STATEMENT. That
		// order is host ID halves, scheduled-task halves, name, description, run state, status
		// message, progress, start, end, serialized task, run-by, then cluster-node halves.
		// Changing one of the three without the others shifts every bound value by position.
		COLUMNS = new String[numColumns];
		COLUMNS[0]=HOST_ID_MOST;
		COLUMNS[1]=HOST_ID_LEAST;		
		COLUMNS[2]=SCHEDULED_TASK_ID_MOST;
		COLUMNS[3]=SCHEDULED_TASK_ID_LEAST;
		COLUMNS[4]=TASK_NAME;
		COLUMNS[5]=TASK_DESCRIPTION;
		COLUMNS[6]=RUN_STATE;
		COLUMNS[7]=STATUS_MESSAGE;
		COLUMNS[8]=PROGRESS;
		COLUMNS[9]=TIME_STARTED;
		COLUMNS[10]=TIME_ENDED;
		COLUMNS[11]=TASK;
		COLUMNS[12]=RUN_BY;
		COLUMNS[13]=CLUSTER_NODE_ID_MOST;
		COLUMNS[14]=CLUSTER_NODE_ID_LEAST;
		
		
		// WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE end up as the same text, so updates and
		// primary-key reads both match on the task run ID alone.
		WHERE_CLAUSE = initWhereClause();		
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		// Both helpers receive the peer so they can ask it for this table's column list and key
		// clause.
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		
		// The plain select lists TASK_RUN_ID_COL and 14 of the data columns but leaves out
		// TASK_COL, so ordinary reads never pull the serialized task. rs2Obj reads exactly these
		// 15 bare names.
		StringBuffer sbSelect = new StringBuffer(encodedStrings[77]);
		sbSelect.append(TASK_RUN_ID_COL).append(encodedStrings[74]);
		sbSelect.append(HOST_ID_MOST_COL).append(encodedStrings[74]);
		sbSelect.append(HOST_ID_LEAST_COL).append(encodedStrings[74]);
		sbSelect.append(SCHEDULED_TASK_ID_MOST_COL).append(encodedStrings[74]);
		sbSelect.append(SCHEDULED_TASK_ID_LEAST_COL).append(encodedStrings[74]);
		sbSelect.append(TASK_NAME_COL).append(encodedStrings[74]);
		sbSelect.append(TASK_DESCRIPTION_COL).append(encodedStrings[74]);
		sbSelect.append(RUN_STATE_COL).append(encodedStrings[74]);
		sbSelect.append(STATUS_MESSAGE_COL).append(encodedStrings[74]);
		sbSelect.append(PROGRESS_COL).append(encodedStrings[74]);
		sbSelect.append(TIME_STARTED_COL).append(encodedStrings[74]);
		sbSelect.append(TIME_ENDED_COL).append(encodedStrings[74]);
		// TASK_COL is deliberately skipped between TIME_ENDED_COL and RUN_BY_COL; only
		// SELECT_TASK_BY_TASK_RUN_ID_STATEMENT reads that column.
		sbSelect.append(RUN_BY_COL).append(encodedStrings[74]);
		sbSelect.append(CLUSTER_NODE_ID_MOST_COL).append(encodedStrings[74]);
		sbSelect.append(CLUSTER_NODE_ID_LEAST_COL);		
		// Entry 33 sits between the column list and TABLE_NAME. The same entry plays that role in
		// the task-by-ID, older-than and log-filter texts below.
		sbSelect.append(encodedStrings[33]).append(TABLE_NAME);
		
		
		SELECT_STATEMENT = sbSelect.toString();
		
		// Only the task run ID comes back from this text. doGetByTaskRunFilter fetches each full
		// row by primary key afterwards.
		OPTIMIZED_FILTER_SELECT_STATEMENT = encodedStrings[81]  + TASK_RUN_ID + encodedStrings[90]+TABLE_NAME;
		// TASK_RUN_ID is absent from the insert list, and _doInsertPS reads the generated key back
		// after executing it. The 15 qualified columns here follow the same order as COLUMNS.
		INSERT_STATEMENT = encodedStrings[71]+TABLE_NAME+encodedStrings[94]+
				HOST_ID_MOST+encodedStrings[74]+
				HOST_ID_LEAST+encodedStrings[74]+
				SCHEDULED_TASK_ID_MOST+encodedStrings[74]+
				SCHEDULED_TASK_ID_LEAST+encodedStrings[74]+
				TASK_NAME+encodedStrings[74]+
				TASK_DESCRIPTION+encodedStrings[74]+
				RUN_STATE+encodedStrings[74]+
				STATUS_MESSAGE+encodedStrings[74]+
				PROGRESS+encodedStrings[74]+
				TIME_STARTED+encodedStrings[74]+
				TIME_ENDED+encodedStrings[74]+
				TASK+encodedStrings[74]+
				RUN_BY+encodedStrings[74]+
				CLUSTER_NODE_ID_MOST+encodedStrings[74]+
				CLUSTER_NODE_ID_LEAST+encodedStrings[86]; 
		// Built by a helper from the peer, after SELECT_STATEMENT and the key clause are set.
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		StringBuffer sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);		
		// Every filtered query below starts from SELECT_STATEMENT, a space and entry 57, the same
		// entry that opens the primary-key clause.
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		// Callers bind the two host ID halves as parameters 1 and 2, most significant half first.
		sbSelectAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]).append(HOST_ID_LEAST);
		sbSelectAllStatement.append(encodedStrings[89]).append(TIME_STARTED).append(encodedStrings[15]);
		SELECT_ALL_HOST_ID_STATEMENT = sbSelectAllStatement.toString();
		
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		// The run-state value 1 is written into the text itself rather than bound. Callers of this
		// query therefore bind only the task name and the two host halves, as parameters 1 to 3.
		sbSelectAllStatement.append(RUN_STATE).append(encodedStrings[67]).append(1).append(encodedStrings[96]);
		sbSelectAllStatement.append(encodedStrings[66]).append(TASK_NAME).append("").append(encodedStrings[68]);
		sbSelectAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]).append(HOST_ID_LEAST);
		sbSelectAllStatement.append(encodedStrings[89]).append(TIME_ENDED).append(encodedStrings[15]);
		SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = sbSelectAllStatement.toString();
		
		
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		// Callers bind one int, the run state, as parameter 1.
		sbSelectAllStatement.append(RUN_STATE).append(encodedStrings[89]);		
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[15]);
		SELECT_ALL_TASK_RUN_STATE_STATEMENT = sbSelectAllStatement.toString();
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		// The scheduled-task halves are parameters 1 and 2 for the by-task queries; the run-state
		// variant built next adds the state as parameter 3.
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[89]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[15]);
		SELECT_ALL_TASK_ID_STATEMENT = sbSelectAllStatement.toString();
		
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[26]);
		sbSelectAllStatement.append(RUN_STATE).append(encodedStrings[56]);
		SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = sbSelectAllStatement.toString();
		
		// Same conditions as the previous query plus TASK_RUN_ID as a fourth, bound from the task
		// run to leave out of the result.
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[26]);
		sbSelectAllStatement.append(RUN_STATE).append(encodedStrings[26]);
		sbSelectAllStatement.append(TASK_RUN_ID).append(encodedStrings[84]);
		SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = sbSelectAllStatement.toString();
		
		// Starts from entry 65, the entry the three update texts near the end also begin with, and
		// names the scheduled-task columns twice. doRemoveAllFromScheduledTask binds only two
		// values, the halves of the scheduled task ID.
		sbSelectAllStatement = new StringBuffer(encodedStrings[65]);
		sbSelectAllStatement.append(TABLE_NAME).append(" ").append(encodedStrings[95]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[79]).append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[63]);
		sbSelectAllStatement.append(encodedStrings[57]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]).append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[100]);
		SET_TASK_ID_NULL_STATEMENT = sbSelectAllStatement.toString();
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		// Entry 97 follows TIME_ENDED, then entry 96, the joiner used between conditions
		// elsewhere. Callers bind only the scheduled-task halves.
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[97]).append(encodedStrings[96]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]).append(SCHEDULED_TASK_ID_LEAST);
		sbSelectAllStatement.append(encodedStrings[89]).append(TIME_ENDED).append(encodedStrings[15]);
		SELECT_ALL_FINISHED_TASK_ID_STATEMENT = sbSelectAllStatement.toString();
		
		
		// The last-started and last-ended queries share one shape. Each has a condition on a time
		// column, then a nested part that names TABLE_NAME a second time and is limited by the
		// same host or task parameters, then a tail after entry 17 listing three columns.
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]).append(HOST_ID_LEAST).append(encodedStrings[56]);
		sbSelectAllStatement.append(encodedStrings[25]);
		// This tail lists TIME_STARTED, TASK_RUN_ID and TIME_ENDED. The last-ended variants swap
		// the two time columns, so each query lists its own time column first and the run ID
		// second.
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_STARTED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_ENDED).append(encodedStrings[99]);
		SELECT_LAST_STARTED_HOST_ID_STATEMENT = sbSelectAllStatement.toString();
		
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]).append(HOST_ID_LEAST).append(encodedStrings[56]);
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_ENDED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_STARTED).append(encodedStrings[99]);
		SELECT_LAST_ENDED_HOST_ID_STATEMENT = sbSelectAllStatement.toString();
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		// The task name is parameter 1 and the host halves are 2 and 3, matching
		// doGetLastStartedByTaskNameHost.
		sbSelectAllStatement.append(TASK_NAME).append(encodedStrings[26]);
		sbSelectAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(HOST_ID_LEAST).append(encodedStrings[56]);	
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_STARTED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_ENDED).append(encodedStrings[99]);
		SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = sbSelectAllStatement.toString();
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(TASK_NAME).append(encodedStrings[26]);
		sbSelectAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(HOST_ID_LEAST).append(encodedStrings[56]);
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_ENDED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_STARTED).append(encodedStrings[99]);
		SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = sbSelectAllStatement.toString();
			
		
		// Removes task-run rows for one host directly, with the host halves as parameters 1 and 2.
		// Log messages of those runs are handled by the separate statement built next.
		StringBuffer sbDeleteAllStatement = new StringBuffer(encodedStrings[76]);
		sbDeleteAllStatement.append(TABLE_NAME).append(encodedStrings[27]);		
		sbDeleteAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]).append(HOST_ID_LEAST).append(encodedStrings[75]);
		sbDeleteAllStatement.append("");
		DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = sbDeleteAllStatement.toString();
		
		
		// Starts from entry 22, the entry that names the source in the log-level query. It limits
		// entry 23, the task run ID column name, against a nested part over TABLE_NAME filtered by
		// the host halves. Callers bind just those two halves.
		sbDeleteAllStatement = new StringBuffer(encodedStrings[76]);
		sbDeleteAllStatement.append(encodedStrings[22]).append(encodedStrings[27]);
		sbDeleteAllStatement.append(encodedStrings[23]).append(encodedStrings[20]).append(encodedStrings[64]).append(TASK_RUN_ID_COL).append(encodedStrings[33]);
		sbDeleteAllStatement.append(TABLE_NAME).append(encodedStrings[27]);
		sbDeleteAllStatement.append(HOST_ID_MOST).append(encodedStrings[26]).append(HOST_ID_LEAST).append(encodedStrings[75]);
		sbDeleteAllStatement.append(encodedStrings[69]).append(encodedStrings[85]).append("");
		DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT = sbDeleteAllStatement.toString();
				
		// Same shape as the host-based last-started query, with the scheduled-task halves as
		// parameters 1 and 2.
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]).append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[56]);
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_STARTED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_ENDED).append(encodedStrings[99]);
		SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = sbSelectAllStatement.toString();
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]).append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[56]);
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_ENDED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_STARTED).append(encodedStrings[99]);
		SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = sbSelectAllStatement.toString();
		

		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_STARTED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(TASK_NAME).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[56]);	
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_STARTED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_ENDED).append(encodedStrings[99]);
		SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sbSelectAllStatement.toString();
		
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);		
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[73]).append(encodedStrings[70]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[88]).append(TABLE_NAME).append(encodedStrings[78]);
		sbSelectAllStatement.append(TASK_NAME).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(SCHEDULED_TASK_ID_LEAST).append(encodedStrings[56]);
		sbSelectAllStatement.append(encodedStrings[25]);
		sbSelectAllStatement.append(encodedStrings[17]).append(TIME_ENDED).append(encodedStrings[72]).append(TASK_RUN_ID).append(encodedStrings[72]).append(TIME_STARTED).append(encodedStrings[99]);
		SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sbSelectAllStatement.toString();
		
		
		//unfinished tasks
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		// No placeholders. doGetAllUnfinished binds nothing and relies on the condition appended
		// after TIME_ENDED.
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[92]);
		sbSelectAllStatement.append(encodedStrings[25]);		
		SELECT_UNFINISHED_TASKS = sbSelectAllStatement.toString();
		
		
		//unfinished tasks by state
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		// One placeholder, the run state, bound by doGetAllUnfinishedByState.
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[80]);
		sbSelectAllStatement.append(RUN_STATE).append(encodedStrings[82]).append(encodedStrings[25]);
		SELECT_UNFINISHED_TASKS_BY_STATE = sbSelectAllStatement.toString();
		
		
		// Fixed text from entry 93 with one placeholder for the task run ID.
		SELECT_TASK_LOG_MSGS_STATEMENT = encodedStrings[93];
		// Reads only TASK_COL for one task run ID; this is the one query that reads the column
		// SELECT_STATEMENT leaves out.
		SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = encodedStrings[77]+TASK_COL+encodedStrings[33]+TABLE_NAME+encodedStrings[27]+TASK_RUN_ID+encodedStrings[56];
		// The new value is parameter 1 and WHERE_CLAUSE adds the task run ID as parameter 2; the
		// run-state update below has the same layout.
		UPDATE_PROGRESS_STATEMENT = encodedStrings[65]+TABLE_NAME+encodedStrings[87]+PROGRESS+encodedStrings[75]+WHERE_CLAUSE;
		UPDATE_RUN_STATE_STATEMENT = encodedStrings[65]+TABLE_NAME+encodedStrings[87]+RUN_STATE+encodedStrings[75]+WHERE_CLAUSE;
		// The cluster-node halves are parameters 1 and 2, and the task run ID from WHERE_CLAUSE is
		// parameter 3.
		UPDATE_CLUSTER_NODE_ID_STATEMENT = encodedStrings[65]+TABLE_NAME+encodedStrings[87]+CLUSTER_NODE_ID_MOST+encodedStrings[91]+CLUSTER_NODE_ID_LEAST+encodedStrings[75]+WHERE_CLAUSE;
		
		
		// Mirrors SET_TASK_ID_NULL_STATEMENT with the cluster-node columns.
		// doRemoveAllFromClusterNode binds the two halves.
		sbSelectAllStatement = new StringBuffer(encodedStrings[65]);
		sbSelectAllStatement.append(TABLE_NAME).append(" ").append(encodedStrings[95]);
		sbSelectAllStatement.append(CLUSTER_NODE_ID_MOST).append(encodedStrings[79]).append(CLUSTER_NODE_ID_LEAST).append(encodedStrings[63]);
		sbSelectAllStatement.append(encodedStrings[57]);
		sbSelectAllStatement.append(CLUSTER_NODE_ID_MOST).append(encodedStrings[26]).append(CLUSTER_NODE_ID_LEAST).append(encodedStrings[100]);
		SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = sbSelectAllStatement.toString();
		
		
		//unfinished tasks by cluster node
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		// The only parameters are the cluster-node halves.
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[92]).append(encodedStrings[96]);
		sbSelectAllStatement.append(CLUSTER_NODE_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(CLUSTER_NODE_ID_LEAST).append(encodedStrings[82]).append("");
		SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = sbSelectAllStatement.toString();
		
		
		//unfinished tasks by state and cluster node
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		// Parameters are, in order, the run state and then the cluster-node halves.
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[80]);
		sbSelectAllStatement.append(RUN_STATE).append(encodedStrings[82]).append(encodedStrings[96]);		
		sbSelectAllStatement.append(CLUSTER_NODE_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(CLUSTER_NODE_ID_LEAST).append(encodedStrings[82]);
		sbSelectAllStatement.append(encodedStrings[25]);
		SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = sbSelectAllStatement.toString();
		
		//select all by cluster node
		sbSelectAllStatement = new StringBuffer(SELECT_STATEMENT);
		// Unlike the two queries above, this one applies no end-time condition, only the
		// cluster-node halves.
		sbSelectAllStatement.append(" ").append(encodedStrings[57]);		
		sbSelectAllStatement.append(CLUSTER_NODE_ID_MOST).append(encodedStrings[26]);
		sbSelectAllStatement.append(CLUSTER_NODE_ID_LEAST).append(encodedStrings[82]).append("");
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = sbSelectAllStatement.toString();
		
		// Begins with entry 98 rather than entry 76, which the host-based delete uses. It has one
		// timestamp parameter, set against TIME_ENDED.
		sbDeleteAllStatement = new StringBuffer(encodedStrings[98]);
		sbDeleteAllStatement.append(TABLE_NAME).append(encodedStrings[78]);
		sbDeleteAllStatement.append(TIME_ENDED).append(encodedStrings[83]);
		DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT = sbDeleteAllStatement.toString();
		
		// Returns only the task run IDs for the cutoff, so the older-than deletes can remove log
		// messages run by run before removing each run row.
		sbSelectAllStatement = new StringBuffer(encodedStrings[77]);
		sbSelectAllStatement.append(TASK_RUN_ID).append(encodedStrings[33]);
		sbSelectAllStatement.append(TABLE_NAME).append(encodedStrings[78]);		
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[83]);
		SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT = sbSelectAllStatement.toString();
		
	
		// The timestamp is parameter 1 and the host halves are parameters 2 and 3.
		sbDeleteAllStatement = new StringBuffer(encodedStrings[98]);
		sbDeleteAllStatement.append(TABLE_NAME).append(encodedStrings[78]);
		sbDeleteAllStatement.append(TIME_ENDED).append(encodedStrings[83]).append(encodedStrings[96]);
		sbDeleteAllStatement.append(HOST_ID_MOST).append(encodedStrings[75]).append(encodedStrings[96]);
		sbDeleteAllStatement.append(HOST_ID_LEAST).append(encodedStrings[75]);
		DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT = sbDeleteAllStatement.toString();
		
		// Same parameters as the delete above, returning IDs only.
		sbSelectAllStatement = new StringBuffer(encodedStrings[77]);
		sbSelectAllStatement.append(TASK_RUN_ID).append(encodedStrings[33]);
		sbSelectAllStatement.append(TABLE_NAME).append(encodedStrings[78]);		
		sbSelectAllStatement.append(TIME_ENDED).append(encodedStrings[83]);
		sbSelectAllStatement.append(encodedStrings[96]).append(HOST_ID_MOST).append(encodedStrings[75]);
		sbSelectAllStatement.append(encodedStrings[96]).append(HOST_ID_LEAST).append(encodedStrings[75]);
		SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT = sbSelectAllStatement.toString();
	}
	
	/**
	 * Entry 57, TASK_RUN_ID and entry 56 together give the one-placeholder key clause that psSetPK
	 * and doGetByPKPS bind as parameter 1.
	 */
	protected static String initSelectPKWhereClause(){
		StringBuffer sbWhere = new StringBuffer(encodedStrings[57]);
		sbWhere.append(TASK_RUN_ID).append(encodedStrings[56]);
		return sbWhere.toString();		
	}
	
	/**
	 * Returns the key clause, so an update keyed by WHERE_CLAUSE takes the task run ID as its last
	 * parameter.
	 */
	protected static String initWhereClause(){
		return initSelectPKWhereClause();
	}
	
	/**
	 * -1 is only a starting ID; rs2Obj replaces it with the value read from the row.
	 */
	protected BaseObject newObject(){
		return new TaskRun(-1);
	}
	
	/**
	 * Binds a task run's values in COLUMNS order. Parameters 1 to 15 are always set; a 16th is set
	 * only when the statement has one. That lets the same method serve the 15-placeholder insert
	 * and a statement that ends with the key, such as an update keyed by WHERE_CLAUSE.
	 * getTimeStarted() must be non-null, because its getTime() is called without a check.
	 */
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)throws SQLException{
		BaseTaskRun o = (BaseTaskRun)obj;
		ByteArrayInputStream bais = null;
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		
		// A UUID is stored as two BIGINT columns, most significant half first. When the flag is
		// false, both columns are set to SQL NULL and the ID field is not read.
		if(o.hasHost == true){
			ps.setLong(1, o.hostID.getMostSignificantBits());
			ps.setLong(2, o.hostID.getLeastSignificantBits());
		}else{
			ps.setNull(1, java.sql.Types.BIGINT);
			ps.setNull(2, java.sql.Types.BIGINT);			
		}
		
		if(o.hasScheduledTask == true){
			ps.setLong(3, o.scheduledTaskID.getMostSignificantBits());
			ps.setLong(4, o.scheduledTaskID.getLeastSignificantBits());			
		}else{
			ps.setNull(3, java.sql.Types.BIGINT);
			ps.setNull(4, java.sql.Types.BIGINT);	
		}
		
		// Strings are bound as given, so a null name, description, status message or run-by value
		// is passed to the driver as null.
		ps.setString(5, o.getTaskName());
		ps.setString(6, o.getTaskDescription());
		ps.setInt(7, o.getRunState());
		ps.setString(8, o.getStatusMessage());
		ps.setInt(9, o.getProgress());
		ps.setTimestamp(10, new java.sql.Timestamp(o.getTimeStarted().getTime()));
		// An end time that is not set is stored as SQL NULL instead of being converted.
		if(o.getTimeEnded() != null){
			ps.setTimestamp(11, new java.sql.Timestamp(o.getTimeEnded().getTime()));
		}else{
			ps.setNull(11, java.sql.Types.TIMESTAMP);
		}

		try {
			// The task is written to memory with standard Java serialization. Any failure,
			// including a task that is not Serializable, is logged and turned into an SQLException
			// so the caller's SQL error handling covers it. Only the message reaches that
			// SQLException; the original exception goes to the log.
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o.getTask());
			bais = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			logger.error(encodedStrings[107], e);
			throw new SQLException(encodedStrings[107]);
		}
		// A fresh ByteArrayInputStream reports its whole buffer as available, so this length is
		// the full serialized size of the task.
		ps.setBinaryStream(12, bais, bais.available());
		
		ps.setString(13, o.getRunBy());
		if(o.hasClusterNode){
			ps.setLong(14, o.clusterNodeID.getMostSignificantBits());
			ps.setLong(15, o.clusterNodeID.getLeastSignificantBits());			
		}else{
			ps.setNull(14, java.sql.Types.BIGINT);
			ps.setNull(15, java.sql.Types.BIGINT);	
		}
		
		
		// The statement's parameter metadata decides this. A statement prepared from
		// INSERT_STATEMENT has 15 placeholders and skips the key.
		if(ps.getParameterMetaData().getParameterCount() == 16){
			ps.setLong(16, o.getTaskRunID());
		}
		
	}
	
	
	
	/**
	 * Fills a task run from the current row using the bare column names of SELECT_STATEMENT, so it
	 * must not read TASK_COL, which that select leaves out. Related objects are cleared and only
	 * their IDs and presence flags are set. The object is then marked saved so it counts as
	 * matching its stored row.
	 */
	protected void rs2Obj(BaseObject obj, ResultSet rs)throws OMException, SQLException{
		BaseTaskRun o = (BaseTaskRun)obj;
		long scheduledTaskMostID = 0;
		long scheduledTaskLeastID = 0;
		int index = 0;
		boolean found=false;
		
		long hostMostID=0;
		long hostLeastID=0;
		
		long clusterNodeMostID=0;
		long clusterNodeLeastID=0;
		
		
		// Column lookups are by name, so the order of columns in SELECT_STATEMENT does not matter
		// here, only that each name is present.
		o.setTaskRunID(rs.getLong(TASK_RUN_ID_COL));
		o.setTaskName(rs.getString(TASK_NAME_COL));
		o.setTaskDescription(rs.getString(TASK_DESCRIPTION_COL));
		o.setRunState(rs.getInt(RUN_STATE_COL));
		o.setStatusMessage(rs.getString(STATUS_MESSAGE_COL));
		o.setProgress(rs.getInt(PROGRESS_COL));
		o.setTimeStarted(rs.getTimestamp(TIME_STARTED_COL));
		o.setTimeEnded(rs.getTimestamp(TIME_ENDED_COL));
		// Clearing the host object leaves only hostID, so a host loaded earlier into this object
		// does not survive the reload.
		o.setHost(null);
		hostMostID = rs.getLong(HOST_ID_MOST_COL);
		// wasNull must be checked right after each getLong, because getLong returns 0 for NULL. A
		// reference counts as present only when neither half is NULL. For example, halves (5,
		// NULL) give hasHost false.
		found = rs.wasNull();
		hostLeastID = rs.getLong(HOST_ID_LEAST_COL);
		found = found | rs.wasNull();		
		if(!found){
			o.hasHost=true;
			o.hostID = new UUID(hostMostID, hostLeastID);
		}else{
			o.hasHost=false;
		}
		
		
		// Here scheduledTaskID is also cleared before the columns are read, so an absent scheduled
		// task leaves it null.
		o.setScheduledTask(null);
		o.scheduledTaskID=null;
		scheduledTaskMostID = rs.getLong(SCHEDULED_TASK_ID_MOST_COL);
		found = rs.wasNull();
		scheduledTaskLeastID = rs.getLong(SCHEDULED_TASK_ID_LEAST_COL);
		found = found | rs.wasNull();
		if(!found){			
			o.hasScheduledTask=true;
			o.scheduledTaskID = new UUID(scheduledTaskMostID, scheduledTaskLeastID);
		}else{
			o.hasScheduledTask=false;
		}
		
		o.setRunBy(rs.getString(RUN_BY_COL));
		// As with the host and scheduled task, only the cluster-node ID and flag come from the
		// row.
		o.setClusterNode(null);
		
		clusterNodeMostID = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
		found = rs.wasNull();
		clusterNodeLeastID = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
		found = found | rs.wasNull();
		if(!found){
			o.hasClusterNode=true;
			o.clusterNodeID = new UUID(clusterNodeMostID, clusterNodeLeastID);
		}else{
			o.hasClusterNode=false;
		}
		// Done last, after every field has been set from the row.
		markObjectSaved(obj);
	}
	
	/**
	 * Binds the key as parameter 1 for the primary-key select and delete texts.
	 */
	protected void psSetPK(BaseObject obj, PreparedStatement ps)throws SQLException{
		ps.setLong(1, ((BaseTaskRun)obj).getTaskRunID());
	}
	
	/**
	 * Returns the shared array itself, so a caller that writes into it changes the column list for
	 * every later statement.
	 */
	protected String[] getCOLUMNS(){
		return COLUMNS;
	}
	
	/**
	 * DATABASE_NAME and PRIMARYKEY are not declared in this class; they come from the superclass.
	 */
	protected String getDATABASE_NAME(){
		return DATABASE_NAME;
	}
	
	protected String getDELETE_STATEMENT(){
		return DELETE_STATEMENT;
	}
	
	protected String getINSERT_STATEMENT(){
		return INSERT_STATEMENT;
	}
	
	protected int getNumColumns(){
		return numColumns;
	}
	
	protected String getPRIMARYKEY(){
		return PRIMARYKEY;
	}
	
	protected String getSELECT_PK_STATEMENT(){
		return SELECT_PK_STATEMENT;
	}
	
	protected String getSELECT_STATEMENT(){
		return SELECT_STATEMENT;
	}
	
	protected String getTABLE_NAME(){
		return TABLE_NAME;
	}
	
	protected String getUPDATE_STATEMENT(){
		return UPDATE_STATEMENT;
	}
	
	protected String getWHERE_CLAUSE(){
		return WHERE_CLAUSE;
	}
	
	protected String getSELECT_PK_WHERE_CLAUSE(){
		return SELECT_PK_WHERE_CLAUSE;
	}
	
	
	/**
	 * Runs the insert, reads the first generated key and stores it as the task run ID, then marks
	 * the object saved. The statement must have been prepared with generated keys requested, and
	 * rs.next() is taken to find one row. Any SQLException, including one raised for a
	 * serialization failure in obj2Statement, becomes an OMException, and the object is not marked
	 * saved.
	 */
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException{
		BaseTaskRun o = (BaseTaskRun)obj;
		ResultSet rs = null;
		try {
			obj2Statement(o, ps);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			o.setTaskRunID(rs.getLong(1));
		} catch (SQLException e) {
			throw new OMException(encodedStrings[61], e);
		}finally{
			// The key result set is closed in finally so it is released on failure too; the
			// statement belongs to the caller.
			closeResultSet(rs);
			rs=null;
		}
		markObjectSaved(obj);
	}
	
	/**
	 * Owns its connection: it obtains one, delegates to the Connection overload, and closes it in
	 * finally, even when the lookup throws. The inner overload throws only OMException types, so
	 * the SQLException caught here can only come from obtaining the connection; the other wrappers
	 * work the same way.
	 */
	public static TaskRun doGetByPK(long taskRunID)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetByPK(taskRunID, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}

	/**
	 * Prepares SELECT_PK_STATEMENT on the caller's connection and loads through doGetByPKPS. It
	 * always closes the statement but leaves the connection open.
	 */
	public static TaskRun doGetByPK(long taskRunID, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		TaskRun result = null;
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			result = doGetByPKPS(taskRunID, ps);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[1], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		return result;
	}
	
	/**
	 * Pages through all runs of one host, passing offset and length straight to _doMultipleSelect.
	 */
	public static Records doGetAllHost(Host host,  int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllHost(host, conn, offset,  length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * host must be non-null, since its ID is read directly for parameters 1 and 2.
	 */
	public static Records doGetAllHost(Host host, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			// A new TaskRunPeer is handed to the helper so each row is built with this class's
			// object factory and rs2Obj.
			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[47], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Unfinished runs across all hosts and nodes, paged by offset and length.
	 */
	public static Records doGetAllUnfinished(int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllUnfinished(conn, offset,  length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	public static Records doGetAllUnfinished(Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		try{			
			// SELECT_UNFINISHED_TASKS has no placeholders, so nothing is bound before the select.
			ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS );			
			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[103], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Same as doGetAllUnfinished, further limited to one run state.
	 */
	public static Records doGetAllUnfinishedByState(int state, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllUnfinishedByState(state, conn, offset,  length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	public static Records doGetAllUnfinishedByState(int state, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS_BY_STATE  );
			// The state is the only parameter of SELECT_UNFINISHED_TASKS_BY_STATE.
			ps.setInt(1, state);			
			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[111], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the most recently started run of one host.
	 */
	public static TaskRun doGetLastStartedByHost(Host host)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastStartedByHost(host, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;	
	}
	
	/**
	 * Unlike the other last-* lookups, this one fills a TaskRun(-1) through _doSelect instead of
	 * taking the first record of a one-row page. What happens when no row matches is therefore up
	 * to _doSelect.
	 */
	public static TaskRun doGetLastStartedByHost(Host host, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun result = new TaskRun(-1);
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			
			_doSelect(result, ps);			
		}catch(SQLException sqle){
			// The only read in this class that also logs the SQL error before wrapping it.
			logger.error(sqle);
			throw new OMException(encodedStrings[115], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		return result;	
	}
	
	/**
	 * Connection-owning wrapper that adds a task name to the host-based last-started lookup.
	 */
	public static TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastStartedByTaskNameHost(taskName, host, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	 /**
	  * Same as doGetLastStartedByHost with the task name bound first, as parameter 1, and the host
	  * halves after it.
	  */
	 public static TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host , Connection conn)throws OMException, OMNotFoundException{
		 PreparedStatement ps = null;
		 ResultSet rs = null;
		 TaskRun result = new TaskRun(-1);
		 try{
		 	ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT);
		 	ps.setString(1, taskName);
		 	ps.setLong(2, host.getHostID().getMostSignificantBits());
		 	ps.setLong(3, host.getHostID().getLeastSignificantBits());
		 			
		 	_doSelect(result, ps);
		 	
		 }catch(SQLException sqle){
			 throw new OMException(encodedStrings[123], sqle);
		 }finally{
			 closePreparedStmt(ps);
			 ps = null;
		 }
		 return result;
	 }
	 
	 
	 /**
	  * Connection-owning wrapper for the most recently ended run of one host.
	  */
	 public static TaskRun doGetLastEndedByHost(Host host)throws OMException, OMNotFoundException{
		 Connection conn = null;
		 TaskRun result = null;
		 try {
			 conn = DataEngine.getEmbeddedConnection();
			 result = TaskRunPeer.doGetLastEndedByHost(host, conn);
		 }catch(SQLException sqle){
			 throw new OMException(encodedStrings[6], sqle);
		 }finally{
			 closeConnection(conn);
			 conn = null;		
		 }
		 return result;
	 }
	 
	 /**
	  * Asks _doMultipleSelect for a page at offset 0 with length 1 and takes its first record, the
	  * first row the query returns.
	  */
	 public static TaskRun doGetLastEndedByHost(Host host, Connection conn)throws OMException, OMNotFoundException{
			PreparedStatement ps = null;
			ResultSet rs = null;
			TaskRun result = null;
			
			try{			
				ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_HOST_ID_STATEMENT);
				ps.setLong(1, host.getHostID().getMostSignificantBits());
				ps.setLong(2, host.getHostID().getLeastSignificantBits());
								
				// The record is cast to TaskRun, the type this class's mapping creates.
				result = (TaskRun)_doMultipleSelect(new TaskRunPeer(), ps, 0,1).get(0);	
				
				
			}catch(SQLException sqle){
				throw new OMException(encodedStrings[110], sqle);
			}finally{
				closePreparedStmt(ps);
				ps = null;
			}
			
			return result;
		}
	 
	/**
	 * Connection-owning wrapper that adds a task name to the host-based last-ended lookup.
	 */
	public static TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastEndedByTaskNameHost(taskName, host, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}	
	
	/**
	 * Task name is parameter 1 and the host halves are 2 and 3; the result is the first record of
	 * a one-row page.
	 */
	public static TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun result = null;
		
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT);
			ps.setString(1, taskName);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
							
			result = (TaskRun)_doMultipleSelect(new TaskRunPeer(), ps, 0,1).get(0);		
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[0], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	 
	
	/**
	 * Connection-owning wrapper for the most recently started run of a scheduled task.
	 */
	public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastStartedByScheduledTask(task, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * task must be non-null; its scheduled task ID halves are parameters 1 and 2, and the first
	 * record of a one-row page is returned.
	 */
	public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun result = null;
		
		try{		
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
							
			result = (TaskRun)_doMultipleSelect(new TaskRunPeer(), ps, 0,1).get(0);		
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[121], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper that adds a task name to the scheduled-task last-started lookup.
	 */
	public static TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastStartedByTaskNameScheduledTask(taskName, task, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Task name first, then the scheduled-task halves, again taking the first record of a one-row
	 * page.
	 */
	public static TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun result = null;
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
			ps.setString(1, taskName);
			ps.setLong(2, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(3, task.getScheduledTaskID().getLeastSignificantBits());
							
			result = (TaskRun)_doMultipleSelect(new TaskRunPeer(), ps, 0,1).get(0);			
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[106], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the most recently ended run of a scheduled task.
	 */
	public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastEndedByScheduledTask(task, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Same one-row-page pattern as the last-started lookup, using the last-ended text.
	 */
	public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun result = null;
		
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
							
			result = (TaskRun)_doMultipleSelect(new TaskRunPeer(), ps, 0,1).get(0);			
				
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[117], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper that adds a task name to the scheduled-task last-ended lookup.
	 */
	public static TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task)throws OMException, OMNotFoundException{
		Connection conn = null;
		TaskRun result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetLastEndedByTaskNameScheduledTask(taskName, task, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	 
	/**
	 * Task name first, then the scheduled-task halves; the first record of a one-row page is
	 * returned.
	 */
	public static TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskRun result = null;
		
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
			ps.setString(1, taskName);
			ps.setLong(2, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(3, task.getScheduledTaskID().getLeastSignificantBits());
							
			result = (TaskRun)_doMultipleSelect(new TaskRunPeer(), ps, 0,1).get(0);		
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[11], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the paged finished runs of one task name on one host.
	 */
	public static Records doGetByFinishedTaskNameHost(String taskName, Host host, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetByFinishedTaskNameHost(taskName, host, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * The run-state value is fixed inside the statement text, so only the name and the host halves
	 * are bound here.
	 */
	public static Records doGetByFinishedTaskNameHost(String taskName, Host host, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT);
			ps.setString(1, taskName);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());

			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[54], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the paged finished runs of one scheduled task.
	 */
	public static Records doGetFinishedByScheduledTask(ScheduledTask task, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetFinishedByScheduledTask(task, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Binds only the scheduled-task halves; the end-time condition is part of the statement text.
	 */
	public static Records doGetFinishedByScheduledTask(ScheduledTask task, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_FINISHED_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());

			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[105], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for every run of one scheduled task, finished or not, paged.
	 */
	public static Records doGetAllByTask(ScheduledTask task, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllByTask(task, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Same binding as doGetFinishedByScheduledTask but without the end-time condition.
	 */
	public static Records doGetAllByTask(ScheduledTask task, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_ID_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());

			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[49], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	
	/**
	 * Loads every log message of one task run without paging. When nothing matches, the result is
	 * an empty Records rather than a not-found exception.
	 */
	public static Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetTaskLogMsgs(taskRunID, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Reads the rows itself rather than through _doMultipleSelect, because log messages are built
	 * with the TaskLogMsg constructor instead of rs2Obj.
	 */
	public static Records doGetTaskLogMsgs(long taskRunID, Connection conn)throws OMException{
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		TaskLogMsg obj = null;
		Records result = new Records();
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_TASK_LOG_MSGS_STATEMENT);
			ps.setLong(1, taskRunID);
			rs = ps.executeQuery();
			while(rs.next()){
				// Column names come from entries 23, 21, 16, 14 and 24, in constructor order;
				// entry 23 is the same name as TASK_RUN_ID_COL. The level and filter readers below
				// repeat the same five reads, so a change to the message columns must be made in
				// all three places.
				obj = new TaskLogMsg(
						rs.getLong(encodedStrings[23]),
						rs.getLong(encodedStrings[21]),
						rs.getInt(encodedStrings[16]),
						rs.getTimestamp(encodedStrings[14]),
						rs.getString(encodedStrings[24])
				);
				result.add(obj);
			}			
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[48], e);
		}finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;
		}
		return result;
	}
	
	
	/**
	 * Turns a threshold into an array of levels with TaskLogMsg.getThresholdForLevel and defers to
	 * the level-based query.
	 */
	public static Records doGetTaskLogMsgsByThreshold(long taskRunID, int threshold, boolean sortDsc)throws OMException{
		return doGetTaskLogMsgsByLevels(taskRunID, TaskLogMsg.getThresholdForLevel(threshold), sortDsc);
	}
	
	/**
	 * Connection-owning wrapper; reads only, so it closes the connection without a commit.
	 */
	public static Records doGetTaskLogMsgsByLevels(long taskRunID, int levels[], boolean sortDsc) throws OMException {	
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetTaskLogMsgsByLevels(taskRunID, levels, sortDsc, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Builds the query text on every call because the number of levels varies. Each level is an
	 * int written into the text as digits, and the task run ID is still bound as parameter 1.
	 * Results are not paged.
	 */
	public static Records doGetTaskLogMsgsByLevels(long taskRunID, int levels[], boolean sortDsc, Connection conn)throws OMException{
		
		PreparedStatement ps = null;
		ResultSet rs = null;	
		Records result = new Records();
		TaskLogMsg msg = null;
		try {
			StringBuffer sb = new StringBuffer(encodedStrings[28]);
			sb.append(encodedStrings[22]).append(encodedStrings[27]).append(encodedStrings[23]);
			sb.append(encodedStrings[26]).append(encodedStrings[16]).append(encodedStrings[20]);
			// A separator goes before each level after the first, so levels {1, 3} produce the
			// first level, the separator, then the second. An empty array adds no levels at all.
			for(int levelIdx=0;levelIdx<levels.length;levelIdx++){				
				if(levelIdx>0){
					sb.append("");
				}
				sb.append(levels[levelIdx]);
			}
			
			// After the two closing entries, entry 17 and entry 14, the message time column name,
			// start the sort part.
			sb.append(encodedStrings[25]).append(encodedStrings[25]).append(encodedStrings[17]).append(encodedStrings[14]);

			// sortDsc picks entry 15, the entry that most list queries in setup() end with;
			// otherwise entry 18 is used.
			if(sortDsc){
				sb.append(encodedStrings[15]);
			}else{
				sb.append (encodedStrings[18]);
			}
			
			ps = Peer.prepareSelectStatement(conn, sb.toString());
			ps.setLong(1, taskRunID);
			rs = ps.executeQuery();
			
			while(rs.next()){
				msg = new TaskLogMsg(
						rs.getLong(encodedStrings[23]),
						rs.getLong(encodedStrings[21]),
						rs.getInt(encodedStrings[16]),
						rs.getTimestamp(encodedStrings[14]),
						rs.getString(encodedStrings[24])
				);
				result.add(msg);
			}
		} catch (SQLException e) {
			throw new OMException(encodedStrings[19], e);
		}finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;
		}
		return result;
	}
	
	
	
	
	/**
	 * Connection-owning wrapper for the paged runs in one run state.
	 */
	public static Records doGetAllByRunState(int runState, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllByRunState(runState, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	public static Records doGetAllByRunState(int runState, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_STATE_STATEMENT);
			// The run state is the only parameter of SELECT_ALL_TASK_RUN_STATE_STATEMENT.
			ps.setInt(1, runState);			

			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[10], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * A write, so it commits after the inner update returns. If the update throws, the connection
	 * is closed without reaching the commit.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
		Connection conn = null;
		int result = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doRemoveAllFromScheduledTask(task, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}

	/**
	 * Returns the driver's update count, which is 0 when no run refers to the task; no not-found
	 * exception is raised for that.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask task, Connection conn)throws OMException{
		
		PreparedStatement ps = null;
		ResultSet rs = null;		
		int result = 0;
		try {
			ps = Peer.prepareSelectStatement(conn, SET_TASK_ID_NULL_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			result = ps.executeUpdate();
			
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[113], e);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		return result;
	}
	
	
	/**
	 * Connection-owning wrapper for runs of a task in a given state other than one given run.
	 */
	public static Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, taskRun, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * taskRun must be non-null; its ID is parameter 4, after the task halves and the run state.
	 */
	public static Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			ps.setInt(3, runState);
			ps.setLong(4, taskRun.getTaskRunID());
			
			result =  _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[40], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	
	
	/**
	 * Connection-owning wrapper for the paged runs of a task in one run state.
	 */
	public static Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllByTaskAndRunState(task, runState, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Parameters are the scheduled-task halves and then the run state, matching
	 * SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT.
	 */
	public static Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		
		try{
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT);
			ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
			ps.setInt(3, runState);			

			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[40], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	
	/**
	 * Commits only when the inner update returns normally, so a run that is not found leaves
	 * nothing committed.
	 */
	public static void doUpdateProgress(long taskRunID, int progress)throws OMException, OMNotFoundException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			TaskRunPeer.doUpdateProgress(taskRunID, progress, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[116], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}		
	}
	
	/**
	 * Updates just the progress column of one run, by ID.
	 */
	public static void doUpdateProgress(long taskRunID, int progress, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareSelectStatement(conn, UPDATE_PROGRESS_STATEMENT);
			ps.setInt(1, progress);
			ps.setLong(2, taskRunID);
			// executeUpdate returns the number of rows changed. A count of 0 means no run has this
			// ID, and that is reported as not found instead of being ignored.
			if(ps.executeUpdate() < 1 ){
				throw Peer.getOMNFE();
			}
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[29], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
	}
	
	
	/**
	 * Same commit rule as doUpdateProgress.
	 */
	public static void doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			TaskRunPeer.doUpdateRunState(taskRunID, runState, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[101], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}		
	}
	
	/**
	 * Run state is parameter 1 and the ID parameter 2, with the same not-found check on a zero row
	 * count.
	 */
	public static void doUpdateRunState(long taskRunID, int runState, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareSelectStatement(conn, UPDATE_RUN_STATE_STATEMENT);
			ps.setInt(1, runState);
			ps.setLong(2, taskRunID);
			if(ps.executeUpdate() < 1 ){
				throw Peer.getOMNFE();
			}
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[9], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
	}
	
	/**
	 * Commits after the insert; both overloads report failure with the same message entry.
	 */
	public static void  appendLogMessage(long taskRunID, int status, long time, String message)throws OMException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			TaskRunPeer.appendLogMessage(taskRunID, status, time, message, conn);
			conn.commit();
			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[45], sqle);
		}finally{
			closeConnection(conn);
			conn = null;
		}
	}
	public static void  appendLogMessage(long taskRunID, int status, long time, String message, Connection conn)throws OMException{
		
		PreparedStatement ps = null;
		try {
			// Prepared directly on the connection from entry 46, which takes four parameters: run
			// ID, status, time and message text.
			ps = conn.prepareStatement(encodedStrings[46]);
			ps.setLong(1, taskRunID);
			ps.setInt(2, status);
			// time is milliseconds since the epoch, converted to a JDBC Timestamp.
			ps.setTimestamp(3, new Timestamp(time));
			ps.setString(4, message);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[45], e);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}		
	}
	
	/**
	 * Commits after the delete; both overloads report failure with the same message entry.
	 */
	public static void deleteTaskRun(long taskRunID) throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			TaskRunPeer.deleteTaskRun(taskRunID, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[102], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
	}
	/**
	 * Deletes the run row only, not its log messages. The row count is not checked, so an ID with
	 * no row is neither deleted nor reported.
	 */
	public static void deleteTaskRun(long taskRunID, Connection conn) throws OMException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(DELETE_STATEMENT);
			ps.setLong(1, taskRunID);
			// execute() is used and its result ignored, so the caller cannot learn whether a row
			// went away.
			ps.execute();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[102], e);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
	}
	
	/*
	 * Delete Log Messages by taskRunID
	 * does not assume success
	 * commits the changes
	 */
	public static int deleteLogMessages(long taskRunID) throws OMException {

		Connection conn = null;
		int result = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.deleteLogMessages(taskRunID, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[62], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}		
		return result;
	}

	/**
	 * Deletes through the fixed statement in entry 112 and returns how many log rows it removed; 0
	 * is a normal result.
	 */
	public static int deleteLogMessages(long taskRunID, Connection conn) throws OMException {

		PreparedStatement ps = null;
		int result = 0;
		try {
			ps = conn.prepareStatement(encodedStrings[112]);
			ps.setLong(1, taskRunID);			
			result  = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[62], e);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the filter query.
	 */
	public static Records doGetByTaskRunFilter(TaskRunFilter filter, int offset, int length) throws OMException, OMNotFoundException {
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result= TaskRunPeer.doGetByTaskRunFilter(filter, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Two-stage paging over a filter. The first query returns only matching IDs; the page is cut
	 * from that result set and each run is then loaded by primary key. The total number of matches
	 * is recorded on the result, and an empty page is reported as not found.
	 */
	public static Records doGetByTaskRunFilter(TaskRunFilter filter, Connection conn, int offset, int length) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		PreparedStatement psPK = null;
		Records result = new Records(10);
		ResultSet rs = null;
		TaskRun obj = null;
		
		// These checks run only when assertions are enabled.
		assert(offset >= 0);
		assert(length > 0);
		
		try{
			
			// The filter's toString text and its order-by clause are concatenated straight into
			// the SQL, so whatever TaskRunFilter renders becomes part of the statement.
			String stmnt = OPTIMIZED_FILTER_SELECT_STATEMENT +" "+filter+filter.getOrderByClause();
			
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[8]+stmnt+"");
			}
		
			ps = Peer.prepareSelectStatement(conn, stmnt);
			// Prepared once and reused for each ID, through doGetByPKPS, instead of preparing a
			// statement per row.
			psPK = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			
			rs = ps.executeQuery();
			// JDBC rows are numbered from 1, so offset 20 moves to row 21. If there are fewer than
			// 21 matches, absolute() returns false and the call ends as not found. absolute() and
			// last() need a scrollable result set; on a forward-only one they throw SQLException.
			if(!rs.absolute(offset+1)){							
				throw Peer.getOMNFE();
			}
			
			
			// Collects up to length runs. For example, offset 20 with length 10 over 25 matches
			// yields rows 21 to 25 and stops when next() runs out.
			while(result.size() != length){
				obj = TaskRunPeer.doGetByPKPS(rs.getLong(TASK_RUN_ID_COL), psPK);				
		    	result.add(obj);		    	
		    	if(rs.next() == false){
		    		break;
		    	}
		    }
						
			// After a successful absolute() the loop always adds at least one run, so this only
			// fires when length is 0 with assertions disabled.
			if(result.size() == 0){
				throw Peer.getOMNFE();
			}
			// Moving to the last row makes getRow() the total number of matches. In the example
			// above that is 25, regardless of the page size.
			rs.last();
			result.setTotalRecordsAvailable(rs.getRow());
			
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[7], e);
		}finally{
			
			closeResultSet(rs);
			rs = null;
			
			closePreparedStmt(ps);
			ps=null;
			
			closePreparedStmt(psPK);
			psPK=null;
		}
		
		
		
		return result;
		
	}
	
	/**
	 * Connection-owning wrapper for the filtered log-message query.
	 */
	public static Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, int offset, int length) throws OMException, OMNotFoundException {
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result= TaskRunPeer.doGetLogMessagesByTaskRunFilter(filter, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Same paging scheme as doGetByTaskRunFilter, but it builds TaskLogMsg values directly from
	 * the joined rows instead of loading runs by key.
	 */
	public static Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, Connection conn, int offset, int length) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;		
		Records result = new Records(10);
		ResultSet rs = null;
		TaskLogMsg obj = null;
		
		assert(offset >= 0);
		assert(length > 0);
		
		try{
			// The filter text goes between TABLE_NAME and entry 32, inside the part that picks the
			// matching run IDs.
			StringBuffer sbSQL = new StringBuffer(encodedStrings[31]);			
			sbSQL.append(TASK_RUN_ID).append(encodedStrings[33]).append(TABLE_NAME);
			sbSQL.append(" ").append(filter).append(encodedStrings[32]);			
			// Sorted by entry 14, the message time column, with entry 15, the same suffix the
			// level query uses when sortDsc is true.
			sbSQL.append(encodedStrings[14]).append(encodedStrings[15]);
			
			String stmnt = sbSQL.toString();
			
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[30]+stmnt+"");
			}
		
			ps = Peer.prepareSelectStatement(conn, stmnt);						
			rs = ps.executeQuery();
			// Same 1-based positioning as the run filter: an offset past the last message ends as
			// not found.
			if(!rs.absolute(offset+1)){							
				throw Peer.getOMNFE();
			}
			
			
			while(result.size() != length){				
				obj = new TaskLogMsg(
						rs.getLong(encodedStrings[23]),
						rs.getLong(encodedStrings[21]),
						rs.getInt(encodedStrings[16]),
						rs.getTimestamp(encodedStrings[14]),
						rs.getString(encodedStrings[24])
				);		    	
		    	result.add(obj);		    	
		    	if(rs.next() == false){
		    		break;
		    	}
		    }
						
			if(result.size() == 0){
				throw Peer.getOMNFE();
			}
			rs.last();
			result.setTotalRecordsAvailable(rs.getRow());			
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[34], e);
		}finally{
			
			closeResultSet(rs);
			rs = null;
			
			closePreparedStmt(ps);
			ps=null;
			
		}
		
		return result;
		
	}
	
	
	/**
	 * Sets READ_UNCOMMITTED on its own connection before delegating. commitAndCloseConnection is
	 * called from finally whenever a connection was obtained, so it also runs when the delete
	 * throws.
	 */
	public static int doDeleteAllOlderThan(int num) throws OMException{
		int result=0;
		Connection conn = null;
		
		try {		
			conn = DataEngine.getEmbeddedConnection();
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			result = doDeleteAllOlderThan(num, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[55], sqle);
		}finally{						
			if(conn!=null){
				commitAndCloseConnection(conn);
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes every run whose end time is before a cutoff num days back, together with its log
	 * messages, on the caller's connection and without committing. It returns the number of log
	 * messages removed; run rows are not counted.
	 */
	public static int doDeleteAllOlderThan(int num, Connection conn)throws OMException{
		if(logger.isDebugEnabled()){
			logger.debug(encodedStrings[4]);
		}
		
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<Long>taskRunIDs = new ArrayList<Long>();
		int result=0;		
		
		try{
			// Calendar.add with -num days moves the cutoff back by whole calendar days from the
			// current time. For example, num 30 gives the same time of day 30 days ago, and a
			// negative num moves the cutoff into the future.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, (num*-1));
			Timestamp olderTS = new Timestamp(cal.getTimeInMillis());
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[5]+num+"");
			}			
			
			// All IDs are read and the cursor closed before any delete starts, so no result set is
			// open on this connection while rows are removed.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
			ps.setTimestamp(1, olderTS);
			rs = ps.executeQuery();
			while(rs.next()){
				taskRunIDs.add(rs.getLong(1));
			}
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[2], e);
		} finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[3]);
			}
		}
		
		
		// Each ID is handled separately, messages first and then the run; a failure on one run
		// stops the loop and leaves earlier deletions to the caller's transaction.
		if(taskRunIDs!=null){			
			Iterator<Long> iter = taskRunIDs.iterator();
			Long taskRunID = null;
			while(iter.hasNext()){
				taskRunID = (Long)iter.next();
				//assumes success, does not commit changes
				result += TaskRunPeer.deleteLogMessages(taskRunID, conn);
				// The run row goes after its messages.
				TaskRunPeer.deleteTaskRun(taskRunID, conn);			
			}
		}

		// The count covers log messages only, so a cutoff that removes runs without messages
		// returns 0.
		return result;
	}
	
	/**
	 * Connection-owning wrapper; commitAndCloseConnection runs in finally without a null check.
	 */
	public static Records doGetTaskRunIDsOlderThan(int num, int offset, int length) throws OMException{	
		Records result = null;
		Connection conn = null;		
		try {		
			conn = DataEngine.getEmbeddedConnection();
			result = doGetTaskRunIDsOlderThan(num, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[39], sqle);
		}finally{			
			commitAndCloseConnection(conn);
		}
		
		return result;
	}
	
	/**
	 * Pages through the IDs of runs that ended before the cutoff. The result holds Long IDs, not
	 * runs. An offset past the end returns an empty Records with no total and no exception, unlike
	 * the filter queries.
	 */
	public static Records doGetTaskRunIDsOlderThan(int num, Connection conn, int offset, int length)throws OMException{
		if(logger.isDebugEnabled()){
			logger.debug(encodedStrings[41]);
		}
		
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records taskRunIDs = new Records();		
		
		try{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, (num*-1));
			Timestamp olderTS = new Timestamp(cal.getTimeInMillis());
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[42]+num+"");
			}			
			
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
			ps.setTimestamp(1, olderTS);
			rs = ps.executeQuery();			
			// absolute(offset + 1) turns the 0-based offset into JDBC's 1-based row number; offset
			// 0 lands on the first row.
			if( rs.absolute(offset+1)){
				while(true){
					// Checking the size before adding means a length of 0 returns no IDs even when
					// rows exist.
					if(taskRunIDs.size() == length){
						break;
					}
					taskRunIDs.add(rs.getLong(TASK_RUN_ID_COL));
					if(rs.next() == false){
						break;
					}
				}				
			}
			// The total is set only when at least one ID was collected.
			if(taskRunIDs.size() > 0){
				rs.last();
				taskRunIDs.setTotalRecordsAvailable(rs.getRow());
			}
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[43], e);
		} finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[44]);
			}
		}

		return taskRunIDs;
	}
	
	/**
	 * Same transaction setup as doDeleteAllOlderThan, limited to one host. The finally block calls
	 * commitAndCloseConnection without checking for a null connection.
	 */
	public static int doDeleteAllOlderThanByHost(UUID hostID, int days) throws OMException{	
		Connection conn = null;
		int result = 0;
		try {		
			conn = DataEngine.getEmbeddedConnection();
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			result = doDeleteAllOlderThanByHost(hostID, days, conn);			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[55], sqle);
		}finally{					
			commitAndCloseConnection(conn);		
		}
		return result;
	}
	
	/**
	 * Host-limited form of doDeleteAllOlderThan: it collects the IDs first, then deletes messages
	 * and run per ID, and returns only the message count.
	 */
	public static int doDeleteAllOlderThanByHost(UUID hostID, int days, Connection conn)throws OMException{
		if(logger.isDebugEnabled()){
			logger.debug(encodedStrings[35]);
		}
		
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<Long>taskRunIDs = new ArrayList<Long>();
		int result=0;
		
		try{
			Calendar cal = Calendar.getInstance();
			// days is handled the same way as num in doDeleteAllOlderThan.
			cal.add(Calendar.DATE, (days*-1));
			Timestamp olderTS = new Timestamp(cal.getTimeInMillis());
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[37]+days+"");
			}			
			
			// The timestamp is parameter 1 and the host halves follow, as in the matching
			// statement text.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
			ps.setTimestamp(1, olderTS);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());
			rs = ps.executeQuery();
			while(rs.next()){
				taskRunIDs.add(rs.getLong(1));
			}
			
		} catch (SQLException e) {
			throw new OMException(encodedStrings[36], e);
		} finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[3]);
			}
		}
		
		// Messages go first and then the run row, as in doDeleteAllOlderThan.
		if(taskRunIDs!=null){
			Iterator<Long> iter = taskRunIDs.iterator();
			Long taskRunID = null;
			while(iter.hasNext()){
				taskRunID = (Long)iter.next();
				//assumes success, does not commit changes
				result += TaskRunPeer.deleteLogMessages(taskRunID, conn);
				TaskRunPeer.deleteTaskRun(taskRunID, conn);			
			}
		}

		return result;
	}
	
	
	/**
	 * Connection-owning wrapper; commits and closes in finally even though it only reads.
	 */
	public static Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, int offset, int length) throws OMException  {	
		Connection conn = null;
		Records result = null;
		try {		
			conn = DataEngine.getEmbeddedConnection();						
			result = doGetTaskRunIDsOlderThanByHost(hostID, days, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[39], sqle);
		}finally{			
			commitAndCloseConnection(conn);
		}
		return result;
	}
	
	/**
	 * Host-limited form of doGetTaskRunIDsOlderThan with the same paging and empty-page rules.
	 */
	public static Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, Connection conn, int offset, int length)throws OMException{
		if(logger.isDebugEnabled()){
			logger.debug(encodedStrings[53]);
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		Records taskRunIDs = new Records();

		try{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, (days*-1));
			Timestamp olderTS = new Timestamp(cal.getTimeInMillis());
			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[50]+days+"");
			}			

			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
			ps.setTimestamp(1, olderTS);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());
			rs = ps.executeQuery();
			
			// Same 1-based positioning and length check as doGetTaskRunIDsOlderThan.
			if( rs.absolute(offset+1)){
				while(true){					
					if(taskRunIDs.size() == length){
						break;
					}
					taskRunIDs.add(rs.getLong(TASK_RUN_ID_COL));
					if(rs.next() == false){
						break;
					}
				}				
			}
			if(taskRunIDs.size() > 0){
				rs.last();
				taskRunIDs.setTotalRecordsAvailable(rs.getRow());
			}
		} catch (SQLException e) {
			throw new OMException(encodedStrings[52], e);
		} finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;

			if(logger.isDebugEnabled()){
				logger.debug(encodedStrings[51]);
			}
		}

		return taskRunIDs;
	}
	
	/**
	 * host must be non-null; only its ID is used.
	 */
	public static int doDeleteAllByHost(Host host) throws OMException {
		return doDeleteAllByHost(host.getHostID());
	}
	
	/**
	 * Commits and closes in finally, so this runs on failure too.
	 */
	public static int doDeleteAllByHost(UUID hostID) throws OMException {
		Connection conn = null;
		int result = 0;
		try {		
			conn = DataEngine.getEmbeddedConnection();					
			result = doDeleteAllByHost(hostID, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[38], sqle);
		}finally{			
			commitAndCloseConnection(conn);
		}
		return result;
	}
	
	/**
	 * Deletes run rows of one host in one statement and returns the driver's count. Log messages
	 * are handled by doDeleteAllTaskLogMsgsByHost.
	 */
	public static int doDeleteAllByHost(UUID hostID, Connection conn)throws OMException{
		PreparedStatement ps = null;
		int result=0;
		try {
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			result = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(encodedStrings[114], e);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		return result;
	}
	
	/**
	 * host must be non-null; only its ID is used.
	 */
	public static int doDeleteAllTaskLogMsgsByHost(Host host) throws OMException {
		return doDeleteAllTaskLogMsgsByHost(host.getHostID());
	}
	
	/**
	 * Commits and closes in finally, so this runs on failure too.
	 */
	public static int doDeleteAllTaskLogMsgsByHost(UUID hostID) throws OMException {
		Connection conn = null;
		int result = 0;
		try {		
			conn = DataEngine.getEmbeddedConnection();					
			result = doDeleteAllTaskLogMsgsByHost(hostID, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[38], sqle);
		}finally{			
			commitAndCloseConnection(conn);
		}
		return result;
	}
	
	/**
	 * Deletes the log messages of every run of one host and returns how many rows went.
	 */
	public static int doDeleteAllTaskLogMsgsByHost(UUID hostID, Connection conn)throws OMException{
		PreparedStatement ps = null;
		int result = 0;
		try{
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			result = ps.executeUpdate();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[108], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	
	/**
	 * Connection-owning wrapper; commits and closes in finally even though it only reads.
	 */
	public static Task doGetTaskForTaskRun(BaseTaskRun taskRun)throws OMException, OMNotFoundException{	
		Connection conn = null;
		Task result = null;
		try {		
			conn = DataEngine.getEmbeddedConnection();					
			result = doGetTaskForTaskRun(taskRun, conn);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[12], sqle);
		}finally{			
			commitAndCloseConnection(conn);
		}
		return result;
	}
	
	/**
	 * Reads the serialized task of one run, which the ordinary selects skip, and rebuilds it with
	 * Java deserialization. It then calls init() and links the task back to the run. A missing row
	 * is reported as not found.
	 */
	public static Task doGetTaskForTaskRun(BaseTaskRun taskRun, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;		
		ObjectInputStream objIn = null;
		InputStream in = null;
		Task task = null;
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_TASK_BY_TASK_RUN_ID_STATEMENT);
			ps.setLong(1, taskRun.getTaskRunID());

			rs = ps.executeQuery();
			// Only the first row is used; the key select matches at most one run ID.
			if(rs.next()){
				in = rs.getBinaryStream(TASK_COL);
				try{
					objIn = new ObjectInputStream(in);
					// Any failure while reading or casting the stream, including a class that
					// cannot be found or is not a Task, is wrapped in an OMException.
					task = (Task)objIn.readObject();
				}catch(Exception ioe){
					throw new OMException(encodedStrings[119], ioe);
				}
				// init() runs on the deserialized object before the task is handed back.
				task.init();
				// taskRun must really be a TaskRun instance, or this cast throws
				// ClassCastException.
				task.setTaskRun((TaskRun)taskRun);
			}else{
				throw Peer.getOMNFE();
			}
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[118], sqle);
		}finally{
			closeResultSet(rs);
			rs = null;
			closePreparedStmt(ps);
			ps = null;
		}
		
		return task;		
	}
	
	/**
	 * A write, so it commits after the inner update returns.
	 */
	public static int doRemoveAllFromClusterNode(UUID clusterID) throws OMException {
		Connection conn = null;
		int result = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doRemoveAllFromClusterNode(clusterID, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}

	/**
	 * Returns the driver's update count; 0 when no run was on that node.
	 */
	public static int doRemoveAllFromClusterNode(UUID clusterID, Connection conn)throws OMException{
		
		PreparedStatement ps = null;		
		int result = 0;
		try {
			ps = Peer.prepareSelectStatement(conn, SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT);
			ps.setLong(1, clusterID.getMostSignificantBits());
			ps.setLong(2, clusterID.getLeastSignificantBits());
			result = ps.executeUpdate();
						
		} catch (SQLException e) {
			throw new OMException(encodedStrings[120], e);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the paged runs of one cluster node.
	 */
	public static Records doGetAllClusterNode(UUID clusterNodeID, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllClusterNode(clusterNodeID, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * The cluster-node halves are parameters 1 and 2; there is no end-time condition.
	 */
	public static Records doGetAllClusterNode(UUID clusterNodeID, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			ps.setLong(1, clusterNodeID.getMostSignificantBits());
			ps.setLong(2, clusterNodeID.getLeastSignificantBits());
			
			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[122], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for the paged unfinished runs of one cluster node.
	 */
	public static Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllUnfinishedByClusterNode(clusterNodeID, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	/**
	 * Binds only the cluster-node halves; the end-time condition is in the statement text.
	 */
	public static Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		try{			
			ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT);
			ps.setLong(1, clusterNodeID.getMostSignificantBits());
			ps.setLong(2, clusterNodeID.getLeastSignificantBits());
			
			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[109], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	/**
	 * Connection-owning wrapper for unfinished runs of one node in one state.
	 */
	public static Records doGetAllUnfinishedByStateAndClusterNode(int state,UUID clusterNodeID, int offset, int length)throws OMException, OMNotFoundException{
		Connection conn = null;
		Records result = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			result = TaskRunPeer.doGetAllUnfinishedByStateAndClusterNode(state, clusterNodeID, conn, offset, length);
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[6], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}
		return result;
	}
	
	public static Records doGetAllUnfinishedByStateAndClusterNode(int state, UUID clusterNodeID, Connection conn, int offset, int length)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records result = null;
		try{			
			// The state is parameter 1, ahead of the node halves, matching the order in which
			// setup() built the conditions.
			ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT);
			ps.setInt(1, state);
			ps.setLong(2, clusterNodeID.getMostSignificantBits());
			ps.setLong(3, clusterNodeID.getLeastSignificantBits());
			
			result = _doMultipleSelect(new TaskRunPeer(), ps, offset, length);			
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[104], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
		
		return result;
	}
	
	
	/**
	 * Commits only when the inner update returns normally.
	 */
	public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID)throws OMException, OMNotFoundException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			TaskRunPeer.doUpdateClusterNode(taskRunID, clusterNodeID, conn);
			conn.commit();
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[13], sqle);
		}finally{
			closeConnection(conn);
			conn = null;		
		}		
	}
	
	/**
	 * Sets or clears the cluster node of one run.
	 */
	public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID, Connection conn)throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareSelectStatement(conn, UPDATE_CLUSTER_NODE_ID_STATEMENT);
			// A null ID clears the node: both halves become SQL NULL, which rs2Obj later reads as
			// hasClusterNode false.
			if(clusterNodeID != null){
				ps.setLong(1, clusterNodeID.getMostSignificantBits());
				ps.setLong(2, clusterNodeID.getLeastSignificantBits());
			}else{
				ps.setNull(1, java.sql.Types.BIGINT);
				ps.setNull(2, java.sql.Types.BIGINT);
			}
			ps.setLong(3, taskRunID);
			// A zero row count means no run has this ID and is reported as not found.
			if(ps.executeUpdate() < 1 ){
				throw Peer.getOMNFE();
			}
		}catch(SQLException sqle){
			throw new OMException(encodedStrings[60], sqle);
		}finally{
			closePreparedStmt(ps);
			ps = null;
		}
	}
	
	// first unmasking step: a single-character literal has its char flipped with 0x2b
	private static char[] toKeyChars(String s){
		// toCharArray returns a new array, so decode can change it in place without touching the
		// literal.
		char[] cs = s.toCharArray();
		// Strings of any other length pass through unchanged, so only one-character literals get
		// two XOR steps at position 0.
		if(cs.length == 1){
			cs[0] ^= 0x2b;
		}
		return cs;
	}
	
	// second unmasking step: each char is XORed with a five-value rolling key
	private static String decode(char[] cs){
		// The key depends only on the position modulo 5, so positions 0, 5 and 10 share a key.
		// Applying XOR with the same key twice restores the input, so masking and unmasking are
		// the same operation.
		for(int i=0;i<cs.length;i++){
			int key;
			switch(i % 5){
				case 0:
					key = 35;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 3;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 43;
					break;
			}
			cs[i] = (char)(cs[i] ^ key);
		}
		// intern() returns the pooled canonical instance, so equal names share one String object;
		// the work happens once per literal at class load.
		return new String(cs).intern();
	}
	
}
