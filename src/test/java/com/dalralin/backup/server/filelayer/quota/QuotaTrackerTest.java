package com.dalralin.backup.server.filelayer.quota;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.task.TaskSignal;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * A task's quota tracker joins the set's usage tracker through the registry: the bytes it writes are
 * pending usage there, the usage tracker's updater tells the task when they pass the quota, and a closed
 * tracker's bytes are stored. The set's usage and quota are kept by the test, as the database can't be
 * reached here.
 */
public class QuotaTrackerTest {

	/** A set with a quota of 1000 bytes whose stored usage is kept in memory. */
	static class LimitedSet extends Set {
		LimitedSet() {
			super(7L);
			setDiskUsage(0L);
		}

		public Quota getQuota() {
			return new Quota(1000L);
		}

		public Object getIdentifier() {
			return "7";
		}

		public String getFriendlyName() {
			return "";
		}

		public void loadUsageAndQuota() {
		}

		public synchronized void updateUsage(long bytes) {
			setDiskUsage(getDiskUsage() + bytes);
		}
	}

	@Test
	public void bytesWrittenPastTheQuotaSetTheTasksSignal() throws Exception {
		LimitedSet set = new LimitedSet();
		TaskSignal backup = new TaskSignal();
		QuotaTracker tracker = new QuotaTracker(backup, set);
		tracker.writeUsed(1200L);
		assertTrue(within(() -> backup.isQuotaExceeded()));

		// the pending bytes are the set's: a second backup of it is told as it joins
		TaskSignal second = new TaskSignal();
		QuotaTracker other = new QuotaTracker(second, set);
		assertTrue(second.isQuotaExceeded());
		// a cleanup of the set only counts what it frees: the quota doesn't stop it
		TaskSignal cleanup = new TaskSignal();
		QuotaTracker freeing = new QuotaTracker(cleanup, set, true);
		assertFalse(cleanup.isSignalSet());
		freeing.release(200L);

		freeing.close();
		other.close();
		tracker.close();
		assertTrue(within(() -> set.getUsage() == 1000L));
	}

	private static boolean within(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50L);
		}
		return condition.getAsBoolean();
	}
}
