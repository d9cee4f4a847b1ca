package com.dalralin.util.web;

/**
 * Sends the browser on to another location instead of rendering a template.
 */
public class WebRedirect {

	private final String location;

	/**
	 * @param location the URL the browser is sent to
	 */
	public WebRedirect(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}
}
