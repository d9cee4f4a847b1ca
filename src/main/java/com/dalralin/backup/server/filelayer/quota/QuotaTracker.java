package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.quota.usage.QuotaTrackerRegistry;
import com.dalralin.backup.server.filelayer.quota.usage.QuotaUsageTracker;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.TaskSignal;

/**
 * A task's share of a disk safe's usage tracker: it hands the bytes the task
 * writes (or frees) to the set's usage tracker from the registry, which
 * stores them and tells its listeners when the quota is exceeded or the usage
 * can no longer be tracked; either sets the task's signal.
 */
public class QuotaTracker {

	private final TaskSignal signal;
	/** True when the bytes are only counted, never checked against the quota. */
	private final boolean countOnly;
	/** The set's usage tracker, until this tracker is closed. */
	private QuotaUsageTracker usage;
	/** The size counted for the file being written, by setActualSize. */
	private long size;

	public QuotaTracker(TaskSignal signal, Set set) {
		this(signal, set, false);
	}

	public QuotaTracker(TaskSignal signal, Set set, boolean countOnly) {
		this.signal = signal;
		this.countOnly = countOnly;
		if (set != null) {
			usage = QuotaTrackerRegistry.getInstance().getTracker(this, set);
		}
	}

	/**
	 * Counts bytes written (or, when negative, freed).
	 * 
	 * @param bytes the change in bytes used
	 */
	public synchronized void writeUsed(long bytes) {
		if (usage != null) {
			usage.addPendingUsage(bytes);
		}
	}

	/** Counts bytes freed. */
	public synchronized void release(long bytes) {
		writeUsed(-bytes);
	}

	/**
	 * Gives the usage tracker back to the registry; the bytes counted are
	 * stored when it next writes its pending usage.
	 */
	public synchronized void close() {
		if (usage != null) {
			QuotaTrackerRegistry.getInstance().releaseTracker(this, usage);
			usage = null;
		}
	}

	/**
	 * Counts the file being written at the given size: the change from the
	 * size counted before.
	 */
	public synchronized void setActualSize(long bytes) {
		writeUsed(bytes - size);
		size = bytes;
	}

	/** Sets the task's signal: the quota is exceeded. */
	public void quotaExceeded(String message) {
		if (signal != null && !countOnly) {
			signal.setSigQuotaExceeded(message);
		}
	}

	/** Stops the task: its usage can no longer be tracked. */
	public void trackerFailed(String message) {
		if (signal != null) {
			signal.setSigStop(message);
		}
	}
}
