package com.dalralin.backup.server.task;

/**
 * Thrown when the global task signal is set: every running task stops.
 * Unchecked, as the file layer's page loops check the signal deep in calls
 * that declare no interrupt.
 */
public class GlobalTaskSignalInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GlobalTaskSignalInterruptedException(String message) {
		super(message);
	}
}
