package com.dalralin.backup.server.web.screens;

/**
 * Opaque counters and flags read by the server's code; they are zero unless
 * set.
 */
public class BackupStats {

	public static int count;
	public static int counter;
	public static int debugLevel;
	public static int verifyDepth;

	/** Counters and flags of the screens. */
	public static class ScreenState {
		public static int stateCounter;
		public static int enabled;
		public static int robCount;
		public static int count;
		public static int pendingChanges;
		public static int toggle;
		public static int errorCount;
	}
}
