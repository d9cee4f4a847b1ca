package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the screen defaults category: values the list screens start with. Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class ScreenDefaults extends CategoryConfig {

	/** The property holding the refresh interval of the task screens (its name is hidden). */
	public static final String REFRESH_INTERVAL = "";

	/**
	 * The integer value of a screen default, or -1 when it is not set.
	 */
	public static int getInt(String name) {
		return getIntegerProperty(name);
	}

	public ScreenDefaults() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
