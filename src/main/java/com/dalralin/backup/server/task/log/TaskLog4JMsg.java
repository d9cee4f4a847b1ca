package com.dalralin.backup.server.task.log;

/**
 * A log4j message that belongs to one task run: the appender stores it as a log message of that run.
 */
public class TaskLog4JMsg {

	private final long taskRunID;
	private final String message;

	public TaskLog4JMsg(long taskRunID, String message) {
		this.taskRunID = taskRunID;
		this.message = message;
	}

	public long getTaskRunID() {
		return taskRunID;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return message;
	}
}
