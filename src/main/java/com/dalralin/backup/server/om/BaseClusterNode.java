package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;

/**
 * The fields of a server of the cluster as ClusterNodePeer stores them.
 */
public class BaseClusterNode extends BaseObject {

	private static final long serialVersionUID = 1L;

	public ClusterNodePeer peer;

	protected UUID serverID;
	protected String hostName;
	protected ServerType serverType;
	protected BigInteger modulus;
	protected long publicExponent;
	protected int flags;

	protected BaseClusterNode(UUID serverID) {
		init();
		this.serverID = serverID;
	}

	public BaseClusterNode(UUID serverID, String hostName, ServerType serverType) {
		this(serverID);
		this.hostName = hostName;
		this.serverType = serverType;
	}

	public BaseClusterNode(UUID serverID, String hostName, ServerType serverType, BigInteger modulus, long publicExponent) {
		this(serverID, hostName, serverType);
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	private void init() {
		peer = new ClusterNodePeer();
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	@Override
	public String toString() {
		return hostName;
	}

	public UUID getServerID() {
		return serverID;
	}

	public void setServerID(UUID serverID) {
		this.serverID = serverID;
		setModified(true);
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		setModified(true);
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
		setModified(true);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
}
