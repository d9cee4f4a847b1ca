/*
 * Holds the quota limit, stored usage and not-yet-written usage of one resource, and checks
 * whether more bytes would fit under the limit. Writers add pending bytes and call ensureAvailable
 * before storing more. Adding the first listener starts a UsageUpdater thread, which every 31
 * polls writes the pending amount to the resource, reloads usage and quota and checks disk usage.
 * The thread tells listeners when quota is exceeded, the disk is full or it fails, and removing
 * the last listener or calling stop ends it after one final refresh.
 */
package com.dalralin.backup.server.filelayer.quota.usage;

import Ra.Ra.Ra.Ra.Ra.Ra.Rhc;

import com.dalralin.backup.server.filelayer.config.CryptoKeyFactory;
import com.dalralin.backup.server.filelayer.config.FileLayerSettings;
import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.util.ServerException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.Ra.Rd;
import org.apache.log4j.Logger;

/**
 * Tracks quota usage for a particular resource (set, host or volume).
 * Usage is periodically written to and reloaded from the database by a
 * background thread.
 */
public class QuotaUsageTracker {
	private static final String[] STRINGS = new String[] {
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")), unscramble(prepare("")),
			unscramble(prepare("")),
	};

	private static Logger logger = Logger
			.getLogger(QuotaUsageTracker.class.getName());

	/**
	 * Milliseconds between polls; the constructor lets a system property replace it.
	 */
	public final static long DEFAULT_POLL_INTERVAL = 2000;
	/**
	 * Counted in polls, not milliseconds: after a refresh the counter runs down from this value,
	 * so with 2000 ms polls the next refresh comes about 62 seconds later.
	 */
	public final static int DISK_CHECK_INTERVAL = 30;

	/**
	 * Read by isExcluded.
	 */
	public static final String[] EXCLUDED_PATHS = new String[] {
			unscramble(prepare("")), FileLayerSettings.DATA_PATH + "",
			CryptoKeyFactory.KEY_PATH + "",
	};
	/**
	 * Once set, shouldContinue ends the updater loop, and addListener no longer starts a new
	 * updater.
	 */
	private boolean stopped = false; 

	private Rhc quotaLimit;// maximum allowed usage
	private Rhc usage;
	/**
	 * Bytes added through addPendingUsage that refreshUsage passes to the resource; it starts at
	 * 0.
	 */
	private Rhc pendingUsage = null;
	private long pollIntervalMillis;
	private QuotaResource resource = null;
	private Collection listeners = null;
	private UsageUpdater updater = null;
	private boolean failed = false;

