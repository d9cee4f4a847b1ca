/*
 * Describes one server of a backup cluster, with its ID, host name, server type and RSA public key
 * kept as modulus and exponent, and opens connections to it. Client proxies, the node's status and
 * its about-information are transient and built lazily under the object's lock; the proxies need
 * the node to be connected and are keyed by its public key. Identity for equals and hashCode rests
 * only on the server ID. Through Option it supplies the host name as label and the ID as value.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.web.rpc.ServiceRegistry;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class ClusterNode extends BaseClusterNode implements Option {
	/**
	 * These caches are transient, so a deserialized node starts with none and rebuilds each one on
	 * first use.
	 */
	private transient WorkerServerClient workerServerClient;
	private transient ClusterNodeClient clusterNodeClient;
	private transient ClusterNodeStatus clusterNodeStatus;
	private transient ServerAbout serverAbout;
	private static final long serialVersionUID = 1L;

	public ClusterNode(UUID serverID) {
		super(serverID);
	}

	public ClusterNode(UUID serverID, String hostName, ServerType serverType,
			BigInteger modulus, long publicExponent) {
		super(serverID, hostName, serverType, modulus, publicExponent);
	}

	public ClusterNode(UUID serverID, String hostName, ServerType serverType, PublicKey publicKey) throws OMException {
		super(serverID, hostName, serverType);
		setPublicKey(publicKey);
	}
	
	public void setPublicKey( PublicKey publicKey ) throws OMException{
		try {
			// Only the RSA modulus and public exponent are kept; the exponent is narrowed with
			// longValue, so it must fit in 64 bits, as 65537 does.
			RSAPublicKeySpec spec = CryptoUtils.getPublicKeySpec( publicKey);
			setModulus(spec.getModulus());
			setPublicExponent(spec.getPublicExponent().longValue());
		} catch (CryptoException e) {
			throw new OMException(clusterNodeMessages[1], e);
		}
	}
	
	public PublicKey getPublicKey() throws OMException{
		try {
			// Rebuilds a key object from the stored fields on each call rather than caching one.
			return CryptoUtils.createPublicKey( modulus, publicExponent);
		} catch (CryptoException e) {
			throw new OMException(clusterNodeMessages[4], e);
		}		
	}
	
	public String getPublicKeyAsString() throws OMException {
		try {
			return CryptoUtils.encodePublicKey(getPublicKey());
		} catch (CryptoException e) {
			throw new OMException(clusterNodeMessages[4], e);
		}
	}

	public String getServerTypeAsString(){
		return BUServer.getServerTypeName(serverType, false );
	}

	public boolean isStandAloneServer(){
		return serverType == ServerType.STAND_ALONE_SERVER;
	}
	
	public boolean isControlServer(){
		return serverType == ServerType.CONTROL_SERVER;
	}
	
	public boolean isWebServer(){
		return serverType == ServerType.WEB_SERVER;
	}
	
	public boolean isWorkerServer(){
		return serverType == ServerType.WORKER_SERVER;
	}
	private static final String[] clusterNodeMessages;

	// strings are stored XOR-encoded with a five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 30;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 115;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		String[] messages = new String[6];
		messages[0] = decode("");
		messages[1] = decode("");
		messages[2] = decode("");
		messages[3] = decode("");
		messages[4] = decode("");
		messages[5] = decode("");
		clusterNodeMessages = messages;
	}

    public synchronized WorkerServerClient getWorkerServerClient() throws ServerException{
		// The checks run in order: wrong server type, then disconnected, and only after both pass
		// is a proxy built; once built it is reused on later calls.
		if( isWorkerServer() == false ){
			throw new ServerException(clusterNodeMessages[3]+getHostName()+clusterNodeMessages[2]+ServerType.WORKER_SERVER);
		}
		
		if( isDisconnected() ){
			throw new ServerException(getFullName()+clusterNodeMessages[0]);
		}

		if( workerServerClient == null ){
			workerServerClient = (WorkerServerClient) ServiceRegistry.createSecureService(getHostName(), getPublicKey() ).createProxy(WorkerServerClient.class); 
		}
		return workerServerClient;
	}
	
	public synchronized ClusterNodeClient getClusterNodeClient() throws ServerException{
		if( isDisconnected() ){
			throw new ServerException(getFullName()+clusterNodeMessages[0]);
		}
		if( clusterNodeClient == null ){
			// Any server type may be reached here, through the alternate secure service rather
			// than the one the worker client uses.
			clusterNodeClient = (ClusterNodeClient) ServiceRegistry.createSecureServiceAlt(getHostName(), getPublicKey() ).createProxy(ClusterNodeClient.class); 
		}
		return clusterNodeClient;
	}
	
	public String getFullName(){
		return getServerTypeAsString() + clusterNodeMessages[5] + getHostName() + "";
	}
	
	public synchronized void loadClusterNodeStatus(){
		try{
			// Takes a copy of the control server's status; if that request throws ServerException,
			// it falls back to a fresh status built for this node.
			clusterNodeStatus = ControlServerClientFactory.getControlServerClient().getClusterNodeStatus(this).getCopy();
		}catch(ServerException e){
			clusterNodeStatus = new ClusterNodeStatus(this);
		}
	}
	
	public synchronized ClusterNodeStatus getClusterNodeStatus() {
		if( clusterNodeStatus == null ){
			loadClusterNodeStatus();
		} 
		
		return clusterNodeStatus;
	}
	
	public synchronized void loadServerAbout(){
		try{
			// A failure leaves serverAbout null, so getServerAbout tries again on its next call.
			serverAbout = getClusterNodeClient().getServerAbout();
		}catch(ServerException e){
			serverAbout = null;
		}
	}
	
	public synchronized ServerAbout getServerAbout() {
		if( serverAbout == null ){
			loadServerAbout();
		} 
		
		return serverAbout;
	}

	@Override
	public boolean equals(Object obj) {
		// Any ClusterNode subclass may compare equal; two nodes with null IDs are equal, and
		// otherwise the IDs decide.
		boolean hasEqual = false;
		
		if( obj == null ){
			hasEqual = false;
		}else if( ClusterNode.class.isAssignableFrom(obj.getClass())){
			ClusterNode that = (ClusterNode) obj;
			if( getServerID() == null ){
				hasEqual = that.getServerID() == null;
			}else if( getServerID().equals(that.getServerID())){
				hasEqual = true;
			}
		}
		
		return hasEqual;
	}
	@Override
	public int hashCode() {
		// Returns 0 for a null ID, matching equals, which treats null-ID nodes as equal.
		if( serverID  == null ){
			return 0;
		}
		return serverID.hashCode();
	}
	
	public boolean isDisconnected(){
		// Bit 1 of the inherited flags marks the node as disconnected; both client getters refuse
		// to connect while it is set.
		return Util.getBits( flags, 1);
	}
	
	public void setDisconnected( boolean disconnected ){
		flags = Util.setBits( flags, disconnected, 1 );
		setModified( true );	
	}
	
	@Override
	public String getLabel(){
		return getHostName();
	}
	
	@Override
	public String getValue(){
		return getServerID().toString();
	}

}
