package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The settings of the screen defaults category: values the list screens start with. Its category name and option names are hidden, so it registers
 * no option of its own; PropertyConfigurator calls initProperties on it.
 */
public class ScreenDefaults extends PropertyConfig {

	/** The category name (hidden). */
	public static final String category = "";

	/** The property holding the refresh interval of the task screens (its name is hidden). */
	public static final String REFRESH_INTERVAL = "";

	/**
	 * The integer value of a screen default, or -1 when it is not set.
	 */
	public static int getInt(String name) {
		return getIntegerProperty(name);
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}

	/**
	 * Updates each registered option from the given properties, collecting errors in results.
	 */
	@Override
	public void applyProperties(Properties properties, Hashtable results) {
		for (Iterator it = getConfigOptions().iterator(); it.hasNext();) {
			String name = ((ConfigOption) it.next()).getName();
			updateConfigOption(name, properties.getProperty(name), results);
		}
	}

	@Override
	public String getCategory() {
		return category;
	}
}
