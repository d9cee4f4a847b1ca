package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The incrementals of one backup run of a set: one per backed-up device, all sharing one group id.
 */
public class IncrementalGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long incrementalGroupID;

	private final List<Incremental> incrementals = new ArrayList<Incremental>();

	public IncrementalGroup(long incrementalGroupID) {
		this.incrementalGroupID = incrementalGroupID;
	}

	public long getIncrementalGroupID() {
		return incrementalGroupID;
	}

	public void addIncremental(Incremental incremental) {
		incrementals.add(incremental);
	}
}
