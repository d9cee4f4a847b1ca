package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the web log category. Its category name and option names are hidden, so it registers
 * no option of its own; the running web server takes new values at once.
 */
public class WebLogConfig extends CategoryConfig {

	public WebLogConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}

	@Override
	protected void applied() throws Exception {
		WebServerManager server = WebServerManager.instance;
		if (server != null) {
			server.applyResourceCacheTime();
		}
	}
}
