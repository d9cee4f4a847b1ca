package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.om.ClusterNode;

import java.io.Serializable;

/**
 * The status of a cluster node as the control server last saw it: unknown until the node is
 * checked.
 */
public class ClusterNodeStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_UP = 1;
	public static final int STATUS_DOWN = 2;

	private static final String[] STATUS_NAMES = { "unknown", "up", "down" };

	private final transient ClusterNode node;
	private int status = STATUS_UNKNOWN;

	public ClusterNodeStatus(ClusterNode node) {
		this.node = node;
	}

	/**
	 * A copy that does not change when this status does.
	 */
	public ClusterNodeStatus getCopy() {
		ClusterNodeStatus copy = new ClusterNodeStatus(node);
		copy.status = status;
		return copy;
	}

	/**
	 * @param status STATUS_UNKNOWN, STATUS_UP or STATUS_DOWN
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isUp() {
		return status == STATUS_UP;
	}

	public String getStatusAsString() {
		return STATUS_NAMES[status];
	}
}
