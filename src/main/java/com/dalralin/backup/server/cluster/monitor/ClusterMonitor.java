package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cron.TaskManager;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Watches the worker and web server nodes from the control server: each round it calls every node
 * and keeps whether it answered. When a worker comes back up, the task runs it no longer knows are
 * recovered. The watch starts with the first use of the monitor on a control server.
 */
public class ClusterMonitor extends Thread {

	private static Logger log = Logger.getLogger(ClusterMonitor.class);

	/** Time between two rounds of calls. */
	static long intervalMillis = 60000L;

	private static ClusterMonitor instance = null;

	/** The last status of each node, by server id. */
	private final Map statuses = new HashMap();

	private ClusterMonitor() {
		setName(ClusterMonitor.class.getName());
		setDaemon(true);
	}

	public static synchronized ClusterMonitor getInstance() {
		if (instance == null) {
			instance = new ClusterMonitor();
			if (BUServer.isControlServer()) {
				instance.start();
			}
		}
		return instance;
	}

	/**
	 * @return the cluster nodes of the given type
	 */
	public Collection getNodesByType(ServerType type) throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(type, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return new ArrayList();
		}
	}

	/**
	 * @return the last status of the node; a node not seen yet is called first
	 */
	public ClusterNodeStatus getNodeStatus(ClusterNode node) {
		ClusterNodeStatus status;
		synchronized (statuses) {
			status = (ClusterNodeStatus) statuses.get(node.getServerID());
		}
		if (status == null) {
			status = checkNode(node);
		}
		return status;
	}

	/**
	 * Calls the node and records whether it answered.
	 */
	ClusterNodeStatus checkNode(ClusterNode node) {
		ClusterNodeStatus status = new ClusterNodeStatus(node);
		try {
			node.getClusterNodeClient().echoTest(node.getHostName());
			status.setStatus(ClusterNodeStatus.STATUS_UP);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug(node.getFullName(), e);
			status.setStatus(ClusterNodeStatus.STATUS_DOWN);
		}
		ClusterNodeStatus last;
		UUID serverID = node.getServerID();
		synchronized (statuses) {
			last = (ClusterNodeStatus) statuses.put(serverID, status);
		}
		if (last != null && last.isUp() != status.isUp()) {
			log.warn(node.getFullName() + ": " + status.getStatusAsString());
			if (status.isUp() && node.isWorkerServer()) {
				try {
					TaskManager.getInstance().recoverNodeTasks(node, false);
				} catch (OMException e) {
					log.error(node.getFullName(), e);
				}
			}
		}
		return status;
	}

	public void run() {
		ServerType[] types = new ServerType[] { ServerType.WORKER_SERVER, ServerType.WEB_SERVER };
		while (true) {
			for (int i = 0; i < types.length; i++) {
				try {
					for (Iterator it = getNodesByType(types[i]).iterator(); it.hasNext();) {
						checkNode((ClusterNode) it.next());
					}
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
				}
			}
			try {
				Thread.sleep(intervalMillis);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
