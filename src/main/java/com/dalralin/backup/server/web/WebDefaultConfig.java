package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The settings of the web server category. Its category name and option names are hidden, so it registers
 * no option of its own; PropertyConfigurator calls initProperties on it.
 */
public class WebDefaultConfig extends PropertyConfig {

	/** The category name (hidden). */
	public static final String category = "";

	@Override
	public void initProperties() {
		super.initProperties();
	}

	/**
	 * Updates each registered option from the given properties, collecting errors in results,
	 * and passes the new values on to the running web server.
	 */
	@Override
	public void applyProperties(Properties properties, Hashtable results) {
		for (Iterator it = getConfigOptions().iterator(); it.hasNext();) {
			String name = ((ConfigOption) it.next()).getName();
			updateConfigOption(name, properties.getProperty(name), results);
		}
		// the running web server takes the new values at once
		WebServerManager server = WebServerManager.instance;
		if (server != null) {
			try {
				server.refreshHttpConnector();
				server.applyConnectorLimits();
			} catch (Exception e) {
				results.put(getCategory(), String.valueOf(e.getMessage()));
			}
		}
	}

	@Override
	public String getCategory() {
		return category;
	}
}
