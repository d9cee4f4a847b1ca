package com.dalralin.backup.server.web.rpc.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import java.util.Calendar;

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
