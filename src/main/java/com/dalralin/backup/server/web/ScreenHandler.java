package com.dalralin.backup.server.web;

import com.dalralin.util.web.WebException;
import com.dalralin.util.web.WebRequest;

/**
 * A screen or page the front controller hands requests to.
 */
public interface ScreenHandler {

	/**
	 * Serves the request: fills its template context, or writes the response itself.
	 */
	void handle(WebRequest request) throws WebException;
}
