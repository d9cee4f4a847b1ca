package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;

/**
 * The file system of a partition's recovery point, opened for reading from
 * the incremental alone: its host, set and partition are the incremental's.
 */
public class IncrementalFileSystem extends FileSystemSession {

	/**
	 * @param incremental the recovery point of a partition
	 * @param password the passphrase of an encrypted set, or null
	 */
	public IncrementalFileSystem(Incremental incremental, String password) {
		super(incremental.getHost(), incremental.getSet(), (Partition) incremental.getDevice(), incremental, password);
	}
}
