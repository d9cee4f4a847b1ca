package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.key.LicenseFormat;
import com.dalralin.util.key.LicenseKeyStore;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Class that indicates the state of the status object. This object indicates whether a general
 * license key file exists, along with information on the status and contents of the license for the
 * specific product.
 * 
 */
public class LicenseKeyStatus implements Serializable {
	private static final long serialVersionUID = 2L;

	private long keyVersion = 65792L;

	private UUID productKey;

	private boolean keyFileExists;

	private boolean keyOK;

	private String lastErrorMsg;

	private boolean isMeteredBilling;

	private boolean isMeteredBillingStatusOK;

	private boolean maxDiskUsageReportFailuresExceeded;

	private long diskUsage;

	private long diskUsageLimit;

	private boolean isTimeLimited;

	private boolean isExpired;

	private Date expireDate;

	private boolean maxTimeLimitFailuresExceeded;

	private boolean isPooledLicense;

	private boolean isPooledLicenseStatusOK;

	private boolean maxPooledLicenseReportFailuresExceeded;

	private String pooledLicenseReportLastErrMsg;

	private String installedProductCodeString;

	private String licensedProductCodeString;

	private boolean productOK;

	private boolean canRun;

	private boolean diskUsageApplies;

	private List warnings;

	public LicenseKeyStatus() {
		LicenseKeyStore store = LicenseKeyStore.getInstance();

		productKey = store.getProductKey();
		keyFileExists = store.keyFileExists();
		keyOK = store.isKeyOK();
		warnings = store.getWarnings();
		lastErrorMsg = store.getLastErrorMsg();

		isTimeLimited = store.isTimeLimited();

		licensedProductCodeString = LicenseFormat.productCodeToString(store.getLicensedProductCode());

		isMeteredBilling = store.isMeteredBilling();
		isPooledLicense = store.isPooledLicense();

		LicenseChecker checker = LicenseChecker.getInstance();

		isExpired = checker.isEvaluationActive();
		expireDate = checker.getEvaluationDate();
		maxTimeLimitFailuresExceeded = checker.isEvaluationValid();
		isMeteredBillingStatusOK = checker.isKeyPresent();
		maxDiskUsageReportFailuresExceeded = checker.alwaysAllowed();
		diskUsageLimit = checker.getDiskLimitBytes();
		isPooledLicenseStatusOK = checker.isUsageFlagged();
		maxPooledLicenseReportFailuresExceeded = checker.isUsageLimitReached();
		pooledLicenseReportLastErrMsg = checker.getUsageText();
		canRun = checker.isValid();
		installedProductCodeString = LicenseFormat.productCodeToString((BUServer.getInstalledProductCode()));
		productOK = checker.checkKeyMatches();

		try {
			diskUsage = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes();
		} catch (OMException e) {
			// -1 marks the disk usage as unknown
			diskUsage = -1;
		}

		diskUsageApplies = BUServer.isDiskUsageLicensed() || BUServer.isDiskUsageMetered();
	}

	/**
	 * Returns the license key version
	 */
	public long getKeyVersion() {
		return keyVersion;
	}

	/**
	 * Returns the product key
	 */
	public UUID getProductKey() {
		return productKey;
	}

	/**
	 * Returns a flag indicating whether the license key for this product exists
	 */
	public boolean keyFileExists() {
		return keyFileExists;
	}

	/**
	 * Returns a flag indicating if the product key file is valid or not
	 */
	public boolean keyOK() {
		return keyOK;
	}

	/**
	 * Returns a List of any warnings associated with the license key
	 */
	public List getWarnings() {
		return warnings;
	}

	/**
	 * Returns the last error message
	 */
	public String getLastErrorMsg() {
		return lastErrorMsg;
	}

	/**
	 * Returns a flag indicating if the product being evaluated has a time limit
	 */
	public boolean isTimeLimited() {
		return isTimeLimited;
	}

	/**
	 * Returns the expired status of the product key
	 */
	public boolean isExpired() {
		return isExpired;
	}

	/**
	 * Returns the date at which the validity of the product key will expire.
	 * 
	 * <p>
	 * To check if a product key does have this time limit or not, see the <code>isTimeLimited()</code>
	 * method.
	 * 
	 * @return the date at which the validity of the product key will expire.
	 */
	public Date getExpireDate() {
		return expireDate;
	}

