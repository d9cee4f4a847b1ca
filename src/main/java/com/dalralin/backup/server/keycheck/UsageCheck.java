package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.LicenseKeyStore;
import com.dalralin.util.key.PooledLicenseFeatureList;

/**
 * Stand-in for the usage check. The real check reports this server's usage to
 * the licence service at the usage address and takes back the features a
 * pooled licence grants; that service can't be had, so the usage is always
 * invalid and no feature is granted, whatever is handed in.
 */
public class UsageCheck {

	/**
	 * @param keyStore the key store the usage belongs to
	 * @param graceHours the hours the server may run without a usage report
	 * @param reportDays the days between usage reports
	 * @param url the usage address of the licence service
	 */
	public UsageCheck(LicenseKeyStore keyStore, long graceHours, long reportDays, String url) {
	}

	/** Sets the usage report up: there is no service to report to. */
	public void initUsage() {
	}

	/** Reports the usage: the service can't be reached. */
	public void updateUsage() {
	}

	public boolean isUsageValid() {
		return false;
	}

	public String getUsageText() {
		return "The licence service can't be reached.";
	}

	/** Takes the features of a pooled licence: none is taken. */
	public void setFeatures(PooledLicenseFeatureList features) {
	}

	/** The feature the pooled licence grants: none. */
	public Feature getFeature(long featureId) {
		return null;
	}
}
