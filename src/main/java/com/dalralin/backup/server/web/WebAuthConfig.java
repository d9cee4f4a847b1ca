package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the web authentication category. Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class WebAuthConfig extends CategoryConfig {

	public WebAuthConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
