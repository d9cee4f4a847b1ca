package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ClusterNode;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Threads that start or stop the task manager of a worker node. Each thread removes itself from the
 * given list when it is done, so the control server can wait for all of them.
 */
public class NodeDispatcher {

	private static Logger log = Logger.getLogger(NodeDispatcher.class);

	private NodeDispatcher() {
	}

	/**
	 * @return a thread, not yet started, that starts the task manager of the node
	 */
	public static Thread createStartThread(ClusterNode node, Vector threads) {
		return createThread(node, threads, true);
	}

	/**
	 * @return a thread, not yet started, that stops the task manager of the node
	 */
	public static Thread createShutdownThread(ClusterNode node, Vector threads) {
		return createThread(node, threads, false);
	}

	private static Thread createThread(final ClusterNode node, final Vector threads, final boolean start) {
		return new Thread() {
			public void run() {
				try {
					if (start) {
						node.getWorkerServerClient().startCrontab();
					} else {
						node.getWorkerServerClient().shutdownCrontab();
					}
				} catch (Exception e) {
					log.error(node.getFullName(), e);
				} finally {
					threads.remove(this);
				}
			}
		};
	}
}
