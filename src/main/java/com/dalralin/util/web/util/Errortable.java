package com.dalralin.util.web.util;

import java.util.Hashtable;

/**
 * The errors of a request: a message per form field (or other key), shown
 * with the form again.
 */
public class Errortable extends Hashtable<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Records an error; a second error for the same key is appended to the first.
	 */
	public synchronized void addError(String key, String message) {
		String text = message == null ? "" : message;
		String old = get(key);
		put(key, old == null || old.length() == 0 ? text : old + " " + text);
	}
}
