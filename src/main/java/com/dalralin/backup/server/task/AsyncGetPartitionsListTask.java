package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * Lists the host's disks and partitions like GetPartitionsListTask, run through the task queue instead
 * of inline.
 */
public class AsyncGetPartitionsListTask extends GetPartitionsListTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public String getClassName() {
		return AsyncGetPartitionsListTask.class.getName();
	}
}
