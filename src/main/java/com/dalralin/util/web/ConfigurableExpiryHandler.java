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

	/** The time to live when none is set: one day. */
	public static final long DEFAULT_TIME_TO_LIVE = 24L * 60L * 60L;

	private final String[] suffixes;
	private long timeToLive = DEFAULT_TIME_TO_LIVE;

	/**
	 * @param suffixes the path suffixes of the cacheable files
	 */
	public ConfigurableExpiryHandler(String[] suffixes) {
		this.suffixes = suffixes == null ? new String[0] : suffixes;
	}

	/**
	 * @param seconds how long the browser may keep the files
	 */
	public void setTimeToLive(long seconds) {
		this.timeToLive = seconds;
	}

	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		if (pathInContext == null) {
			return;
		}
		for (String suffix : suffixes) {
			if (suffix != null && pathInContext.endsWith(suffix)) {
				response.setDateField(HttpFields.__Expires, System.currentTimeMillis() + timeToLive * 1000L);
				return;
			}
		}
	}
}
