package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class BUServerTest {

	@After
	public void tearDown() {
		BUServer.stop();
	}

	/**
	 * The start takes the role from the setting, runs unlicensed, and stops
	 * at the first hidden system-property key (blank in this build); stop
	 * then ends what did start.
	 */
	@Test
	public void startTakesTheRoleFromTheSettingAndRunsUnlicensed() {
		try {
			BUServer.start(ServerType.fromSetting("STAND_ALONE_SERVER"));
			fail();
		} catch (Exception expected) {
		}
		assertTrue(BUServer.isStandalone());
		assertFalse(BUServer.isClusterMember());
		assertTrue(BUServer.isUnlicensed());
		BUServer.stop();
		assertFalse(BUServer.isRunning());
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
