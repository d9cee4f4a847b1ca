package com.dalralin.backup.server.om;

/**
 * What a user may do on a host.
 */
public class UserHostPermissions extends BaseUserHostPermissions {

	private static final long serialVersionUID = 1L;

	public UserHostPermissions(User user, Host host) {
		super(user, host);
	}

	public UserHostPermissions(User user, Host host, int permissions) {
		super(user, host, permissions);
	}

	/**
	 * True when any permission bit is set.
	 */
	public boolean hasPermissions() {
		return permissions != NO_PERMISSIONS;
	}
}
