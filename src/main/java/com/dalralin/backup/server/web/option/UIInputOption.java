package com.dalralin.backup.server.web.option;

/**
 * A text input; its value is the trimmed text.
 */
public class UIInputOption implements UIOption {

	protected final String paramName;
	protected final boolean required;

	/**
	 * @param paramName the form parameter name
	 * @param required whether a blank value is refused
	 */
	public UIInputOption(String paramName, boolean required) {
		this.paramName = paramName;
		this.required = required;
	}

	@Override
	public String getParamName() {
		return paramName;
	}

	@Override
	public Object validate(String value) throws UIInputValidationException {
		String text = value == null ? "" : value.trim();
		if (required && text.length() == 0) {
			throw new UIInputValidationException(paramName);
		}
		return text;
	}
}
