package com.dalralin.backup.server.properties.validation;

/**
 * A value must be one of the possible display values.
 */
public abstract class PredefinedStringConfigOptionValidator extends ConfigOptionValidator {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isValidValue(String value, long min, long max) {
		setErrorMessage(null);
		String[] possible = getPossibleDisplayValues();
		if (value != null && possible != null) {
			for (String p : possible) {
				if (value.equals(p)) {
					return true;
				}
			}
		}
		return false;
	}
}
