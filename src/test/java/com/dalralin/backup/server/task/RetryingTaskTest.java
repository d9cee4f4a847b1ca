package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;

import edu.columbia.cpl.Recurrence;

import java.util.Calendar;

import org.junit.Test;

/**
 * The retry schedule of a RetryingTask (EncryptionInitTask): each retry waits half as long again as the
 * last, at least a minute more, at most a day, from now.
 */
public class RetryingTaskTest {

	@Test
	public void eachRetryWaitsLongerUpToADay() {
		assertEquals(2, retryAfter(0));
		assertEquals(3, retryAfter(2));
		assertEquals(15, retryAfter(10));
		assertEquals(1440, retryAfter(1000));
	}

	/**
	 * Reschedules a run whose schedule last waited the given minutes; checks it recurs minutely from
	 * then on and returns the new wait.
	 */
	private static int retryAfter(int interval) {
		Recurrence recurrence = new Recurrence();
		recurrence.setInterval(interval);
		EncryptionInitTask task = new EncryptionInitTask(1L, null);
		task.setTaskRun(new TaskRun(null, task, "", TaskRun.STATE_STARTED, "", new ScheduledTask("", null, task, recurrence, true)));
		Calendar before = Calendar.getInstance();
		task.rescheduleForLater();

		assertEquals(1, recurrence.getFrequency());
		long wait = recurrence.getCandidateStartTime(before, true, true).getTimeInMillis() - before.getTimeInMillis();
		assertTrue(wait >= recurrence.getInterval() * 60000L && wait < recurrence.getInterval() * 60000L + 5000L);
		return recurrence.getInterval();
	}
}
