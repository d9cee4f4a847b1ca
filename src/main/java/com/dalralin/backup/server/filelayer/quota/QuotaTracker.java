package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

/**
 * Counts the bytes a task writes for a resource and sets the task's signal
 * when they take the resource past its quota.
 */
public class QuotaTracker {

	private final TaskSignal signal;
	private final QuotaResource resource;
	/** True when the bytes are only counted, never checked. */
	private final boolean countOnly;
	private long used;
	/** The size counted for the file being written, by setActualSize. */
	private long size;

	public QuotaTracker(TaskSignal signal, QuotaResource resource) {
		this(signal, resource, false);
	}

	public QuotaTracker(TaskSignal signal, QuotaResource resource,
			boolean countOnly) {
		this.signal = signal;
		this.resource = resource;
		this.countOnly = countOnly;
	}

	/**
	 * Counts bytes written (or, when negative, freed).
	 * 
	 * @param bytes the change in bytes used
	 */
	public synchronized void writeUsed(long bytes) {
		used += bytes;
		if (countOnly || resource == null) {
			return;
		}
		Quota quota = resource.getQuota();
		if (quota != null && !quota.isUnlimited()
				&& resource.getUsage() + used > quota.getQuota()) {
			quotaExceeded(QuotaExceededException.msgFromLimitedResource(resource));
		}
	}

	/** Counts bytes freed. */
	public synchronized void release(long bytes) {
		writeUsed(-bytes);
	}

	/**
	 * Adds the bytes counted so far to the resource's stored usage; when that
	 * fails the task is stopped.
	 */
	public synchronized void close() {
		try {
			if (resource != null && used != 0) {
				resource.updateUsage(used);
			}
		} catch (ServerException e) {
			trackerFailed(e.getMessage());
		}
		used = 0;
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
		if (signal != null) {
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
