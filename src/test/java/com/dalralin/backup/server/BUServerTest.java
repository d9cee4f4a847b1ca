package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BUServerTest {

	@After
	public void tearDown() {
		BUServer.stop();
	}

	@Test
	public void startTakesTheRoleFromTheSetting() throws Exception {
		BUServer.start(ServerType.fromSetting("WORKER_SERVER"));
		assertTrue(BUServer.isRunning());
		assertTrue(BUServer.isWorkerServer());
		assertTrue(BUServer.isClusterMember());
		assertFalse(BUServer.isControlServer());
		BUServer.stop();
		assertFalse(BUServer.isRunning());

		BUServer.start(ServerType.fromSetting(null));
		assertTrue(BUServer.isStandalone());
		assertFalse(BUServer.isClusterMember());
		assertTrue(BUServer.isUnlicensed());
	}

	@Test
	public void storedServerTypesReadBack() {
		for (ServerType type : ServerType.values()) {
			assertEquals(type, ServerType.valueOf(type.getNumericValue()));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownRoleIsRefused() {
		ServerType.fromSetting("NO_SUCH_ROLE");
	}
}
