package com.dalralin.backup.server.properties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * A settings category that updates every option it registered from the given properties and then
 * hands the new values on ({@link #applied()}). PropertyConfigurator finds each category's
 * initProperties with getDeclaredMethod, so each category still declares its own.
 */
public abstract class CategoryConfig extends PropertyConfig {
	private final String category;

	/**
	 * @param category the category name
	 */
	protected CategoryConfig(String category) {
		this.category = category;
	}

	/**
	 * Updates each registered option from the given properties, collecting errors in results; a
	 * failure to hand on the new values is put under the category name.
	 */
	@Override
	public void applyProperties(Properties properties, Hashtable results) {
		for (Iterator it = getConfigOptions().iterator(); it.hasNext();) {
			String name = ((ConfigOption) it.next()).getName();
			updateConfigOption(name, properties.getProperty(name), results);
		}
		try {
			applied();
		} catch (Exception e) {
			results.put(getCategory(), String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Hands the new values on to where they are used; nothing by default.
	 */
	protected void applied() throws Exception {
	}

	@Override
	public String getCategory() {
		return category;
	}
}
