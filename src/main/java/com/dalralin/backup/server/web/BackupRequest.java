package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.web.WebRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request to the backup server's web UI; its user is the server's {@link User}.
 */
public class BackupRequest extends WebRequest {

	/** Opaque flag that the code reads; stays 0. */
	public static int flag;

	/**
	 * @param user the logged-in user, or null
	 */
	public BackupRequest(HttpServletRequest servletRequest, HttpServletResponse response, User user) {
		super(servletRequest, response, user);
	}

	/**
	 * @return the logged-in user, or null
	 */
	public User getUser() {
		return (User) getWebUser();
	}
}
