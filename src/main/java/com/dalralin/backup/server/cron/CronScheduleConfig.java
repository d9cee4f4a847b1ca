package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The settings of the task schedule category. Its category name and option names are hidden, so it registers
 * no option of its own; PropertyConfigurator calls initProperties on it.
 */
public class CronScheduleConfig extends PropertyConfig {

	/** The category name (hidden). */
	public static final String category = "";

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
