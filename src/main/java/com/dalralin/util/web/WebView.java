package com.dalralin.util.web;

/**
 * Renders a request's response itself, in place of a template.
 */
public interface WebView {

	/**
	 * Writes the response of the request.
	 */
	void render(WebRequest request) throws WebException;
}
