package com.dalralin.backup.server.cron.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.uuid.UUID;

import org.junit.Test;

/**
 * The host locks: a task that needs its host to itself holds the lock, and another such task on the
 * same host waits until the holder gives it back.
 */
public class HostLockManagerClientImplTest {

	@Test
	public void aSecondRunOnTheSameHostWaitsForTheHolder() throws Exception {
		HostLockManagerClient locks = new HostLockManagerClientImpl();
		UUID host = new UUID(11L, 1L);
		UUID otherHost = new UUID(11L, 2L);

		assertTrue(locks.addLock(host, 1L));
		assertFalse(locks.addLock(host, 2L));
		assertTrue(locks.addLock(otherHost, 2L));
		assertTrue(locks.addLock(host, 1L));

		assertFalse(locks.removeLock(host, 2L));
		assertFalse(locks.addLock(host, 2L));
		assertTrue(locks.removeLock(host, 1L));
		assertTrue(locks.addLock(host, 2L));
	}
}
