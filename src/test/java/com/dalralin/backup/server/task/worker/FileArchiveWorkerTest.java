package com.dalralin.backup.server.task.worker;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.om.Partition;

import java.util.Collections;

import org.junit.Test;

/**
 * An archive works its partitions in batches by mount depth, the shallowest
 * first, so that a path met on one partition and handed to a partition
 * mounted below it is still archived.
 */
public class FileArchiveWorkerTest {

	/** A partition of no host, told apart by identity (a device's hash needs its host). */
	private static Partition partition(String devicePath) {
		return new Partition(devicePath) {
			@Override
			public int hashCode() {
				return System.identityHashCode(this);
			}

			@Override
			public boolean equals(Object o) {
				return o == this;
			}
		};
	}

	@Test
	public void aPartitionMountedBelowAnotherWaitsForTheBatchAboveIt() {
		FileArchiveWorker worker = new FileArchiveWorker(null, null, null, null);
		Partition root = partition("/dev/sda1");
		Partition home = partition("/dev/sda2");
		worker.mountPointParts.put(home, new String[] { "", "home" });
		worker.mountPointParts.put(root, new String[] { "" });
		assertEquals(Collections.singletonList(root), worker.nextPartitionBatch());
		worker.completedPartitions.add(root);
		assertEquals(Collections.singletonList(home), worker.nextPartitionBatch());
	}
}
