package com.dalralin.backup.server.cron;

import com.dalralin.util.ServerException;

/**
 * Thrown when a task can not be scheduled, queued or cancelled.
 */
public class CronException extends ServerException {

	private static final long serialVersionUID = 1L;

	/** When set, the cron thread runs scheduled tasks even for disabled or deleted hosts. */
	public static boolean testMode;

	public CronException(String message) {
		super(message);
	}

	public CronException(String message, Throwable cause) {
		super(message, cause);
	}

	public CronException(Throwable cause) {
		super(cause);
	}
}
