package com.dalralin.backup.server.web.util.recurrenceUtil;

import edu.columbia.cpl.Duration;

import java.util.Calendar;

/**
 * What the schedules share: the day they are counted from and the length of one run.
 */
public class RecurrenceUtil {

	/** The first day of every schedule: 1 January 1970, local midnight. */
	public static final Calendar EPOCH;

	/** A scheduled run is an instant: no length of its own. */
	public static final Duration DURATION = new Duration(0, 0, 0);

	static {
		Calendar epoch = Calendar.getInstance();
		epoch.clear();
		epoch.set(1970, Calendar.JANUARY, 1);
		EPOCH = epoch;
	}

	private RecurrenceUtil() {
	}
}
