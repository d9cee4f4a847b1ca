package com.dalralin.util.web;

/**
 * Thrown by a web screen or helper when the request has errors to show the
 * user; the errors themselves are in the request's error table.
 */
public class WebDisplayErrorException extends WebException {

	private static final long serialVersionUID = 1L;

	public WebDisplayErrorException() {
		super((String) null);
	}

	public WebDisplayErrorException(String message) {
		super(message);
	}
}
