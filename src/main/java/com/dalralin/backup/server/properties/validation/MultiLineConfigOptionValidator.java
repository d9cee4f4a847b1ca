package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;

/**
 * A text of several lines (a key or certificate), whose length must lie within the option's min
 * and max.
 */
public class MultiLineConfigOptionValidator extends ConfigOptionValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public int getConfigOptionType() {
		return ConfigOption.PRIVATE_KEY_TYPE;
	}

	@Override
	public boolean isValidValue(String value, long minLength, long maxLength) {
		setErrorMessage(null);
		return value != null && value.length() >= minLength && value.length() <= maxLength;
	}
}
