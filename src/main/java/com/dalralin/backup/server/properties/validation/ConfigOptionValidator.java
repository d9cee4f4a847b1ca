package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

import org.apache.log4j.Level;

/**
 * Checks the values of one type of ConfigOption and converts them between the stored form and the
 * form shown in the UI. The checks of the plain types (boolean, numbers, log levels) stand here;
 * the types with their own rules have their own validator.
 */
public abstract class ConfigOptionValidator implements Serializable {

	private static final long serialVersionUID = 1L;

	private String errorMessage;

	/**
	 * The validator for a ConfigOption type (ConfigOption.BOOLEAN_TYPE ... MULTIPLE_IP_ADDRESS_TYPE).
	 * @throws InvalidArgumentException for an unknown type.
	 */
	public static ConfigOptionValidator getValidator(int configOptionType) throws InvalidArgumentException {
		switch (configOptionType) {
			case ConfigOption.SYSLOG_FACILITY_TYPE:
				return new SyslogFacilityConfigOptionValidator();
			case ConfigOption.PRIVATE_KEY_TYPE:
				return new MultiLineConfigOptionValidator();
			case ConfigOption.CERTIFICATE_TYPE:
				return new X509CertificateConfigOptionValidator();
			case ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE:
				return new DefaultResultsPerPageConfigOptionValidator();
			case ConfigOption.BOOLEAN_TYPE:
			case ConfigOption.STRING_TYPE:
			case ConfigOption.NUMBER_TYPE:
			case ConfigOption.DOUBLE_TYPE:
			case ConfigOption.OPTIONAL_NUMBER_TYPE:
			case ConfigOption.OPTIONAL_STRING_TYPE:
			case ConfigOption.MEMORY_TYPE:
			case ConfigOption.LOGGER_LEVEL_TYPE:
			case ConfigOption.IP_ADDRESS_TYPE:
			case ConfigOption.HOST_NAME_TYPE:
			case ConfigOption.LOGO_TYPE:
			case ConfigOption.LOG_MSG_FILTER_LEVEL:
			case ConfigOption.MULTIPLE_IP_ADDRESS_TYPE:
				return new TypeValidator(configOptionType);
			default:
				throw new InvalidArgumentException(Integer.toString(configOptionType));
		}
	}

	public abstract int getConfigOptionType();

	/**
	 * Checks a stored value. Numbers must lie within min and max; a boolean is true or false; a log
	 * level must name a log4j level; an optional number may be blank. Other types take any value
	 * that is not null.
	 */
	public boolean isValidValue(String value, long min, long max) {
		setErrorMessage(null);
		boolean valid;
		switch (getConfigOptionType()) {
			case ConfigOption.BOOLEAN_TYPE:
				valid = Boolean.toString(true).equalsIgnoreCase(value) || Boolean.toString(false).equalsIgnoreCase(value);
				break;
			case ConfigOption.OPTIONAL_NUMBER_TYPE:
				valid = value == null || value.trim().length() == 0 || isLongInRange(value, min, max);
				break;
			case ConfigOption.NUMBER_TYPE:
			case ConfigOption.MEMORY_TYPE:
			case ConfigOption.LOGO_TYPE:
				valid = isLongInRange(value, min, max);
				break;
			case ConfigOption.DOUBLE_TYPE:
				valid = isDoubleInRange(value, min, max);
				break;
			case ConfigOption.LOGGER_LEVEL_TYPE:
			case ConfigOption.LOG_MSG_FILTER_LEVEL:
				valid = value != null && Level.toLevel(value, null) != null;
				break;
			case ConfigOption.OPTIONAL_STRING_TYPE:
				valid = true;
				break;
			default:
				valid = value != null;
				break;
		}
		return valid;
	}

	/**
	 * Checks a value in the form shown in the UI.
	 */
	public boolean isValidDisplayValue(String value, long min, long max) {
		return isValidValue(displayValueToStoredValue(value), min, max);
	}

	public String storedValueToDisplayValue(String value) {
		return value;
	}

	public String displayValueToStoredValue(String value) {
		return value;
	}

	/**
	 * The values the UI may offer, or null when any value may be typed in.
	 */
	public String[] getPossibleDisplayValues() {
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	private static boolean isLongInRange(String value, long min, long max) {
		try {
			long l = Long.parseLong(value.trim());
			return l >= min && l <= max;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	private static boolean isDoubleInRange(String value, long min, long max) {
		try {
			double d = Double.parseDouble(value.trim());
			return d >= min && d <= max;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	/**
	 * The validator of a plain type, checked by the rules above.
	 */
	private static final class TypeValidator extends ConfigOptionValidator {

		private static final long serialVersionUID = 1L;

		private final int type;

		TypeValidator(int type) {
			this.type = type;
		}

		@Override
		public int getConfigOptionType() {
			return type;
		}
	}
}
