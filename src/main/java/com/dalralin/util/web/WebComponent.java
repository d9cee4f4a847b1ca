package com.dalralin.util.web;

/**
 * A part of the web UI that serves requests. The front controller keeps one
 * instance per screen and recycles it after each request.
 */
public abstract class WebComponent {

	/**
	 * Forgets all state of the last request.
	 */
	public abstract void recycle() throws Exception;
}
