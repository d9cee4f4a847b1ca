package com.dalralin.backup.server.web.screens.main;

/**
 * The main screen's opaque counter, read by the file layer; zero unless set.
 */
public class Cocoon {

	public static int counter;
}
