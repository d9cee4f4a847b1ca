package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;

import edu.columbia.cpl.Recurrence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

/**
 * The cron thread's schedule: each round it looks second by second through the next two minutes
 * and makes an entry for each scheduled task that is due. It reads the schedules from the database and
 * hands the due ones to TaskManager.runScheduled, which records the run there, so the test calls the scan
 * itself; a due schedule handed over clones its task, and only recording the run then fails.
 */
public class CronTest {

	@Test
	public void aDueScheduleGetsAnEntryAndANotDueOneNone() throws Exception {
		Calendar soon = Calendar.getInstance();
		soon.set(Calendar.MILLISECOND, 0);
		soon.add(Calendar.SECOND, 30);
		Calendar later = (Calendar) soon.clone();
		later.add(Calendar.HOUR, 1);
		ScheduledTask due = once(soon);
		ScheduledTask notDue = once(later);

		Method scan = Cron.class.getDeclaredMethod("scheduleTasks", ScheduledTask[].class);
		scan.setAccessible(true);
		scan.invoke(new Cron(null, 2), (Object) new ScheduledTask[] { notDue, due });
		Field field = Cron.class.getDeclaredField("entries");
		field.setAccessible(true);
		CronEntry[] entries = (CronEntry[]) field.get(null);

		// the due one, then the entry that starts the next round
		assertEquals(2, entries.length);
		assertSame(due, entries[0].getTask());
		assertEquals(1, entries[0].getIndex());
		assertEquals(soon.getTimeInMillis() / 1000L, entries[0].getTimeMillis() / 1000L);
	}

	@Test
	public void aDueScheduleHandsOverACopyOfItsTask() throws Exception {
		Vector disks = new Vector();
		disks.add("/dev/sda");
		BackupTask task = new BackupTask(disks, null);
		task.setGenerateFileList(true);
		ScheduledTask due = once(Calendar.getInstance());
		due.setTask(task);

		Method runTask = Cron.class.getDeclaredMethod("runTask", ScheduledTask.class);
		runTask.setAccessible(true);
		runTask.invoke(new Cron(TaskManager.getInstance(), 2), due);

		Task copy = due.getClonedTask();
		assertNotSame(task, copy);
		assertEquals(Thread.State.NEW, copy.getState());
		assertEquals(disks, ((BackupTask) copy).getDiskDevicePaths());
		assertEquals(true, ((BackupTask) copy).isGenerateFileList());
	}

	private static ScheduledTask once(Calendar start) {
		Recurrence recurrence = new Recurrence(start, RecurrenceUtil.DURATION);
		recurrence.setFrequency(7);
		return new ScheduledTask("", null, null, recurrence, true);
	}
}
