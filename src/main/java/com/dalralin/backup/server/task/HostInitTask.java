package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * Initializes a new host: connects to its agent allowing a key exchange and stores the agent's public
 * key, which marks the host's init done.
 */
public class HostInitTask extends FastTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Host host = run.getHost();
		AgentSocket socket;
		try {
			socket = new AgentSocket(this, host, true, false);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		try {
			RSAPublicKey key = (RSAPublicKey) socket.getPeerPublicKey();
			host.updatePublicKey(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
		} finally {
			socket.sendDisconnect();
		}
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	public boolean needsTaskLock() {
		return true;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
