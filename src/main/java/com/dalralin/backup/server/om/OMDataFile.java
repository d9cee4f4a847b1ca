package com.dalralin.backup.server.om;

/**
 * A data file of a disk safe, kept on a storage disk for one partition.
 */
public class OMDataFile extends BaseOMDataFile {

	private static final long serialVersionUID = 1L;

	public OMDataFile(long id, Set set, StorageDisk disk, Partition partition) {
		super(id, set, disk, partition);
	}
}
