package com.dalralin.util.web;

/**
 * The user lacks the permission the request needs.
 */
public class ACLException extends WebException {

	private static final long serialVersionUID = 1L;

	public ACLException(String message) {
		super(message);
	}
}
