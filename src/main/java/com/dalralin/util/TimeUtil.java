package com.dalralin.util;

import java.util.Calendar;

/**
 * Time helpers.
 */
public class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * Calendar helpers.
	 */
	public static class CalendarUtil {

		private CalendarUtil() {
		}

		/**
		 * Drops the milliseconds, so that the time falls on a whole second.
		 */
		public static void normalize(Calendar cal) {
			cal.set(Calendar.MILLISECOND, 0);
		}
	}
}
