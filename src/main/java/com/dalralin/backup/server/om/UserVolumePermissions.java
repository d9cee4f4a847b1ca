package com.dalralin.backup.server.om;

/**
 * Lets a user use a volume.
 */
public class UserVolumePermissions extends BaseUserVolumePermissions {

	private static final long serialVersionUID = 1L;

	public UserVolumePermissions(User user, Volume volume) {
		super(user, volume);
	}
}
