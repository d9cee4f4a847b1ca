package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the file layer category. Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class FileLayerConfig extends CategoryConfig {

	public FileLayerConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
