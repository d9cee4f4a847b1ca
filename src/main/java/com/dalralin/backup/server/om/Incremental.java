/*
 * Represents one incremental of a backup set on a base device. It ties each instance to an
 * incremental group and looks up related incrementals through the peer client. The public
 * constructor registers the new object with its group and fetches incrementalCount, which isSeed
 * reads. canBeDeleted combines this object's finished, partially-deleted and locked state with
 * peer lookups of the last and last-finished incrementals for the same set and device. equals and
 * hashCode identify an incremental by its ID, set and device.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.Logger;

public class Incremental extends BaseIncremental {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Incremental.class.getName());

	public static final String DOT_CHAR = "";

	// Strings are stored XOR-encoded with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 68;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 113;
				break;
			default:
				key = 66;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String notFoundLogMessage = decode("");

	public static final String DIRTY_BYTES_UNKNOWN_STRING = decode("");
	protected IncrementalGroup incrementalGroup;

	/**
	 * Delegates to the key-based constructor and does not set incrementalGroup or query the count.
	 */
	protected Incremental(long pk) {
		super(pk);
	}

	public Incremental(Set set, BaseDevice base,
			IncrementalGroup incrementalGroup) throws OMException {
		// The group ID is passed to the superclass, and the group then receives this object
		// through addIncremental.
		super(set, base, incrementalGroup.getIncrementalGroupID());
		this.incrementalGroup = incrementalGroup;
		this.incrementalGroup.addIncremental(this);

		// Update in memory instance to make isSeed() work.
		incrementalCount = PeerClientFactory
				.getPeerClientFactory().getIncrementalPeerClient()
				.doCountAllSetBaseDeviceByIncremental(this.set, this.device,
						incrementalID);
	}

	public String getDirtyBytesString() {
		// -1 marks an unknown dirty-byte size; any other value is formatted by Quota.
		if (dirtyBytes == -1L) {
			return DIRTY_BYTES_UNKNOWN_STRING;
		}
		return Quota.getFriendlyString(dirtyBytes);
	}

	public String getStorageDevName() {
		return getDevice().getStorageDevName();
	}

	public String getFileName() {

		StringBuffer sb = new StringBuffer(getStorageDevName());
		// The name is the storage device name, DOT_CHAR, then the incremental ID.
		sb.append(DOT_CHAR).append(incrementalID);
		return sb.toString();

	}

	public boolean isSeed() {
		// A disk device is never a seed. On any other device the incremental is a seed only when
		// the stored count is 0.
		if (device.isDisk()) {
			return false;
		}
		if (incrementalCount == 0L) {
			return true;
		}
		return false;
	}

	public Host getHost() {
		return getSet().getHost();
	}

	public boolean canBeDeleted() throws OMException, OMNotFoundException {
		// The checks run in this order. An unfinished incremental is never deletable. A partially
		// deleted one is deletable even if locked. A locked one is not deletable. Otherwise it is
		// deletable only when it is neither the last nor the last finished incremental of its set
		// and device.
		if (!isIncrementalFinished()) {
			return false;
		}
		if (isPartiallyDeleted()) {
			return true;
		}
		if (isLocked()) {
			return false;
		}
		if (device.isDisk()) {
			return !isLastIncremental() && !isLastFinishedIncremental();
		} else {
			return !isLastIncremental() && !isLastFinishedIncremental();
		}
	}

	public boolean isLastIncremental() throws OMException, OMNotFoundException {
		Incremental last = null;
		last = PeerClientFactory.getPeerClientFactory()
				.getIncrementalPeerClient()
				.doGetLastSetBaseDevice(getSet(), getDevice());
		// OMNotFoundException from the lookup propagates to the caller rather than yielding false.
		return equals(last);
	}

	public boolean isLastFinishedIncremental() throws OMException {
		Incremental last = null;
		try {
			last = PeerClientFactory.getPeerClientFactory()
					.getIncrementalPeerClient()
					.doGetLastFinishedSetBaseDevice(getSet(), getDevice());
		} catch (OMNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(notFoundLogMessage);
			}
		}
		return equals(last);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof Incremental))
			return false;
		Incremental test = (Incremental) o;
		if (test.getIncrementalID() != getIncrementalID()) {
			return false;
		}
		if (!getSet().equals(test.getSet())) {
			return false;
		}
		if (!getDevice().equals(test.getDevice())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The three hash codes are added as int values, with wrap-around, before the sum is
		// widened and added to the ID. Long.hashCode then folds the 64-bit sum to an int.
		return new Long(getHost().hashCode() + getSet().hashCode()
				+ getDevice().hashCode() + getIncrementalID()).hashCode();
	}

	public ScheduledTask getScheduledTaskNoException() {
		try {
			// An OMException becomes null, so callers must check for null instead of catching.
			return getScheduledTask();
		} catch (OMException e) {
			return null;
		}
	}

	public long getIncrementalCount() {
		return incrementalCount;
	}
}
