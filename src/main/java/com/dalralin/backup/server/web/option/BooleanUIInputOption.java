package com.dalralin.backup.server.web.option;

/**
 * A check box: "true", "on" or "1" gives true, anything else (or no value) false.
 */
public class BooleanUIInputOption extends UIInputOption {

	public BooleanUIInputOption(String paramName) {
		super(paramName, false);
	}

	@Override
	public Object validate(String value) throws UIInputValidationException {
		String text = (String) super.validate(value);
		return Boolean.valueOf(text.equalsIgnoreCase("true") || text.equalsIgnoreCase("on") || text.equals("1"));
	}
}
