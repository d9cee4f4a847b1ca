package com.dalralin.util.web;

/**
 * The request does not carry the transaction id of the form it answers.
 */
public class InvalidTransIDException extends WebException {

	private static final long serialVersionUID = 1L;

	public InvalidTransIDException(String message) {
		super(message);
	}
}
