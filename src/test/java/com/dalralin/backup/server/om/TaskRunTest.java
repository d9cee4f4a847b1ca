package com.dalralin.backup.server.om;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.uuid.UUID;

import org.junit.Test;

/**
 * The run states of a task run, which TaskManager and the tasks test; the warn bit is added to a
 * state while the run goes on.
 */
public class TaskRunTest {

	@Test
	public void taskRunStatesCombineWithTheWarnBit() {
		TaskRun run = new TaskRun(1L);
		run.setRunState(BaseTaskRun.STATE_FINISHED | BaseTaskRun.STATE_WARN);
		assertTrue(run.isFinished() && run.hasEnded());
		run.setRunState(BaseTaskRun.STATE_ERROR);
		assertTrue(run.isError() && run.hasEnded());
		assertFalse(run.isFinished() || run.isCancelled() || run.isQueued());
		run.setRunState(BaseTaskRun.STATE_QUEUED);
		assertFalse(run.hasEnded());
	}

	@Test
	public void aRunWhoseHostIsTakenAwayHasNoHost() throws Exception {
		TaskRun run = new TaskRun(1L);
		run.setHostID(new UUID(1L, 2L));
		run.setHostID(null);
		// with the old host's id kept this would load it from the database
		assertNull(run.getHost());
		assertNull(run.getHostID());
	}
}
