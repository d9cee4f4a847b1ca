package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.TaskRun;

import org.junit.After;
import org.junit.Test;

public class TaskSignalTest {

	@After
	public void resetGlobal() {
		TaskSignal.getGlobalTaskSignal().reset();
	}

	@Test
	public void eachSignalReplacesTheLastAndResetClearsIt() throws InterruptedException {
		TaskSignal signal = new TaskSignal();
		signal.checkInterrupt();

		signal.setSigQuotaExceeded("quota");
		signal.setSigKill("kill");
		assertTrue(signal.isSignalSet());
		assertTrue(signal.isKill());
		assertFalse(signal.isQuotaExceeded());
		assertFalse(signal.isStop());

		signal.reset();
		assertFalse(signal.isSignalSet());
		assertFalse(signal.isKill());
		assertEquals(null, signal.getMessage());
	}

	@Test
	public void checkInterruptThrowsTheSignalMessage() {
		TaskSignal signal = new TaskSignal();
		signal.setSigStop("stopped by user");
		try {
			signal.checkInterrupt();
			fail();
		} catch (InterruptedException e) {
			assertEquals("stopped by user", e.getMessage());
		}
	}

	@Test
	public void copyToCarriesTheKindAndMessage() {
		TaskSignal from = new TaskSignal();
		TaskSignal to = new TaskSignal();
		to.setSigKill("old");
		from.setSigQuotaExceeded("over quota");
		from.copyTo(to);
		assertTrue(to.isQuotaExceeded());
		assertFalse(to.isKill());
		assertEquals("over quota", to.getMessage());

		new TaskSignal().copyTo(to);
		assertFalse(to.isSignalSet());
	}

	@Test
	public void globalSignalInterruptsEveryTask() {
		TaskSignal.getGlobalTaskSignal().setSigStop("shutdown");
		try {
			TaskSignal.checkGlobalInterrupt();
			fail();
		} catch (GlobalTaskSignalInterruptedException e) {
			assertEquals("shutdown", e.getMessage());
		}
	}

	@Test
	public void aKillSentBeforeTheTaskRunsStopsItsWork() {
		final boolean[] worked = new boolean[1];
		Task task = new EchoTestTask() {
			protected TaskRun executeTask() throws InterruptedException {
				signal.checkInterrupt();
				worked[0] = true;
				return run;
			}
		};
		task.setTaskRun(new TaskRun(1L));
		task.getSignal().setSigKill("stopped by user");
		task.run();
		assertFalse(worked[0]);
	}

	/** A dirty store that names no disk safe to repair fails the run instead of finishing it. */
	@Test
	public void aDirtyStoreWithoutItsDiskSafeFailsTheRun() {
		Task task = new EchoTestTask() {
			protected TaskRun executeTask() throws DirtyException {
				throw new DirtyException("dirty");
			}
		};
		TaskRun run = new TaskRun(1L);
		task.setTaskRun(run);
		task.run();
		assertTrue(run.isError());
	}
}
