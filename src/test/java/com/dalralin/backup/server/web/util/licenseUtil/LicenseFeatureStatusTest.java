package com.dalralin.backup.server.web.util.licenseUtil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseFeatureStatusTest {

	@Test
	public void useAboveTheValueIsExceededUnlessUnlimited() {
		assertFalse(new LicenseFeatureStatus(3974883046L, 0, 1).isOK());
		assertTrue(new LicenseFeatureStatus(3974883046L, 1, 1).isOK());
		assertTrue(new LicenseFeatureStatus(3974883046L, 4294967295L, 1000).isOK());
	}
}
