package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the network category. Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class NetworkConfig extends CategoryConfig {

	public NetworkConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
