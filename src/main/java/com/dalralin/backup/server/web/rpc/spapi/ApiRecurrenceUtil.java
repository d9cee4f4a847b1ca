package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

/**
 * Builds the recurrence of a schedule the API is given. Frequencies: 1
 * minutely, 2 hourly, 3 daily, 4 weekly, 5 monthly (as Volume's schedule
 * frequency filter counts them); every run starts on the hour (minutely: every
 * interval minutes from midnight), daily and coarser ones at midnight.
 */
public class ApiRecurrenceUtil {

	private ApiRecurrenceUtil() {
	}

	public static Recurrence createMinutelyRecurrence(int interval) {
		return newRecurrence(1, interval);
	}

	/**
	 * @param weekdays the days of the week (Calendar.SUNDAY..SATURDAY) a weekly
	 *        or monthly schedule runs on
	 * @param monthdays for a monthly schedule, which of those days in the month
	 *        (1 the first, 2 the second, .., -1 the last; none: every one)
	 */
	public static Recurrence createRecurrence(int frequency, int interval, Object[] weekdays, Object[] monthdays)
			throws ServerException {
		if (frequency < 1 || frequency > 5) {
			throw new ServerException("unknown schedule frequency " + frequency);
		}
		if (interval < 1) {
			throw new ServerException("the schedule interval must be at least 1");
		}
		Recurrence recurrence = newRecurrence(frequency, interval);
		if (frequency >= 2) {
			recurrence.setByMinute(new int[] { 0 });
		}
		if (frequency >= 3) {
			recurrence.setByHour(new int[] { 0 });
		}
		if (frequency >= 4) {
			int[] days = toInts(weekdays);
			if (days.length == 0) {
				throw new ServerException("a weekly or monthly schedule needs its days of the week");
			}
			int[] positions = (frequency == 5) ? toInts(monthdays) : new int[0];
			if (positions.length == 0) {
				positions = new int[] { 0 };
			}
			DayAndPosition[] byDay = new DayAndPosition[days.length * positions.length];
			int n = 0;
			for (int day : days) {
				for (int position : positions) {
					byDay[n++] = new DayAndPosition(day, position);
				}
			}
			recurrence.setByDay(byDay);
		}
		return recurrence;
	}

	private static Recurrence newRecurrence(int frequency, int interval) {
		Recurrence recurrence = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		recurrence.setFrequency(frequency);
		recurrence.setInterval(interval);
		return recurrence;
	}

	private static int[] toInts(Object[] values) {
		if (values == null) {
			return new int[0];
		}
		int[] ints = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			ints[i] = ((Number) values[i]).intValue();
		}
		return ints;
	}
}
