package com.dalralin.backup.server.web.option;

/**
 * A choice among whole numbers; a blank optional value gives null.
 */
public class IntegerUISelectOption extends UIInputOption {

	protected final int[] values;

	public IntegerUISelectOption(String paramName, boolean required, int[] values) {
		super(paramName, required);
		this.values = values;
	}

	@Override
	public Object validate(String value) throws UIInputValidationException {
		String text = (String) super.validate(value);
		if (text.length() == 0) {
			return null;
		}
		try {
			int number = Integer.parseInt(text);
			for (int v : values) {
				if (v == number) {
					return Integer.valueOf(number);
				}
			}
		} catch (NumberFormatException e) {
			// not one of the values
		}
		throw new UIInputValidationException(paramName);
	}
}
