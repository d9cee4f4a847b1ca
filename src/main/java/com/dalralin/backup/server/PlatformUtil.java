package com.dalralin.backup.server;

/**
 * What the server knows of the platform it runs on and of its debug switches,
 * each switch a system property (-Dbackup.debug=true and so on).
 */
public class PlatformUtil {

	private PlatformUtil() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** Debug mode: more checks and detail at run time. */
	public static boolean isDebugMode() {
		return Boolean.getBoolean("backup.debug");
	}

	/** A debug build: the build itself was made for debugging. */
	public static boolean isDebugBuild() {
		return Boolean.getBoolean("backup.debug.build");
	}

	public static boolean isVerbose() {
		return Boolean.getBoolean("backup.verbose");
	}

	/** Whether locked resources check that the thread that releases them is the one that took them. */
	public static boolean isCallerCheckEnabled() {
		return isDebugMode() || Boolean.getBoolean("backup.callercheck");
	}
}
