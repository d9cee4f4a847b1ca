package com.dalralin.backup.server.filelayer.config;

/**
 * The settings of a disk safe set's file layer, kept in the set's directory.
 */
public class FileLayerSettings {

	/** The name of the settings' directory in a set's directory (hidden: blank). */
	public static final String DATA_PATH = "";
}
