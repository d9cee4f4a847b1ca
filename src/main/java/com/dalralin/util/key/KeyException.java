package com.dalralin.util.key;

import com.dalralin.util.UtilException;

/**
 * Thrown when a licence question can't be answered: the licence service or the
 * records the licence limits are counted from can't be reached, or a key can't
 * be built.
 */
public class KeyException extends UtilException {

	private static final long serialVersionUID = 1L;

	public KeyException(String message) {
		super(message);
	}

	public KeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyException(Throwable cause) {
		super(cause);
	}
}
