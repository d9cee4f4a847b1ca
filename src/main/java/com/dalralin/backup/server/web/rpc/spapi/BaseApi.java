package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.xmlrpc.RpcExceptions;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

/**
 * What the service-provider API handlers share. A new handler serves each call
 * (RpcServiceProviderApiServlet): {@link #init} makes the caller, who passed
 * SuperUserAuthHandler, its {@link #user}; the load* methods fetch the records a
 * call names into the handler's fields.
 */
public abstract class BaseApi {

	/** An opaque flag the handlers read. */
	public static int controlFlag;

	/** The user making the call. */
	protected User user;
	protected User targetUser;
	protected Host host;
	protected Volume volume;
	protected Set diskSafe;
	protected StoragePool storagePool;

	/**
	 * Makes the caller of the request (its HTTP basic user name) this handler's
	 * user. Not public: the servlet's handler mapping serves every public method,
	 * and one taking an XmlRpcRequest stops the servlet's start.
	 */
	void init(XmlRpcRequest request) throws XmlRpcException {
		String username = ((XmlRpcHttpRequestConfig) request.getConfig()).getBasicUserName();
		try {
			user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
		} catch (ServerException e) {
			throw RpcExceptions.create(e.getClass(), getMessage(e), e);
		}
	}

	/**
	 * Loads the host with this id, or, when it is no id, with this name, and
	 * its volume (whose slots and modules HostApi checks when it stores the host).
	 */
	protected void loadHost(String hostIDOrName) throws ServerException {
		UUID id = toUUID(hostIDOrName);
		if (id != null) {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(id);
		} else {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostIDOrName);
		}
		volume = host.getVolume();
	}

	protected void loadTargetUser(String userID) throws ServerException {
		targetUser = getUserByID(userID);
	}

	protected User getUserByID(String userID) throws ServerException {
		return PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByPK(requireUUID(userID));
	}

	/**
	 * Loads the volume with this id, or, when it is no id, with this name.
	 */
	protected void loadVolume(String volumeIDOrName) throws ServerException {
		UUID id = toUUID(volumeIDOrName);
		if (id != null) {
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByPK(id);
		} else {
			volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeIDOrName);
		}
	}

	protected void loadStoragePool(String storagePoolID) throws ServerException {
		storagePool = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(requireUUID(storagePoolID));
	}

	/**
	 * Loads the host and its disk safe (the set with this number).
	 */
	protected void loadDiskSafe(String hostID, double setID) throws ServerException {
		loadHost(hostID);
		diskSafe = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK((long) setID, host);
	}

	/**
	 * The worker server that holds the host's data: the cluster node of its
	 * volume's storage pool, or this server when the pool has none.
	 */
	protected WorkerServerClient getWorkerServerClient() throws ServerException {
		if (host != null && host.getVolume() != null && host.getVolume().getStoragePool() != null
				&& host.getVolume().getStoragePool().getClusterNode() != null) {
			return host.getVolume().getStoragePool().getClusterNode().getWorkerServerClient();
		}
		return new WorkerServerClientImpl();
	}

	/**
	 * The message of a failure, blank when it has none.
	 */
	protected String getMessage(Throwable e) {
		String message = e.getMessage();
		return message == null ? "" : message;
	}

	/** The id the text gives, or null when it gives none. */
	private static UUID toUUID(String text) {
		try {
			return text == null ? null : new UUID(text);
		} catch (UUIDFormatException e) {
			return null;
		}
	}

	private static UUID requireUUID(String text) throws ServerException {
		UUID id = toUUID(text);
		if (id == null) {
			throw new ServerException("not an id: " + text);
		}
		return id;
	}
}
