package com.dalralin.util;

/**
 * The licence options a build is made with: whether the licensed extras are
 * on, and whether the build asks for a key of the first or the second family
 * of key types on top of the matching key type. This build is made with none
 * of them.
 */
public class LicenseOptions {

	private LicenseOptions() {
	}

	/** Whether the licensed extras are on in this build. */
	public static boolean isEnabled() {
		return false;
	}

	public static boolean requiresTypeOneKey() {
		return false;
	}

	public static boolean requiresTypeTwoKey() {
		return false;
	}
}
