/*
 * Keeps one shared QuotaUsageTracker per quota resource, in three maps chosen by resource type and
 * keyed by the resource identifier. getTracker creates a tracker on its first request and adds the
 * caller as a listener. releaseTracker removes that listener and drops the tracker from its map
 * once it has no listeners left. Each map is locked for lookup, creation and removal, so
 * concurrent callers for one resource share one tracker, and shutdown stops every tracker still
 * held.
 */
package com.dalralin.backup.server.filelayer.quota.usage;

import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.Volume;

import java.util.HashMap;
import java.util.Iterator;

public class QuotaTrackerRegistry {

	/**
	 * Created lazily by getInstance, which is synchronized, so concurrent first calls still
	 * produce a single registry.
	 */
	private static QuotaTrackerRegistry instance = null;
	private HashMap setTrackers = new HashMap();
	private HashMap hostTrackers = new HashMap();
	private HashMap volumeTrackers = new HashMap();

	private static final String[] STRINGS = new String[] {
			unscramble(""), unscramble(""), unscramble(""),
	};

	private QuotaTrackerRegistry() {}

	/**
	 * @return the single instance of this class
	 */
	public static synchronized QuotaTrackerRegistry getInstance() {
		if (instance == null) {
			instance = new QuotaTrackerRegistry();
		}
		return instance;
	}

	/**
	 * @return the tracker for the given snap set. Will be null if the
	 *         resource type is not tracked.
	 */
	public QuotaUsageTracker getTracker(QuotaTracker qt, Set s) {
		// The cast sends the call to the private QuotaResource overload instead of back into this
		// one; the host and volume versions do the same.
		return getTracker(qt, (QuotaResource) s);
	}

	/**
	 * @return the tracker for the given host. Will be null if the resource
	 *         type is not tracked.
	 */
	public QuotaUsageTracker getTracker(QuotaTracker qt, Host h) {
		return getTracker(qt, (QuotaResource) h);
	}

	/**
	 * @return the tracker for the given volume. Will be null if the resource
	 *         type is not tracked.
	 */
	public QuotaUsageTracker getTracker(QuotaTracker qt, Volume v) {
		return getTracker(qt, (QuotaResource) v);
	}

	/**
	 * Returns null for a resource type with no map. Otherwise a second call for the same
	 * identifier reuses the first tracker, so both callers end up as listeners of one
	 * QuotaUsageTracker.
	 */
	private QuotaUsageTracker getTracker(QuotaTracker qt, QuotaResource r) {
		QuotaUsageTracker qt2 = null;
		HashMap trackers = trackersFor(r);
		if (trackers == null) {
			return qt2;
		}

		// Lookup, creation and addListener all run under the map's lock, so two callers cannot
		// both create a tracker for one identifier, and releaseTracker cannot remove the entry
		// between its creation and its first listener.
		synchronized (trackers) {
			qt2 = (QuotaUsageTracker) trackers.get(r.getIdentifier());
			if (qt2 == null) {
				qt2 = new QuotaUsageTracker(r);
				trackers.put(r.getIdentifier(), qt2);
			}
			qt2.addListener(qt);
		}
		return qt2;
	}

	/**
	 * Matches the type against three constant strings; any other type gives null, which callers
	 * treat as an untracked type.
	 */
	private HashMap trackersForType(String t) {
		HashMap ht = null;
		if (t.equals(STRINGS[1])) {
			ht = setTrackers;
		} else if (t.equals(STRINGS[0])) {
			ht = hostTrackers;
		} else if (t.equals(STRINGS[2])) {
			ht = volumeTrackers;
		}
		return ht;
	}

	private HashMap trackersFor(QuotaResource r) {
		return trackersForType(r.getType());
	}

	/**
	 * For an untracked type the listener is only removed, because no map entry exists to drop.
	 */
	public void releaseTracker(QuotaTracker qt, QuotaUsageTracker qt2) {
		if (qt == null) {
			return;
		}
		QuotaResource r = qt2.getResource();
		HashMap trackers = trackersFor(r);
		if (trackers == null) {
			qt2.removeListener(qt);
			return;
		}

		synchronized (trackers) {
			qt2.removeListener(qt);
			// Example: with two listeners, the first release leaves the entry in place and the
			// second release removes it from the map.
			if (!qt2.hasListeners()) {
				trackers.remove(r.getIdentifier());
			}
		}
	}

	private void stopAll() {
		stopTrackers(setTrackers);
		stopTrackers(hostTrackers);
		stopTrackers(volumeTrackers);
	}

	/**
	 * Stops each tracker but leaves it in the map; the lock keeps getTracker and releaseTracker
	 * from changing the map during the loop.
	 */
	private void stopTrackers(HashMap trackers) {
		synchronized (trackers) {
			for (Iterator i = trackers.values().iterator(); i.hasNext();) {
				QuotaUsageTracker t = (QuotaUsageTracker) i.next();
				t.stop();
			}
		}
	}

	/**
	 * stops all trackers
	 */
	public static void shutdown() {
		getInstance().stopAll();
	}

	/**
	 * XORs each character with a key picked from five values by its position modulo 5, then
	 * interns the result.
	 */
	private static String unscramble(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
