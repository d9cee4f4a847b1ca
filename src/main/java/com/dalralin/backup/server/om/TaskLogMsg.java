package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Level;

/**
 * One log message of a task run, at a log4j level.
 */
public class TaskLogMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	// the log4j levels a message can have, lowest first
	private static final int[] LEVELS = { Level.TRACE_INT, Level.DEBUG_INT, Level.INFO_INT, Level.WARN_INT, Level.ERROR_INT, Level.FATAL_INT };

	private final long taskLogMsgID;
	private final long taskRunID;
	private final int level;
	private final Date time;
	private final String msg;

	/**
	 * In the order TaskRunPeer reads the columns: the run's id (TASK_RUN_ID_COL) first.
	 */
	public TaskLogMsg(long taskRunID, long taskLogMsgID, int level, Date time, String msg) {
		this.taskRunID = taskRunID;
		this.taskLogMsgID = taskLogMsgID;
		this.level = level;
		this.time = time;
		this.msg = msg;
	}

	/**
	 * The levels at or above the given threshold level.
	 */
	public static int[] getThresholdForLevel(int threshold) {
		int count = 0;
		for (int l : LEVELS) {
			if (l >= threshold) {
				count++;
			}
		}
		int[] levels = new int[count];
		int i = 0;
		for (int l : LEVELS) {
			if (l >= threshold) {
				levels[i++] = l;
			}
		}
		return levels;
	}

	public long getTaskLogMsgID() {
		return taskLogMsgID;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	public Level getLevel() {
		return Level.toLevel(level);
	}

	public Date getTime() {
		return time;
	}

	public String getMsg() {
		return msg;
	}
}
