package com.dalralin.util.web;

import com.dalralin.util.ServerException;

/**
 * Thrown by the web layer (and the calls it makes) when a request can not be carried out.
 */
public class WebException extends ServerException {

	private static final long serialVersionUID = 1L;

	public WebException(String message) {
		super(message);
	}

	public WebException(String message, Throwable cause) {
		super(message, cause);
	}

	public WebException(Throwable cause) {
		super(cause);
	}
}
