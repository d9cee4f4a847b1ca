package com.dalralin.backup.server.web.option;

/**
 * A whole-number input within a range; a blank optional value gives null.
 */
public class IntegerUIInputOption extends UIInputOption {

	protected final int min;
	protected final int max;

	public IntegerUIInputOption(String paramName, boolean required, int min, int max) {
		super(paramName, required);
		this.min = min;
		this.max = max;
	}

	@Override
	public Object validate(String value) throws UIInputValidationException {
		String text = (String) super.validate(value);
		if (text.length() == 0) {
			return null;
		}
		int number;
		try {
			number = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new UIInputValidationException(paramName);
		}
		if (number < min || number > max) {
			throw new UIInputValidationException(paramName);
		}
		return Integer.valueOf(number);
	}
}
