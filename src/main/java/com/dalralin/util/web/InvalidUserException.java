package com.dalralin.util.web;

/**
 * The request has no logged-in user, or one that may not use the screen.
 */
public class InvalidUserException extends WebException {

	private static final long serialVersionUID = 1L;

	public InvalidUserException(String message) {
		super(message);
	}
}
