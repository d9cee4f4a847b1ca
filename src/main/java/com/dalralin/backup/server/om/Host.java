/*
 * Models a backup host that doubles as a UI option, with the host ID string as value and the host
 * name as label, and as a quota resource whose usage and quota are read and changed through the
 * host peer client. hostType 0 and 1 are the Linux and Windows tests, and the Linux test gates the
 * filesystem capabilities and the reboot and mkswap commands. Identity, hashing and the quota
 * identifier all rest on hostID. Sets, keys and usage live behind PeerClientFactory clients, so
 * most lookups are remote calls.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaResource;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.FileSendWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.io.StringWriter;
import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

public class Host extends BaseHost implements Option, QuotaResource {
	private static final long serialVersionUID = 1L;

	/**
	 * Used only for the debug trace in equals.
	 */
	private static Logger logger = Logger.getLogger(Host.class.getName());
	
	
	public static final String UNKNOWN_HOST_TYPE_LABEL					= decode("");
	
	public static final String LIMITED_RESOURCE_TYPE = decode("");
	
	public static final String WINDOWS_HOST_TYPE_LABEL					= decode("");
	public static final String LINUX_HOST_TYPE_LABEL					= decode("");
	public static final String LINUX_CONTROL_PANEL_HOST_TYPE_LABEL		= decode("");
	
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};
	
	// Strings are stored XOR-encoded and decoded once at class load.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Same position-mod-5 XOR scheme as the decoder in Disk, but with its own key
			// sequence.
			switch (i % 5) {
				case 0: key = 26; break;
				case 1: key = 3; break;
				case 2: key = 79; break;
				case 3: key = 10; break;
				default: key = 10; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected Host(UUID hostID){
		super(hostID);
		init();
	}
	
	public Host(Volume volume, String hostName, int hostType, int isEnabled, Quota quota){
		super(volume,hostName,hostType,isEnabled,quota);
		init();
	}
	
	public Host(Volume volume, String hostName, int hostType, int isEnabled, Quota quota, String controlPanelUserName){
		super(volume,hostName,hostType,isEnabled,quota,controlPanelUserName);
		init();	
	}
	
	public Host(Volume volume, String hostName, int hostType, Quota quota){
		super(volume,hostName,hostType,quota);
		init();
	}
	
	public Host(Volume volume, String hostName, int hostType, Quota quota, String controlPanelUserName){
		super(volume,hostName,hostType,quota,controlPanelUserName);
		init();
	}
	
	
	private void init(){
	}
	
	public boolean isLinuxHost(){ return hostType==0; }
	public boolean isWindowsHost(){ return hostType==1; }
	
	
	
	/**
	 * Dereferences quota directly, so a null quota throws NullPointerException here, unlike
	 * toArray.
	 */
	public boolean hasQuota(){
		return !quota.isUnlimited();
	}
	
	
	public String getHostTypeLabel(){
		return hostTypeToString(hostType);
	}
	
	
	/**
	 * Any code other than 0 or 1 gets the unknown label. For example, 7 yields
	 * UNKNOWN_HOST_TYPE_LABEL.
	 */
	public static String hostTypeToString(int hostType){
		if(hostType == 0){
			return LINUX_HOST_TYPE_LABEL;
		}else if (hostType == 1){
			return WINDOWS_HOST_TYPE_LABEL;
		}else{
			return UNKNOWN_HOST_TYPE_LABEL;
		}
	}
	
	
	public String getDiskUsageString(){
		return Quota.getFriendlyString(diskUsage);
	}
	
	
	public boolean hasSet() throws OMException{
		return getSetCount() > 0;
	}
	
	/**
	 * Requests a one-record page (0, 1) and reads getTotalRecordsAvailable, so the count is the
	 * server's total rather than the page size. Not-found maps to 0. Clearing files in finally has
	 * no effect on the result.
	 */
	public int getSetCount() throws OMException{
		Records files = null;
		int setCount = 0;
		try {
			files = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this, 0, 1 );
			setCount = files.getTotalRecordsAvailable();
		} catch (OMNotFoundException e) {
			setCount = 0;
		} finally {
			files = null;
		}
		return setCount;
	}
	
	/**
	 * Loads the set keyed by inherited lastSetID. When hasActiveSet is false, it throws the
	 * exception built by Peer.getOMNFE instead of returning null.
	 */
	public Set getActiveSet() throws OMException, OMNotFoundException{
		Set activeSet = null;
		if(hasActiveSet()){
			activeSet = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(lastSetID, this);
		} else{
			throw Peer.getOMNFE();
		}
		return activeSet;
	}
	
	
	
	public boolean hasFinishedBackupTask(){
		return getLastBackupTaskFinishTime() != null;
	}
	
	
	@Override
	public String getValue() { return (String)hostID.toString(); }
	@Override
	public String getLabel() { return hostName; }
	
	@Override
	public boolean equals(Object obj){
		boolean eq = false;
		
		if(obj == null){
			eq = false;
		}else if(!(obj instanceof Host)){
			eq = false;
		}else{
			Host host = (Host) obj;
			if( this.getHostID() == null ){
				if(host.getHostID() == null){
					eq = true;
				}else{
					eq = false;
				}
			}else{
				if(this.getHostID().equals(host.getHostID())){
					eq = true;
				}
			}
		}
		if(logger.isDebugEnabled()){ 
			logger.debug(STRINGS[3]+obj+STRINGS[4]+this+STRINGS[2]+eq);
		}
		return eq;
	}
	
	@Override
	public int hashCode(){
		if(hostID == null){
			return 0;
		}
		return hostID.hashCode();
	}

	
	/**
	 * These capability checks are true only for Linux hosts (hostType 0).
	 */
	public boolean isResizableFS(){ return isLinuxHost(); }
	
	
	public boolean isCheckableFS(){ return isLinuxHost(); }
	
	
	public boolean isRebootable(){ return isLinuxHost(); }
	
	
	public boolean isMakeSwapable(){ return isLinuxHost(); }
	
	@Override
	public void refresh() throws OMException, OMNotFoundException{
		super.refresh();
	}

	@Override
	public long getUsage() {
		return getDiskUsage();
	}
	
	@Override
	public void loadUsageAndQuota() throws ServerException{
		Host h = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doLoadUsageAndQuota(this);
		setDiskUsage(h.getDiskUsage());
		setQuota(h.getQuota());
	}

	@Override
	public void updateUsage(long usageChangeBytes) throws ServerException{
		if(0 == usageChangeBytes){ return; } // No change.. don't check
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doChangeUsage(this, usageChangeBytes);
		setDiskUsage(getDiskUsage() + usageChangeBytes);
	}
	
	@Override
	public String getType(){
		return Host.LIMITED_RESOURCE_TYPE;
	}
	
	@Override
	public Object getIdentifier(){
		return this.getHostID();
	}
	
	
	/**
	 * The fields are set before the peer call so that doUpdatePublicKey persists the new modulus,
	 * exponent and init flag. The exponent is stored as a long.
	 */
	public void updatePublicKey(RSAPublicKeySpec pub) throws OMException, OMNotFoundException{
		setModulus(pub.getModulus());
		setPublicExponent(pub.getPublicExponent().longValue());
		setHostInitDone(true);
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdatePublicKey(this);
	}
	
	

	/**
	 * The reload after the sync brings this object in line with the usage the server recomputed.
	 */
	public void syncDiskUsageWithSets() throws ServerException{
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doSyncDiskUsageWithSets(this);
		loadUsageAndQuota();
	}
	
	
	public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException {
		// Short-circuit order means the key check runs only if the host flag is set, and the
		// volume is consulted last.
		return isControlPanelModuleEnabled() && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L) && getVolume().isControlPanelModuleEnabled();
	}
	
	
	
	public String getRebootCmd(){
		// Non-Linux hosts get STRINGS[0]. Linux hosts get the FileSendWorker value.
		String tmpRebootCommand = STRINGS[0];	
		if(isLinuxHost()){	tmpRebootCommand=FileSendWorker.propertyA;	}
			
		return tmpRebootCommand;
	}
	
	public String getMkswapCmd(){
		String tmpSwapCommand = STRINGS[0];	
		if(isLinuxHost()){	tmpSwapCommand=FileSendWorker.propertyB;	}
			
		return tmpSwapCommand;
	}

	public Object[] toArray() {
		// Fixed eight-slot layout. A missing quota is encoded as -1. getHostID and getVolume must
		// be non-null, or this throws NullPointerException.
		Object data[] = new Object[8];
		data[0] = (String) getHostID().toString();
		data[1] = (String) getHostName();
		data[2] = new Integer(getHostType());
		data[3] = (String) getVolume().getVolumeID().toString();
		data[4] = new Boolean(isEnabled());
		data[5] = new Boolean(isControlPanelModuleEnabled());
		data[6] = getQuota() == null ? new Long(-1) : new Long( getQuota().getQuota() );
		data[7] = new Long( getDiskUsage() );
		return data;
	}
	
	@Override
	public String getFriendlyName() {
		// Joins the resource type, a separator from STRINGS[1] and the host name.
		StringWriter writer = new StringWriter();
		writer.append(getType()).append(STRINGS[1]).append(getHostName()).append("");
		return writer.toString();
	}
}
