package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The schedules the API's backup tasks are given.
 */
public class ApiRecurrenceUtilTest {

	private static Calendar at(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, 0);
		return c;
	}

	@Test
	public void weeklyRunsAtMidnightOfTheListedDays() throws ServerException {
		Recurrence r = ApiRecurrenceUtil.createRecurrence(4, 1, new Object[] { Calendar.MONDAY, Calendar.THURSDAY }, null);
		// Tuesday 5 March 2024, noon: next is Thursday the 7th, then Monday the 11th
		Calendar next = r.getCandidateStartTime(at(2024, Calendar.MARCH, 5, 12), true, false);
		assertEquals(at(2024, Calendar.MARCH, 7, 0).getTimeInMillis(), next.getTimeInMillis());
		next = r.getCandidateStartTime(next, true, false);
		assertEquals(at(2024, Calendar.MARCH, 11, 0).getTimeInMillis(), next.getTimeInMillis());
	}

	@Test
	public void monthlyRunsOnTheListedPositionOfTheDay() throws ServerException {
		// the last Friday of each month
		Recurrence r = ApiRecurrenceUtil.createRecurrence(5, 1, new Object[] { Calendar.FRIDAY }, new Object[] { -1 });
		Calendar next = r.getCandidateStartTime(at(2024, Calendar.MARCH, 1, 0), true, false);
		assertEquals(at(2024, Calendar.MARCH, 29, 0).getTimeInMillis(), next.getTimeInMillis());
	}

	@Test
	public void hourlyRunsOnTheHourWhereTheZoneMovedOffTheHourSince1970() throws ServerException {
		// Kathmandu was 5:30 ahead of UTC in 1970 and is 5:45 now: the hours counted from then begin at a quarter past
		Calendar epoch = RecurrenceUtil.EPOCH;
		TimeZone zone = epoch.getTimeZone();
		long millis = epoch.getTimeInMillis();
		try {
			epoch.setTimeZone(TimeZone.getTimeZone("Asia/Kathmandu"));
			epoch.clear();
			epoch.set(1970, Calendar.JANUARY, 1);
			Recurrence r = ApiRecurrenceUtil.createRecurrence(2, 1, null, null);
			Calendar noon = (Calendar) epoch.clone();
			noon.set(2024, Calendar.MARCH, 5, 12, 0);
			assertTrue(r.isInRecurrence(noon));
		} finally {
			epoch.setTimeZone(zone);
			epoch.setTimeInMillis(millis);
		}
	}

	@Test
	public void unknownFrequencyAndWeeklyWithoutDaysAreRefused() {
		try {
			ApiRecurrenceUtil.createRecurrence(6, 1, new Object[] { Calendar.MONDAY }, null);
			fail("a yearly schedule was accepted");
		} catch (ServerException expected) {
		}
		try {
			ApiRecurrenceUtil.createRecurrence(4, 1, new Object[0], null);
			fail("a weekly schedule without days was accepted");
		} catch (ServerException expected) {
		}
	}
}
