package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;

/**
 * Answers the licence questions from this server's licence checker; other
 * servers reach it through the RPC servlet.
 */
public class KeyCheckClientImpl implements KeyCheckClient {

	/** The feature that counts the hosts with the MySQL module. */
	private static final long MYSQL_MODULE_FEATURE = 3974883050L;

	public KeyCheckClientImpl() {
	}

	public boolean isModuleEnabled(long feature) throws KeyException {
		return LicenseChecker.getInstance().hasBooleanFeature(feature);
	}

	public boolean addAgent(Host host, boolean checkAgentSlots, boolean checkMySqlAddonSlots) throws KeyException, LicenseFeatureExceededException {
		LicenseChecker checker = LicenseChecker.getInstance();
		if (checkAgentSlots && !checker.isTypeWithinLimit(host.getHostType())) {
			return false;
		}
		if (checkMySqlAddonSlots && host.isMySQLBackupModuleEnabled() && !checker.canAddTrackedPeer()) {
			throw new LicenseFeatureExceededException(Feature.featureToString(MYSQL_MODULE_FEATURE));
		}
		return true;
	}

	public boolean checkDiskUsageOK() throws KeyException {
		return LicenseChecker.getInstance().checkDiskUsage();
	}
}