	/**
	 * @return true if this path is in a list of core excluded directories
	 */
	public static boolean isExcluded(String path) {
		// Returns true at the first excluded entry that matches the path, and false if none match.
		for (int i=0; i<EXCLUDED_PATHS.length;i++) {
			Rd r = new Rd(EXCLUDED_PATHS[i]);
			if (r.Rc(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * stopped is set before the updater is woken, so the woken thread sees it in shouldContinue
	 * and leaves its loop.
	 */
	protected void stop() {
		if (logger.isDebugEnabled()) {
			logger.debug(this + STRINGS[2]);
		}
		stopped = true;
		if(updater != null) {
			updater.stopRunning();
		}
	}

	protected QuotaUsageTracker(QuotaResource resource) {
		this.resource = resource;
		listeners = new Vector();
		this.pendingUsage = new Rhc(0);
		this.quotaLimit = new Rhc(resource.getQuota().getQuota());
		this.usage = new Rhc(resource.getUsage());
		// The system property is read as a long; if it is absent or not a number,
		// DEFAULT_POLL_INTERVAL is used.
		this.pollIntervalMillis = Long.getLong(STRINGS[11], DEFAULT_POLL_INTERVAL);
	}

	/**
	 * Background thread that periodically updates the usages in the database.
	 */
	private class UsageUpdater extends Thread {
		private static final String[] STRINGS = new String[] {
				unscramble(""), unscramble(""), unscramble(""),
				unscramble(""), unscramble(""), unscramble(""),
		};

		private boolean running = true;
		private boolean refreshRequested = false;

		UsageUpdater() {
			super();
			setName(QuotaUsageTracker.this.toString());
		}

		/**
		 * Number of polls left until the next refresh; 0 means refresh on this pass.
		 */
		private int countdown = 0;

		@Override
		public void run() {
			if (logger.isDebugEnabled()) {
				logger.debug(QuotaUsageTracker.this + STRINGS[1]
						+ getId());
			}

			failed = false;
			try {
				while (shouldContinue()) {
					// Runs before the countdown test, so a pending request zeroes the counter and
					// forces a refresh on this pass.
					consumeRefreshRequest();
					if (countdown == 0) {
						refreshUsage();

						// check the disk size
						if (!KeyCheckClientFactory.getKeyCheckClient()
								.checkDiskUsageOK()) {
							notifyDiskFull();
						}

						// Example: after a refresh at pass 0 the counter goes 30, 29 … 0, so the
						// next refresh happens on pass 31.
						countdown = DISK_CHECK_INTERVAL;
					} else {
						countdown--;
					}

					// Checked on every pass, not only after a refresh, against the last loaded
					// usage plus the current pending bytes.
					if (isOverQuota()) {
						notifyQuotaExceeded();
					}

					// wait
					try {
						if (logger.isDebugEnabled()) {
							logger.debug(QuotaUsageTracker.this
									+ STRINGS[0]
									+ pollIntervalMillis + STRINGS[2]);
						}
						// The wait runs under the updater's own lock, the same lock stopRunning
						// takes. A stop that comes before the check skips the wait, and a later
						// stop wakes it through notifyAll.
						synchronized (this) {
							if (shouldContinue()) {
								wait(pollIntervalMillis);
							}
						}
					} catch (InterruptedException ie) {
						if (logger.isDebugEnabled()) {
							logger.debug(QuotaUsageTracker.this
									+ STRINGS[3]);
						}
					}
				}
				// A final write after the loop ends, so bytes added since the last refresh still
				// reach the resource.
				refreshUsage();

			} catch (Throwable e) {
				String msg = e.getMessage();
				if (msg == null)
					msg = e.getClass().getName();

				logger.fatal(QuotaUsageTracker.this
						+ STRINGS[5] + msg, e);
				notifyError(QuotaUsageTracker.this + STRINGS[5] + msg);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(QuotaUsageTracker.this + STRINGS[4]
						+ getId());
			}
		}

		private boolean shouldContinue() {
			return !stopped && running && !isInterrupted();
		}

		protected synchronized void stopRunning() {
			running = false;
			notifyAll();
		}

		/**
		 * notifyAll cuts short a running poll wait, so the refresh happens on the next pass
		 * instead of after the full interval.
		 */
		protected synchronized void requestRefresh() {
			refreshRequested = true;
			notifyAll();
		}

		private synchronized void consumeRefreshRequest() {
			if (refreshRequested) {
				countdown = 0;
				refreshRequested = false;
			}
		}

		private static String unscramble(String s) {
			char[] chars = s.toCharArray();
			int length = chars.length;
			int i = 0;
			while (i < length) {
				int key;
				switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 46;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			}
			return new String(chars).intern();
		}
	}

	/**
	 * add to the pending quota usage
	 * 
	 * @param n
	 *            the number of bytes to add to the pending total usage
	 */
	public void addPendingUsage(long n) {
		pendingUsage.Rb(n);
		if (logger.isTraceEnabled()) {
			logger.trace(this + STRINGS[8] + n);
		}
	}

	/**
	 * Example: limit 1000, usage 600, pending 300. A need of 150 gives 1050 > 1000 and throws,
	 * while a need of 100 gives exactly 1000 and passes.
	 */
	public void ensureAvailable(long spaceNeeded) throws QuotaExceededException {
		if (wouldExceedQuota(spaceNeeded)) {
			throw new QuotaExceededException(getResource());
		}
	}

	public void ensureAvailable() throws QuotaExceededException {
		ensureAvailable(0);
	}

	/**
	 * @return true if the usage + pending usage is more than would be allowed
	 *         with the given quota. Note that if the quota is set at "-1" then
	 *         the quota is effectively disabled so this method will return false
	 */
	private boolean wouldExceedQuota(long spaceNeeded) {
		long max = quotaLimit.Ra_4();
		if (max == -1) {
			return false;
		} else {
			return ((usage.Ra_4() + pendingUsage.Ra_4() + spaceNeeded) > max);
		}
	}

	private boolean isOverQuota() {
		return wouldExceedQuota(0);
	}

	protected QuotaResource getResource() {
		return resource;
	}

	/**
	 * The first listener added to a tracker that has not been stopped starts the updater thread.
	 * Every new listener then asks for an immediate refresh, is told at once if the tracker has
	 * stopped, and is told at once if usage is already over quota.
	 */
	protected void addListener(QuotaTracker tracker) {
		synchronized (listeners) {
			if ((listeners.isEmpty()) && (!stopped)) {
				if (logger.isDebugEnabled()) {
					logger.debug(QuotaUsageTracker.this + STRINGS[7]);
				}
				updater = new UsageUpdater();
				updater.start();
			}
			listeners.add(tracker);
			if (logger.isDebugEnabled()) {
				logger.debug(QuotaUsageTracker.this + STRINGS[3]
						+ tracker, new Throwable());
			}
			if (logger.isDebugEnabled()) {
				logger.debug(QuotaUsageTracker.this + STRINGS[4]
						+ listeners.size() + STRINGS[6]);
			}
		}
		updater.requestRefresh();
		if (stopped) {
			tracker.trackerFailed(QuotaUsageTracker.this
					+ STRINGS[5]);
		}
		if (isOverQuota()) {
			tracker.quotaExceeded(QuotaExceededException
					.msgFromLimitedResource(resource));
		}
	}

	/**
	 * The updater is stopped only after the listeners lock is released, so the listeners lock and
	 * the updater's lock are never held together here.
	 */
	protected void removeListener(QuotaTracker tracker) {
		UsageUpdater stop = null;
		synchronized (listeners) {
			listeners.remove(tracker);
			if (logger.isDebugEnabled()) {
				logger.debug(this + STRINGS[14] + tracker,
						new Throwable());
			}
			if (logger.isDebugEnabled()) {
				logger.debug(this + STRINGS[4] + listeners.size()
						+ STRINGS[6]);
			}
			if (listeners.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug(this + STRINGS[13]);
				}
				stop = updater;
			}
		}

		if (stop != null) {
			stop.stopRunning();
		}
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}

	/**
	 * The three notify methods hold the listeners lock, so addListener and removeListener cannot
	 * change the list while it is being iterated.
	 */
	private void notifyQuotaExceeded() {
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				QuotaTracker ql = (QuotaTracker) i.next();
				ql.quotaExceeded(QuotaExceededException
						.msgFromLimitedResource(resource));
			}
		}
	}

	private void notifyDiskFull() {
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				QuotaTracker ql = (QuotaTracker) i.next();
				// A full disk is reported through quotaExceeded, using a fixed message in place of
				// the resource's limit message.
				ql.quotaExceeded(STRINGS[12]);
			}
		}
	}

	private void notifyError(String s) {
		failed = true;
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				QuotaTracker ql = (QuotaTracker) i.next();
				ql.trackerFailed(s);
			}
		}
	}

	/**
	 * write pending usage, then reload usage and quota data from database
	 */
	private void refreshUsage() throws ServerException {
		// The write and the reload run under the resource's monitor as one step. The pending bytes
		// go to updateUsage before loadUsageAndQuota, so the values read back come after that
		// write.
		synchronized (resource) {
			long pending = pendingUsage.Ra(0);
			resource.updateUsage(pending);
			resource.loadUsageAndQuota();
			usage.Ra(resource.getUsage());
			quotaLimit.Ra(resource.getQuota().getQuota());
			if (logger.isDebugEnabled()) {
				logger.debug(this + STRINGS[0] + quotaLimit + STRINGS[1]
						+ usage);
			}
		}
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return STRINGS[10] + resource.getFriendlyName()
				+ STRINGS[9];
	}

	/**
	 * A one-character input has that character XORed with 0x67; input of any other length is
	 * returned unchanged.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x67;
		return chars;
	}

	/**
	 * XORs each character with a key picked from five values by its position modulo 5, then
	 * interns the result.
	 */
	private static String unscramble(char[] chars) {
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 39;
				break;
			case 1:
				key = 52;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 103;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
