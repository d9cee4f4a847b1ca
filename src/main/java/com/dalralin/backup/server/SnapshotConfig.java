package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the snapshot category (offered when the licensed extras are on). Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class SnapshotConfig extends CategoryConfig {

	public SnapshotConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
