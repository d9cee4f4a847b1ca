package com.dalralin.util.key;

import com.dalralin.util.uuid.UUID;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the licence key store. The real store loads the licence key
 * that the licence service issued for this server; that service can't be had,
 * so this store never holds a key: it is never loaded, and never "missing"
 * either (a missing store would mean no limits at all). It grants no feature,
 * no key type and no product, and reloading it changes nothing.
 */
public class LicenseKeyStore {

	/** The key type and product code of a store that holds no key. */
	private static final long NONE = -1L;

	private static final LicenseKeyStore instance = new LicenseKeyStore();

	private LicenseKeyStore() {
	}

	public static LicenseKeyStore getInstance() {
		return instance;
	}

	/** Whether a licence key is loaded: never. */
	public boolean isLoaded() {
		return false;
	}

	/** Whether the store is missing, which lifts every limit: never. */
	public boolean isMissing() {
		return false;
	}

	/** Loads the key again: there is none to load. */
	public void reload() {
	}

	public boolean keyFileExists() {
		return false;
	}

	public boolean isKeyOK() {
		return false;
	}

	public boolean isActivated() {
		return false;
	}

	public long getKeyType() {
		return NONE;
	}

	public long getLicensedProductCode() {
		return NONE;
	}

	public UUID getProductKey() {
		return null;
	}

	/** The feature the key grants: none. */
	public Feature getFeature(long featureId) {
		return null;
	}

	public boolean isPooledLicense() {
		return false;
	}

	public boolean isMeteredBilling() {
		return false;
	}

	public boolean isTimeLimited() {
		return false;
	}

	public List getWarnings() {
		return Collections.EMPTY_LIST;
	}

	public String getLastErrorMsg() {
		return "No licence key is loaded.";
	}
}
