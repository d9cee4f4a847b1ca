package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.server.PropertyHandlerMapping;

/**
 * Maps a handler name (the FQCN of the interface a client proxies) onto the
 * class that implements it; a call "name.method" runs the public method of a
 * new instance of that class. Methods returning void are served too (their
 * callers get null, which the extensions carry).
 */
public class ClassHandlerMapping extends PropertyHandlerMapping {

	public ClassHandlerMapping() {
		setVoidMethodEnabled(true);
	}
}
