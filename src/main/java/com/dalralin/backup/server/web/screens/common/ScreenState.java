package com.dalralin.backup.server.web.screens.common;

/**
 * The base of the web screens.
 */
public abstract class ScreenState {

	/** Opaque counter that the code reads; stays 0. */
	public static int flagCounter;
}
