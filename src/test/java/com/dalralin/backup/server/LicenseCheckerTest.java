package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.dalralin.backup.server.keycheck.client.KeyCheckClientImpl;
import com.dalralin.util.key.KeyException;

import org.junit.AfterClass;
import org.junit.Test;

public class LicenseCheckerTest {

	@AfterClass
	public static void tearDown() {
		LicenseChecker.stop();
	}

	@Test
	public void serverRunsUnlicensed() {
		LicenseChecker checker = LicenseChecker.getInstance();
		assertFalse(checker.isValid());
		checker.refresh();
		assertFalse(checker.isValid());
		assertFalse(checker.checkKeyMatches());
	}

	@Test
	public void noFeatureIsGranted() throws KeyException {
		LicenseChecker checker = LicenseChecker.getInstance();
		assertEquals(0L, checker.getHostLimit());
		assertEquals(0L, checker.getFeatureValue(1));
		assertFalse(new KeyCheckClientImpl().isModuleEnabled(3974883050L));
		assertFalse(checker.isAllowedFeature());
	}

	@Test(timeout = 10000)
	public void stopEndsTheRefreshThread() throws InterruptedException {
		LicenseChecker.getInstance();
		Thread refresh = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("LicenseChecker$RefreshThread")) {
				refresh = t;
			}
		}
		assertNotNull(refresh);
		LicenseChecker.stop();
		refresh.join();
	}
}
