package com.dalralin.backup.server.web.util.licenseUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.ServletRequests;
import com.dalralin.util.web.WebDisplayErrorException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Activation sends what the server tells of itself, its key pair's public key among it, to the licence
 * service, which can't be had and refuses. (The parameter names are hidden and so all blank: one
 * parameter answers both the UUID and the licence key.)
 */
public class LicenseActivatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void activationGetsPastThePublicKeyAndIsRefusedByTheLicenceService() throws Exception {
		System.setProperty(CryptoUtils.KEY_PAIR_FILE_PROPERTY, new File(folder.getRoot(), "keypair.key").getPath());
		assertEquals(CryptoUtils.loadKeyPair().getPublic(), new ServerAbout().getPublicKey());

		BackupRequest request = new BackupRequest(ServletRequests.withBlankNamedParameter(new UUID().toString()), null, null);
		try {
			new LicenseActivator(null, request).activate();
			fail();
		} catch (WebDisplayErrorException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("the licence service is not available"));
		}
	}
}
