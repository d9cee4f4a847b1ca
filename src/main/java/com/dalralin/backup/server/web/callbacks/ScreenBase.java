package com.dalralin.backup.server.web.callbacks;

import com.dalralin.util.web.WebDisplayErrorException;

/**
 * A page of the web UI that works through a form in steps.
 */
public interface ScreenBase {

	/**
	 * @return the name the page is requested by
	 */
	String getPageName();

	/**
	 * @throws WebDisplayErrorException when the request has errors to show
	 */
	void checkErrors() throws WebDisplayErrorException;
}
