package com.dalralin.backup.server.web.screens;

/**
 * Opaque flags read by the server's code; they are zero unless set.
 */
public class ScreenConfig {

	/** Flags of the screens. */
	public static class Flags {
		public static int mode;
	}
}
