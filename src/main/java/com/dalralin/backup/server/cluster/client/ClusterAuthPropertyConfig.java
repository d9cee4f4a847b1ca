package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the cluster authentication category (cluster members only). Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class ClusterAuthPropertyConfig extends CategoryConfig {

	public ClusterAuthPropertyConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
