package com.dalralin.backup.server.om;

/**
 * Makes one user an administrator of another.
 */
public class UserUserPermissions extends BaseUserUserPermissions {

	private static final long serialVersionUID = 1L;

	public UserUserPermissions(User user, User admin) {
		super(user, admin);
	}
}