	/**
	 * Returns if the maximum time limit failures have been exceeded
	 */
	public boolean maxTimeLimitFailuresExceeded() {
		return maxTimeLimitFailuresExceeded;
	}

	/**
	 * Returns the error message indicating that the maximum time limit failures has been exceeded
	 */
	public String getMaxTimeLimitFailuresExceededMsg() {
		return strings[0];
	}

	/**
	 * Returns the installed product code
	 */
	public String getInstalledProductCodeString() {
		return installedProductCodeString;
	}

	/**
	 * Returns the licensed product code
	 */
	public String getLicensedProductCodeString() {
		return licensedProductCodeString;
	}

	/**
	 * Returns a flag indicating if the product key is ok
	 */
	public boolean isProductOK() {
		return productOK;
	}

	/**
	 * Returns a flag indicating whether the application is allowed to run or not
	 */
	public boolean canRun() {
		return canRun;
	}

	/**
	 * Returns a flag indicating if this license is for metered billing or not
	 */
	public boolean isMeteredBilling() {
		return isMeteredBilling;
	}

	/**
	 * Returns a flag indicating if the metered billing license status is ok or not
	 */
	public boolean isMeteredBillingStatusOK() {
		return isMeteredBillingStatusOK;
	}

	/**
	 * Returns if the maximum disk usage report failures have been exceeded
	 */
	public boolean maxDiskUsageReportFailuresExceeded() {
		return maxDiskUsageReportFailuresExceeded;
	}

	/**
	 * Returns the error message indicating that the maximum disk usage report failures have been
	 * exceeded
	 */
	public String getMaxDiskUsageReportFailuresExceededMsg() {
		return strings[4];
	}

	/**
	 * Returns the error message indicating that metered billing is not supported
	 */
	public String getMeteredBillingNotSupportedMsg() {
		return strings[2];
	}

	/**
	 * Returns the error message indicating that the maximum pooled license report failures has been
	 * exceeded
	 */
	public String getMaxPooledLicenseReportFailuresExceededMsg() {
		return strings[3];
	}

	/**
	 * Returns a flag indicating if this is a pooled license or not
	 */
	public boolean isPooledLicense() {
		return isPooledLicense;
	}

	/**
	 * Returns a flag indicating if the pooled license status looks ok
	 */
	public boolean isPooledLicenseStatusOK() {
		return isPooledLicenseStatusOK;
	}

	/**
	 * Returns the last error message for the pooled license report
	 */
	public String getPooledLicenseReportLastErrMsg() {
		return pooledLicenseReportLastErrMsg;
	}

	/**
	 * Returns if the maximum pooled license failures have been exceeded
	 */
	public boolean maxPooledLicenseReportFailuresExceeded() {
		return maxPooledLicenseReportFailuresExceeded;
	}

	/**
	 * Returns the disk usage
	 */
	public long getDiskUsage() {
		return diskUsage;
	}

	/**
	 * Returns the disk usage as a string
	 */
	public String getDiskUsageString() {
		return Quota.getFriendlyString(diskUsage);
	}

	/**
	 * Returns a flag indicating if the grand total disk usage is limited
	 */
	public boolean isDiskUsageLimited() {
		return diskUsageLimit != 4294967295L;
	}

	/**
	 * Returns the disk usage limit
	 */
	public long getDiskUsageLimit() {
		return diskUsageLimit;
	}

	/**
	 * Returns the disk usage limit as a string
	 */
	public String getDiskUsageLimitString() {
		if (diskUsageLimit == 4294967295L)
			return strings[1];
		return Quota.getFriendlyString(diskUsageLimit);
	}

	/**
	 * Returns a flag indicating if the disk usage if okay or not
	 */
	public boolean isDiskUsageOK() {
		return !isDiskUsageLimited() || diskUsage < diskUsageLimit;
	}

	/**
	 * Returns a flag indicating if disk usage applies or not
	 */
	public boolean getDiskUsageApplies() {
		return diskUsageApplies;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	private static final String[] strings;
	static {
		String[] values = new String[5];
		values[0] = unscramble("");
		values[1] = unscramble("");
		values[2] = unscramble("");
		values[3] = unscramble("");
		values[4] = unscramble("");
		strings = values;
	}

	/**
	 * XORs each character with a key that repeats every five characters.
	 */
	private static String unscramble(String scrambled) {
		char[] chars = scrambled.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 91;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 44;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
