package com.dalralin.backup.server.task;

/**
 * Thrown where a task is stopped (its signal set) deep inside code that can not throw InterruptedException.
 */
public class UncheckedInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedInterruptedException(String message) {
		super(message);
	}

	public UncheckedInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
