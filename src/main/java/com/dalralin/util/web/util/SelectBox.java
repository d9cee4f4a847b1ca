package com.dalralin.util.web.util;

import java.util.ArrayList;

/**
 * A named select box of a form: its choices in the order shown.
 */
public class SelectBox extends ArrayList<Option> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String selected;

	/**
	 * @param name the form parameter name
	 */
	public SelectBox(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value of the choice shown selected, or null
	 */
	public String getSelected() {
		return selected;
	}

	public void setSelected(String value) {
		this.selected = value;
	}

	public void setSelected(int value) {
		setSelected(Integer.toString(value));
	}

	/**
	 * @return whether the choice is the selected one
	 */
	public boolean isSelected(Option option) {
		return selected != null && selected.equals(option.getValue());
	}
}
