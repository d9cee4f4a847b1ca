package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.properties.CategoryConfig;

/**
 * The settings of the task schedule category. Its category name and option names are hidden, so it registers
 * no option of its own.
 */
public class CronScheduleConfig extends CategoryConfig {

	public CronScheduleConfig() {
		super(""); // the category name (hidden)
	}

	@Override
	public void initProperties() {
		super.initProperties();
	}
}
