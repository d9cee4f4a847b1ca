package com.dalralin.util;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The date formats the server shows times in.
 */
public class DateFormats {

	/** The pattern of the server's date and time display. */
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private DateFormats() {
	}

	/**
	 * The server's date and time display, in the default time zone and locale.
	 */
	public static FastDateFormat getDateFormat() {
		return FastDateFormat.getInstance(DATE_TIME_PATTERN);
	}

	/**
	 * A format of the given pattern, time zone and locale.
	 */
	public static FastDateFormat getFormat(String pattern, TimeZone timeZone, Locale locale) {
		return FastDateFormat.getInstance(pattern, timeZone, locale);
	}
}
