package com.dalralin.util.web;

import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Parameters;

/**
 * A user of the web UI, kept in the HTTP session once logged in.
 */
public interface WebUser {

	/**
	 * @return whether the password is the user's
	 */
	boolean authorize(String password) throws ServerException;

	/**
	 * @return whether the user may use the UI now
	 */
	boolean isAuthorized();

	/**
	 * @return values kept for the user between requests
	 */
	Parameters getSessionParams();

	void setSessionParams(Parameters sessionParams);

	/**
	 * @return whether the account may log in at all (getInvalidMessage tells why not)
	 */
	boolean isValid();

	String getInvalidMessage();
}
