package com.dalralin.util.web;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpFields;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * A Jetty handler that lets browsers cache the static files whose paths end
 * with one of the given suffixes: it sets their Expires header a time to live
 * ahead. It handles nothing itself; the resource handler after it serves the file.
 */
public class ConfigurableExpiryHandler extends AbstractHttpHandler {

	private static final long serialVersionUID = 1L;

	/** How long a browser may keep the files: one day (seconds). */
	public static final long DEFAULT_TIME_TO_LIVE = 24L * 60L * 60L;

	private final String[] suffixes;

	/**
	 * @param suffixes the path suffixes of the cacheable files
	 */
	public ConfigurableExpiryHandler(String[] suffixes) {
		this.suffixes = suffixes == null ? new String[0] : suffixes;
	}

	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		if (pathInContext == null) {
			return;
		}
		for (String suffix : suffixes) {
			if (suffix != null && pathInContext.endsWith(suffix)) {
				response.setDateField(HttpFields.__Expires, System.currentTimeMillis() + DEFAULT_TIME_TO_LIVE * 1000L);
				return;
			}
		}
	}
}
