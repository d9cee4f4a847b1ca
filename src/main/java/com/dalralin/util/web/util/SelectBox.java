package com.dalralin.util.web.util;

import java.util.ArrayList;

/**
 * A named select box of a form: its choices in the order shown.
 */
public class SelectBox extends ArrayList<Option> {

	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name the form parameter name
	 */
	public SelectBox(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
