package com.dalralin.backup.server.task;

/**
 * Thrown when the global task signal is set: every running task stops.
 */
public class GlobalTaskSignalInterruptedException extends InterruptedException {

	private static final long serialVersionUID = 1L;

	public GlobalTaskSignalInterruptedException(String message) {
		super(message);
	}
}
