package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;

/**
 * The number of results a list screen shows per page: one of VALID_RESULTS_PER_PAGE_VALUES.
 */
public class DefaultResultsPerPageConfigOptionValidator extends PredefinedStringConfigOptionValidator {

	private static final long serialVersionUID = 1L;

	public static final int[] VALID_RESULTS_PER_PAGE_VALUES = { 10, 25, 50, 100 };

	@Override
	public int getConfigOptionType() {
		return ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE;
	}

	@Override
	public String[] getPossibleDisplayValues() {
		String[] values = new String[VALID_RESULTS_PER_PAGE_VALUES.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.toString(VALID_RESULTS_PER_PAGE_VALUES[i]);
		}
		return values;
	}
}
