package com.dalralin.util.web.util;

/**
 * One choice of a {@link SelectBox}.
 */
public class SelectOption implements Option {

	private final String value;
	private final String label;

	/**
	 * @param value the value sent back when the choice is made
	 * @param label the text shown
	 */
	public SelectOption(Object value, String label) {
		this.value = String.valueOf(value);
		this.label = label;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getLabel() {
		return label;
	}
}
