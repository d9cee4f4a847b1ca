/*
 * Holds one process-wide license state. The constructor runs the evaluation and usage checks and
 * computes a validity flag through evaluate(). It then starts a background thread that reloads the
 * key store and re-evaluates every ten minutes until stop() is called. Feature limits come from
 * the key store, or from the usage check's feature list when the license is pooled. They are
 * compared with host counts from HostPeer and with disk totals from the volume client, and
 * 4294967295 serves as the unlimited marker in those comparisons.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.keycheck.EvaluationCheck;
import com.dalralin.backup.server.keycheck.UsageCheck;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.LicenseOptions;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.LicenseFormat;
import com.dalralin.util.key.LicenseKeyStore;
import com.dalralin.util.key.LicenseProvider;
import com.dalralin.util.key.PooledLicenseFeatureList;

import java.util.Date;

import org.apache.log4j.Logger;

public final class LicenseChecker implements LicenseProvider
{
	private static Logger logger = Logger.getLogger(LicenseChecker.class.getName());
	/**
	 * Every lookup, check and reload in this class goes through this one shared store.
	 */
	private final LicenseKeyStore keyStore = LicenseKeyStore.getInstance();
	/**
	 * Static so stop() can record a stop request even before an instance exists; the refresh
	 * thread reads it before and after each wait.
	 */
	private static boolean stopped = false;
	/**
	 * Written only by evaluate() and read by isValid() from any thread.
	 */
	private boolean valid = false;
	private static LicenseChecker instance = null;
	private RefreshThread refreshThread = null;
	
	/**
	 * 1000 * 60 * 10 = 600000 ms, the wait between background re-evaluations.
	 */
	private final static int checkIntervalMs = 1000 * 60 * 10;
	
	/**
	 * Field initializers run before the constructor body, so both checks exist when initChecks()
	 * runs; the URLs they receive are already set because the static block runs at class load.
	 */
	private final EvaluationCheck evaluationCheck = new EvaluationCheck(keyStore, 1L, 1008L, evaluationUrl);
	private final UsageCheck usageCheck = new UsageCheck(keyStore, 144L, 7L, usageUrl);

	/**
	 * initChecks() must precede validateLicense(), which reads both checks; the thread starts
	 * last, so the first evaluation always completes on the caller's thread.
	 */
	private LicenseChecker()
	{
		initChecks();
		validateLicense();
        refreshThread = new RefreshThread();
        refreshThread.start();
	}
	
	private void initChecks()
	{
		evaluationCheck.initEvaluation();
		usageCheck.initUsage();
	}
	
	/**
	 * The first call runs a full evaluation and starts the thread, so it can block; later calls
	 * return the same object.
	 */
	public static synchronized LicenseChecker getInstance()
	{
		if(instance == null)
		{
			instance = new LicenseChecker();
		}
		return instance;
	}
	
	/**
	 * With no instance this only sets the flag; an instance created afterwards would have its
	 * thread exit at its first loop check.
	 */
	public static synchronized void stop()
	{
		if(instance != null)
		{
			instance.signalStop();
		}
		stopped = true;
	}
	
	/**
	 * notifyAll under the thread's monitor ends its timed wait early, so it sees the flag and
	 * exits without waiting out the interval.
	 */
	private void signalStop()
	{
		stopped = true;
        synchronized(refreshThread)
        {
        	refreshThread.notifyAll();
        }
	}
	
	private void validateLicense()
	{
		evaluate();
		if(valid)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug(messages[13]);
			}
		}
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	/**
	 * Types 0 and 1 map to fixed feature ids and any other type maps to -1; typeForFeatureId is
	 * the inverse mapping.
	 */
	public long featureIdForType(int hostType)
	{
		switch(hostType)
		{
		case 0:
			return 3974883046L;
		case 1:
			return 3974883053L;
		default:
			return -1L;
		}
	}
	
	public int typeForFeatureId(long featureId)
	{
		if(featureId == 3974883046L)
		{
			return 0;
		}
		if(featureId == 3974883053L)
		{
			return 1;
		}
		return -1;
	}
	
	public long getFeatureValue(int hostType)
	{
		return getFeatureValue(featureIdForType(hostType));
	}
	
	/**
	 * A missing key or any disk limit makes every feature unlimited; otherwise an absent feature
	 * counts as 0. Example: a key whose disk-limit feature is 100 makes this return 4294967295 for
	 * all features.
	 */
	public long getFeatureValue(long feature)
	{
		if(keyStore.isMissing() || hasDiskLimit())
		{
			return 4294967295L;
		}
		Feature f = getFeature(feature);
		if(f!=null)
		{
			return f.getValue();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * The literal 0 is an int, so this resolves to the host-type overload (type 0), not to feature
	 * id 0.
	 */
	public long getHostLimit()
	{
		return getFeatureValue(0);
	}

	public boolean isHostTypeAllowed(int hostType) throws KeyException
	{
		return isWithinLimit(hostType, 0);
	}

	/**
	 * Fails when count plus additional exceeds the limit. Example: limit 5 with 5 hosts gives 5 >
	 * 5 false, so it is allowed with additional 0, while 6 > 5 rejects additional 1. The count
	 * query runs first, so its KeyException propagates before any limit lookup.
	 */
	private boolean isWithinLimit(int hostType, int additional) throws KeyException
	{
		int countHosts = countHostsOfType(hostType);
		if(getFeatureValue(hostType) != 4294967295L)
		{
			if((countHosts + additional) > getFeatureValue(hostType))
			{
				return false;
			}
		}
		return true;
	}
	
	public int countHostsOfFeature(long feature) throws KeyException
	{
		return countHostsOfType(typeForFeatureId(feature));
	}
	
	/**
	 * Any failure of the count query is rethrown as a KeyException carrying the cause.
	 */
	public int countHostsOfType(int hostType) throws KeyException
	{
		HostPeer p = new HostPeer();
		try
		{
			return p.doCountHostsByType(hostType);
		}
		catch (Exception e)
		{
			throw new KeyException(messages[6],e);
		}
	}
	
	public boolean isServerTypeAllowed() throws KeyException
	{
		return isHostTypeAllowed(0);
	}
	
	public boolean isPeerTypeAllowed() throws KeyException
	{
		return isHostTypeAllowed(1);
	}
	
	public boolean isTypeWithinLimit(int hostType) throws KeyException
	{
		return isWithinLimit(hostType, 1);
	}
	
	/**
	 * True when either host type could take one more host.
	 */
	public boolean hasAnyHostSlot() throws KeyException
	{
		if(isTypeWithinLimit(0) || isTypeWithinLimit(1))
		{
			return true;
		}
		return false;
	}
	
	public boolean hasServerSlot() throws KeyException
	{
		return isTypeWithinLimit(0);
	}
	
	public boolean hasPeerSlot() throws KeyException
	{
		return isTypeWithinLimit(1);
	}
	
	public static String describeHostType(int type)
	{
		return messages[4] + Host.hostTypeToString(type) + "";
	}
	
	/**
	 * Takes the total record count from a one-row query by flag 64; a not-found result counts as
	 * zero, and other object-model failures become a KeyException.
	 */
	public int countTrackedHosts() throws KeyException
	{
		int trackedHosts = 0;
		try
		{
			trackedHosts = HostPeer.doGetByFlags(64, 0, 1).getTotalRecordsAvailable();
		}
		catch (OMException e)
		{
			throw new KeyException(messages[6],e);
		}
		catch (OMNotFoundException e)
		{
			return 0;
		}
		return trackedHosts;
	}
	
	/**
	 * An absent feature yields 0, so with no hosts tracked canAddTrackedHost passes (0 <= 0) but
	 * canAddTrackedPeer fails (1 <= 0).
	 */
	public long getDiskLimit()
	{
		Feature feature = getFeature(3974883050L);
		if(feature!=null)
		{
			return feature.getValue();
		}
		else
		{
			return 0;
		}
	}
	
	public boolean hasRoomForHosts(int additional) throws KeyException
	{
		int countHosts = countTrackedHosts();
		long maxResults = getDiskLimit();
		if(maxResults == 4294967295L || countHosts + additional <= maxResults)
		{
			return true;
		}
		return false;
	}
	
	public boolean canAddTrackedHost() throws KeyException
	{
		return hasRoomForHosts(0);
	}
	
	public boolean canAddTrackedPeer() throws KeyException
	{
		return hasRoomForHosts(1);
	}
	
	public static final String getRequiredFeatureError()
	{
		return messages[10];
	}
	
	/**
	 * Same counting pattern as countTrackedHosts, using flag 128.
	 */
	public int countReplicaHosts() throws KeyException
	{
		int replications = 0;
		try
		{
			replications = HostPeer.doGetByFlags(128, 0, 1).getTotalRecordsAvailable();
		}
		catch (OMException e)
		{
			throw new KeyException(messages[6], e);
		}
		catch (OMNotFoundException e)
		{
			return 0;
		}
		return replications;
	}
	
	public static final String getReplicaHostsError()
	{
		return messages[5];
	}
	
	public long getReplicaLimit()
	{
		Feature feature = getFeature(3974883055L);
		if(feature != null)
		{
			return feature.getValue();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Example: limit 2 with 2 replicas lets canAddReplica pass (2 <= 2) while canAddReplicaPeer
	 * fails (3 <= 2).
	 */
	public boolean hasRoomForReplicas(int pendingDest) throws KeyException
	{
		int replicaCount = countReplicaHosts();
		long replicaLimit = getReplicaLimit();
		if(replicaLimit == 4294967295L || (replicaCount + pendingDest) <= replicaLimit)
		{
			return true;
		}
		return false;
	}
	
	public boolean canAddReplica() throws KeyException
	{
		return hasRoomForReplicas(0);
	}
	
	public boolean canAddReplicaPeer() throws KeyException
	{
		return hasRoomForReplicas(1);
	}
	
	/**
	 * All three checks run before the combined result is formed, so every failing check is logged,
	 * not only the first.
	 */
	public boolean checkRequiredFeatures() throws KeyException
	{	
		boolean serverCheck = isServerTypeAllowed();
		if(!serverCheck)
		{
			logger.fatal(describeHostType(0));
		}
		
		boolean peerCheck = isPeerTypeAllowed();
		if(!peerCheck)
		{
			logger.fatal(describeHostType(1));
		}
		
		boolean hostCheck = canAddTrackedHost();
		if(!hostCheck)
		{
			logger.fatal(getRequiredFeatureError());
		}
		
		return serverCheck && peerCheck && hostCheck;
	}
	
	/**
	 * A type mismatch is logged but still falls through to the option checks; the type-one branch
	 * returns at once and skips the type-two check.
	 */
	public boolean checkKeyMatches()
	{
		boolean result = true;
		long buFeature = BUServer.getKeyType();
		long jxFeature = keyStore.getKeyType();
		if(buFeature != jxFeature)
		{
			logger.fatal(messages[2]+LicenseFormat.formatKeyType(buFeature)+messages[1]+LicenseFormat.formatKeyType(jxFeature)+"");
			result = false;
		}
		if(LicenseOptions.requiresTypeOneKey())
		{
			if(!isTypeOneFeature(jxFeature))
			{
				logger.fatal(messages[3]);
				result = false;
				return result;
			}
		}
		if(LicenseOptions.requiresTypeTwoKey())
		{
			if(!isTypeTwoFeature(jxFeature))
			{
				logger.fatal(messages[0]);
				result = false;
			}
		}
		return result;
	}
	
	public static boolean isTypeOneFeature(long key)
	{
		return 	key == 3974885619L ||
				key == 3974885620L ||
				key == 3974885621L ||
				key == 3974885622L;
	}
	
	public static boolean isTypeTwoFeature(long key)
	{
		return 	key == 3974885623L ||
				key == 3974885624L ||
				key == 3974885625L ||
				key == 3974885626L;
	}

	public boolean isEvaluationValid()
	{
		return evaluationCheck.isEvaluationValid();
	}
	
	public boolean alwaysAllowed()
	{
		return true;
	}
	
	public boolean isUsageLimitReached()
	{
		return usageCheck.isUsageValid();
	}
	
	public boolean isKeyPresent()
	{
		return !keyStore.isMissing();
	}
	
	public boolean isUsageFlagged()
	{
		return usageCheck.isUsageValid();
	}
	
	public String getUsageText()
	{
		return usageCheck.getUsageText();
	}

	public boolean isEvaluationActive()
	{
		return evaluationCheck.isExpired();
	}
	
	public Date getEvaluationDate()
	{
		return evaluationCheck.getEvaluationDate();
	}
	
	/**
	 * Usage is updated first, so the returned flag reflects the fresh state.
	 */
	private boolean refreshUsage()
	{
		 usageCheck.updateUsage();
		 return usageCheck.isUsageValid();
	}
	
	/**
	 * Updates the evaluation state, then reports true while it has not expired.
	 */
	protected boolean checkEvaluation()
	{
		evaluationCheck.updateEvaluation();
		return !evaluationCheck.isExpired();
	}

	protected boolean checkKeyLoaded()
	{
		if(keyStore.isMissing())
		{
			logger.error(licenseError);
			return false;
		}
		return true;
	}

	/**
	 * An unlimited limit passes without querying volumes; otherwise the sum over all volumes must
	 * be strictly below the limit, and a query failure is logged and returns false.
	 */
	public boolean checkDiskUsage()
	{
		boolean valid = false;
		long diskLimit = getDiskLimitBytes();
		if(diskLimit != 4294967295L)
		{
			try
			{
				valid = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes() < diskLimit;
				if(!valid)
				{
					logger.fatal(messages[8]);
				}
				return valid;
			}
			catch (OMException e)
			{
				logger.error(messages[9],e);
				return valid;
			}
		}
		valid = true;
		return valid;
	}
	
	/**
	 * The feature value is multiplied by 1024^3, so a value of 2 gives 2147483648 bytes; an absent
	 * feature or the unlimited marker leaves 4294967295.
	 */
	public long getDiskLimitBytes()
	{
		long fbytes = 4294967295L;
		Feature feature = getFeature(3974883052L);
		if(feature != null)
		{
			fbytes = feature.getValue();
			if(fbytes != 4294967295L)
			{
				fbytes = fbytes * (1024L * 1024L * 1024L);
			}
		}
		return fbytes;
	}
	
	public boolean hasDiskLimit()
	{
		return getDiskLimitBytes() != 4294967295L;
	}
	
	/**
	 * An absent feature counts as false.
	 */
	public boolean hasBooleanFeature(long feature) throws KeyException
	{
		Feature f = getFeature(feature);
		return f != null && f.getValueAsBoolean();
	}
	
	/**
	 * Only non-full editions need the boolean feature to be set.
	 */
	public boolean isAllowedFeature() throws KeyException
	{
		if(!BUServer.isFullEdition())
		{
			if(!hasBooleanFeature(3974883054L))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs only for server or full editions. The non-short-circuit & calls both checks; if one
	 * throws, the exception is logged and the value from before that call is returned.
	 */
	public boolean runStartupChecks()
	{
		boolean valid = true;
		if(BUServer.isServerEdition() || BUServer.isFullEdition())
		{
			try
			{
				valid = valid & checkRequiredFeatures();
				valid = valid & checkDiskUsage();
			}
			catch (Exception e)
			{
				logger.error(messages[7],e);
			}
		}	
		return valid;
	}
	
	/**
	 * Every check runs only when the key store is loaded; otherwise all results stay false and
	 * valid becomes false. The checks are called in sequence without short-circuiting, so each one
	 * updates its state and logs even after an earlier failure.
	 */
	public void evaluate()
	{
		boolean result2 = false;
		boolean result3 = false;
		boolean result4 = false;
		boolean result5 = false;
		boolean result6 = false;
		if(keyStore.isLoaded())
		{
			result2 = checkKeyMatches();
			result3 = checkEvaluation();
			result4 = refreshUsage();
			result5 = runStartupChecks();
			result6 = checkKeyLoaded();
		}
		valid = result2 && result3 && result6 && result4 && result5;
		if(!valid)
		{
			logger.fatal(messages[12]);
			logger.fatal(messages[11]);
		}
	}
	
	/**
	 * Re-initialises the checks, then reloads and evaluates on the caller's thread under the
	 * thread's monitor.
	 */
	public void refresh()
	{
		initChecks();
		refreshThread.refreshLicense();
	}
	  
	/**
	 * An inner class, so it reads the outer stopped flag, key store and evaluate().
	 */
	private class RefreshThread extends Thread
	{
		private static final String[] messages;

		// Reverses the XOR masking of the stored text.
		private static String decodeMessage(String text)
		{
			char[] chars = text.toCharArray();
			if(chars.length == 0) return "";
			int index = 0;
			// The mask cycles by position modulo 5 through five fixed values; empty input returns
			// "" before the loop, and the result is interned.
			do
			{
				int mask;
				switch(index % 5)
				{
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 81;
					break;
				case 2:
					mask = 40;
					break;
				case 3:
					mask = 20;
					break;
				default:
					mask = 64;
					break;
				}
				chars[index] = (char)(chars[index] ^ mask);
				index++;
			}
			while(index < chars.length);
			return new String(chars).intern();
		}

		static
		{
			String[] decoded = new String[2];
			decoded[0] = decodeMessage("");
			decoded[1] = decodeMessage("");
			messages = decoded;
		}

		public RefreshThread()
		{
		}

		@Override
		public void run()
		{
			// Each pass checks the flag, waits up to the interval under the monitor, then checks
			// again. An interrupt skips that pass's refresh and loops back.
			while(true)
			{
				try
				{
					if(stopped)
					{
						if(logger.isDebugEnabled())
						{
							logger.debug(messages[1]);
						}
						return;
					}
					synchronized(this)
					{
						if(!stopped) wait(checkIntervalMs);
						if(stopped)
						{
							if(logger.isDebugEnabled())
							{
								logger.debug(messages[1]);
							}
							return;
						}
					}
				}
				catch (InterruptedException e)
				{
					if(logger.isDebugEnabled())
					{
						logger.debug(messages[0]);
					}
					continue;
				}
				// Reached after any wait that ends without a stop request, including an early
				// wake, so a refresh can come sooner than the interval.
				refreshLicense();
			}		
		}
		
		/**
		 * Holding the thread's monitor serialises this with refresh() calls; the wait in run
		 * releases it. The reload comes first so evaluation sees the current key.
		 */
		protected void refreshLicense()
		{
			synchronized(this)
			{
				keyStore.reload();
				evaluate();
			}
		}
	}
	
	public void loadFeatures(PooledLicenseFeatureList featureList)
	{
		usageCheck.setFeatures(featureList);
	}
	
	/**
	 * A pooled license reads from the usage check's feature list, and any other license reads from
	 * the key store.
	 */
	private Feature getFeature(long featureId)
	{
		if(keyStore.isPooledLicense())
		{
			return usageCheck.getFeature(featureId);
		}
		else
		{
			return keyStore.getFeature(featureId);
		}
	}
	
	public static final String warningText;
	public static final String licenseError;
	public static final String usageUrl;
	public static final String evaluationUrl;
	private static final String[] messages;

	/**
	 * 86400000 ms per day; a week is 604800000, which still fits in an int.
	 */
	private static final int dayMs = 1000 * 60 * 60 * 24;
	private static final int weekMs = dayMs * 7;
	
	private static final int trialHours = 24 * 6;
	private static final int renewMs = weekMs;
	private static final int renewFeatureId = 1008;
	
	private static final int defaultCount = 1;
	
	private static final int evalFeatureId = 1008;
	
	private static final int graceDayMs = dayMs;
	private static final int graceHours = 24 * 6;
	private static final int graceWeekMs = weekMs;
	private static final int graceFeatureId = 1008;
	
	private static final int waitIntervalMs = 1000 * 60 * 10;

	// Reverses the XOR masking of the stored text.
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		if(chars.length == 0) return "";
		int index = 0;
		do
		{
			int mask;
			switch(index % 5)
			{
			case 0:
				mask = 3;
				break;
			case 1:
				mask = 6;
				break;
			case 2:
				mask = 62;
				break;
			case 3:
				mask = 77;
				break;
			default:
				mask = 17;
				break;
			}
			chars[index] = (char)(chars[index] ^ mask);
			index++;
		}
		while(index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * These fields are assigned at class load, before any instance field initializer reads
	 * usageUrl or evaluationUrl.
	 */
	static
	{
		licenseError = decode("");
		warningText = decode("");
		usageUrl = decode("");
		evaluationUrl = decode("");
		String[] decoded = new String[14];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		decoded[10] = decode("");
		decoded[11] = decode("");
		decoded[12] = decode("");
		decoded[13] = decode("");
		messages = decoded;
	}
}
