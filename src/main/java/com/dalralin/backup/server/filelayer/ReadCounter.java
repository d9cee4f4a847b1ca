package com.dalralin.backup.server.filelayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the reads of a partition's disk safe files, and, while stats are
 * enabled, the reads per data file, for {@link FileLayerStatsPrinter}.
 */
public abstract class ReadCounter {

	/** The reads counted. */
	private long count;

	/** Reads per data file, while stats are enabled. */
	private Map<Integer, Long> stats;

	/** Counts one read of the given data file. */
	protected void countRead(int fileNumber) {
		this.count++;
		if (this.stats != null) {
			this.stats.merge(fileNumber, 1L, Long::sum);
		}
	}

	/** Starts counting the reads per data file. */
	public void enableStats() {
		this.stats = new HashMap<Integer, Long>();
	}

	/** @return the reads per data file, or null when stats are off */
	public Map<Integer, Long> getStats() {
		return this.stats;
	}

	/** @return the reads counted */
	public long getCount() {
		return this.count;
	}
}
