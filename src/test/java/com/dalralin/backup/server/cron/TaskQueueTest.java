package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The slot counts the queue workers start tasks by: each task type has its own limit, and backups and
 * seed backups also share one.
 */
public class TaskQueueTest {

	@Test
	public void aFullQueueHasNoSlotUntilATaskEnds() {
		TaskQueue restore = new TaskQueueImpl(2, "", 2);
		restore.reserve();
		assertTrue(restore.hasCapacity());
		restore.reserve();
		assertFalse(restore.hasCapacity());
		restore.release();
		assertTrue(restore.hasCapacity());
	}

	@Test
	public void backupsAndSeedsShareTheirLimit() {
		TaskQueue backup = new TaskQueueImpl(1, "", 4);
		TaskQueue seed = new TaskQueueImpl(4, "", 4);
		backup.reserve();
		backup.reserve();
		backup.reserve();
		seed.reserve();
		assertTrue(backup.hasCapacity() && seed.hasCapacity());
		assertFalse(backup.hasSharedCapacity(seed, "", 4));
		assertFalse(seed.hasSharedCapacity(backup, "", 4));
		backup.release();
		assertTrue(seed.hasSharedCapacity(backup, "", 4));
	}
}
