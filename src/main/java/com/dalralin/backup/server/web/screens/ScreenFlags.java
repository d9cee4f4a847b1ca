package com.dalralin.backup.server.web.screens;

/**
 * Opaque flags read by the screens' code; they are zero unless set.
 */
public class ScreenFlags {

	public static int SINGLE_SHOT_MODE;
}
