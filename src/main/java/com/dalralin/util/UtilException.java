package com.dalralin.util;

/**
 * Thrown by the utility classes (byte and bit helpers) on bad offsets or sizes.
 */
public class UtilException extends Exception {

	private static final long serialVersionUID = 1L;

	public UtilException(String message) {
		super(message);
	}

	public UtilException(String message, Throwable cause) {
		super(message, cause);
	}

	public UtilException(Throwable cause) {
		super(cause);
	}
}
