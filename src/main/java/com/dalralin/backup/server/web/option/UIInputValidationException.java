package com.dalralin.backup.server.web.option;

/**
 * A value given for an input option is not acceptable.
 */
public class UIInputValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public UIInputValidationException(String message) {
		super(message);
	}
}
