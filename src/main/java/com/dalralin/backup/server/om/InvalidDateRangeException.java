package com.dalralin.backup.server.om;

/**
 * Thrown by TaskRunFilter when its date range is incomplete or runs backwards.
 */
public class InvalidDateRangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDateRangeException(String message) {
		super(message);
	}
}
