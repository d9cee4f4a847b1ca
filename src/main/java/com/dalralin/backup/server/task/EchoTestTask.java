package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Tests that the host's agent answers: connects with the host's known key (the handshake checks the
 * agent's version and key) and disconnects.
 */
public class EchoTestTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EchoTestTask.class.getName());

	public static final int[] REQUIRED_PERMISSIONS = { 0 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		AgentSocket socket;
		try {
			socket = new AgentSocket(this, run.getHost());
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), socket.getAgentVersionString()));
		socket.sendDisconnect();
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
