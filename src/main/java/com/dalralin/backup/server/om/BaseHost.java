/*
 * Holds one backup host's record: its identity, storage volume, quota, disk usage, public-key
 * parts, status bits and last-backup details. Most setters also call BaseObject.setModified(true).
 * Each BaseHost creates a HostPeer at construction, and getPeer hands it to BaseObject. Boolean
 * properties such as enabled, deleted or has-active-set are bits in the single int flags, read
 * with Util.getBits and written with Util.setBits. refresh reloads most fields from the host peer
 * client by host ID. getActiveSetID exposes lastSetID only while the HAS_ACTIVE_SET bit is set.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

public class BaseHost extends BaseObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Same value as the -1L that getActiveSetID returns when the HAS_ACTIVE_SET bit is clear.
	 */
	public static final int NO_ACTIVE_SET = -1;
	/**
	 * Host type codes: isHostTypeValid accepts only 0 and 1, so UNKNOWN_HOST_TYPE (-1) and
	 * LINUX_CONTROL_PANEL_HOST_TYPE (2) both count as invalid there.
	 */
	public static final int LINUX_HOST_TYPE = 0;
	public static final int UNKNOWN_HOST_TYPE = -1;
	public final static int WINDOWS_HOST_TYPE = 1;
	public final static int LINUX_CONTROL_PANEL_HOST_TYPE = 2;
	// The modulus of the public key never used so we can
	// use to determine if the host has a public key
	// or not.
	public static final BigInteger NO_MODULUS;
	/**
	 * The UUID constructor sets this sentinel together with NO_MODULUS, and hasPublicKey tests
	 * against both to mean the host has no public key.
	 */
	public static final long NO_PUBLIC_EXPONENT = -1;
	/**
	 * Bit masks within flags, one bit per property, so ENABLED alone gives flags == 1 and ENABLED
	 * plus DELETED gives 0x0009.
	 */
	public final static int ENABLED = 0x0001;
	public final static int HOST_INIT_DONE = 0x0004;
	public final static int DELETED = 0x0008;
	public final static int HAS_ACTIVE_SET = 0x0010;
	public static final int CONTROL_PANEL_MODULE_ENABLED = 0x0020;
	public static final int MYSQL_BACKUPS_ENABLED = 0x0040;
	public static final int ARCHIVING_ENABLED = 0x0080;

	public HostPeer peer;
	
	protected UUID hostID;
	protected Volume volume;
	protected String hostName;
	protected long lastSetID;
	protected int hostType;
	protected Quota quota;
	protected long diskUsage;
	protected BigInteger modulus;
	protected long publicExponent;
	protected int flags;
	protected Date lastBackupTaskFinishTime;
	/**
	 * The constructor starts this at -1, while the finish time stays null and the run ID stays 0.
	 */
	protected int lastBackupTaskFinishState;
	protected long lastBackupTaskTaskRunID;
	protected String description;
	/**
	 * Timeout is held in seconds, as getTimeoutInMillis shows. The setters for remotePort and
	 * timeout do not mark the object modified, and refresh and toString leave both fields out.
	 */
	protected int remotePort;
	protected int timeout;

	private static final String noModulusText;

	static {
		// the text is stored XOR-encoded and decoded at class load
		char[] chars = "".toCharArray();
		// The key repeats every five characters, chosen by index modulo 5, so positions 0, 5 and
		// 10 share one key.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 124;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		noModulusText = new String(chars).intern();
		// Has to come after noModulusText is assigned, since it parses that text as a decimal
		// BigInteger. It is built once here, so every host compares against the same sentinel
		// instance.
		NO_MODULUS = new BigInteger(noModulusText);
	}
		
	protected BaseHost(UUID hostID) {
		// init must run first: it resets flags to 0 and creates the peer. setEnabled below has to
		// follow it, or its bit would be wiped. A null hostID is replaced by a freshly generated
		// UUID.
		init();
		if(hostID == null) {
			UUIDGenerator ri = new UUIDGenerator();
			hostID = ri.generate();
		}
		this.hostID = hostID;
		this.modulus = BaseHost.NO_MODULUS;
		this.publicExponent = BaseHost.NO_PUBLIC_EXPONENT;
		this.diskUsage = 0;
		this.setEnabled(true);
		this.lastBackupTaskFinishState = -1;
	}

	public BaseHost(Volume volume, String hostName, int lastSetID,
			int hostType, Quota quota) {
		// Chaining with null gets a new UUID, the key sentinels and the enabled bit before these
		// fields are set. The direct assignments below do not call setModified, but setEnabled
		// already did.
		this((UUID)null);
		this.volume = volume;
		this.hostName = hostName;
		this.lastSetID = lastSetID;
		this.hostType = hostType;
		this.quota = quota;
	}
	

		
	public BaseHost(Volume volume, String hostName,
			int hostType, Quota quota) {
		// With no set given, lastSetID starts at -1.
		this(volume, hostName, -1, hostType, quota);
	}

	public BaseHost(Volume volume, String hostName, int lastSetID,
			int hostType, Quota quota, String description) {
		this((UUID)null);
		this.volume = volume;
		this.hostName = hostName;
		this.lastSetID = lastSetID;
		this.hostType = hostType;
		this.quota = quota;
		this.description =  description;
	}

	public BaseHost(Volume volume, String hostName, int hostType, Quota quota, String description) {
		this(volume, hostName, -1, hostType, quota, description);
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.om.BaseObject#getPeer()
	 */
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	public void refresh() throws OMException, OMNotFoundException {
		
		// Throws OMNotFoundException from doGetByPK if no host matches. The values are copied
		// through setters, so the object ends up marked modified. Description, remote port,
		// timeout and the last-backup fields keep their local values.
		BaseHost tempHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(getHostID());
		setDiskUsage(tempHost.getDiskUsage());
		setFlags(tempHost.getFlags());
		setHostID(tempHost.getHostID());
		setHostName(tempHost.getHostName());
		setHostType(tempHost.getHostType());
		setLastSetID(tempHost.getLastSetID());
		setModulus(tempHost.getModulus());
		setPublicExponent(tempHost.getPublicExponent());
		setQuota(tempHost.getQuota());
		setVolume(tempHost.getVolume());
	}
	
	/**
	 * Creates the peer and clears every flag bit; only the UUID constructor calls this.
	 */
	private void init() {
		this.peer = new HostPeer();
		this.flags = 0;
	}

	public UUID getHostID() {
		return hostID;
	}

	protected void setHostID(UUID hostID) {
		this.hostID = hostID;
	}

	public long getActiveSetID() {
		// Example: with lastSetID 42 and the bit set, the result is 42. With the bit clear it is
		// -1, even though lastSetID is still 42.
		if(hasActiveSet()) {
			return lastSetID;
		}
		return -1L;
	}
	
	public long getLastSetID() {
		return lastSetID;
	}

	public void setLastSetID(long lastSetID) {
		this.lastSetID = lastSetID;
		this.setModified(true);
	}

	public String getHostName() {
		// Trims only the returned copy, and null passes through. After setHostName(" web1 "), this
		// returns "web1", but toString still shows the raw value.
		if(hostName != null) {
			return hostName.trim();
		}
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
		this.setModified(true);
	}

	public int getHostType() {
		return hostType;
	}
	
	public static boolean isHostTypeValid(int hostType) {
		return (hostType == LINUX_HOST_TYPE || hostType == WINDOWS_HOST_TYPE);
	}

	public void setHostType(int hostType) {
		this.hostType = hostType;
		this.setModified(true);
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
		this.setModified(true);
	}

	public Quota getQuota() {
		return quota;
	}

	public void setQuota(Quota quota) {
		this.quota = quota;
		this.setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		this.setModified(true);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		this.setModified(true);
	}
	
	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		// Unlike most setters here, this and setTimeout do not call setModified.
		this.remotePort = remotePort;
	}
	
	public int getTimeout() {
		return timeout;
	}
	
	public int getTimeoutInMillis() {
		// Converts seconds to milliseconds in int arithmetic, so a timeout of 30 gives 30000.
		return (timeout * 1000);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Joins the ID, volume ID, name, lastSetID, type, quota, disk usage, modulus, exponent and
		// flags with colons. volume, quota and modulus must be non-null here, or dereferencing
		// them throws NullPointerException.
		StringBuffer sb = new StringBuffer(this.hostID.toString());
		
		sb.append(":");
		sb.append(this.volume.getVolumeID().toString());
		sb.append(":");
		sb.append(this.hostName);
		sb.append(":");
		sb.append(Long.toString(this.lastSetID));
		sb.append(":");
		sb.append(Integer.toString(this.hostType));
		sb.append(":");
		sb.append(this.quota.toString());
		sb.append(":");
		sb.append(Long.toString(this.diskUsage));
		sb.append(":");
		sb.append(this.modulus.toString());
		sb.append(":");
		sb.append(Long.toString(this.publicExponent));
		sb.append(":");
		sb.append(Integer.toString(this.flags));
		
		return sb.toString();
	}
	
	public boolean hasPublicKey() {
		// Does the host have a public key?
		// We don't need to check both values
		// but we do anyway.
		return (!this.getModulus().equals(BaseHost.NO_MODULUS)
				&&
				this.getPublicExponent() != BaseHost.NO_PUBLIC_EXPONENT);
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
		this.setModified(true);
	}

	public long getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent) {
		this.publicExponent = publicExponent;
		this.setModified(true);
	}
	
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		this.setModified(true);
	}
	
	public boolean isEnabled() {
		return Util.getBits(flags, BaseHost.ENABLED);
	}
	
	public void setEnabled(boolean enabled) {
		// Each flag setter follows this pattern: it stores the result of Util.setBits back into
		// flags, then marks the object modified.
		flags = Util.setBits(flags, enabled, BaseHost.ENABLED);
		this.setModified(true);
	}
	
	public boolean isDeleted() {
		return Util.getBits(flags, BaseHost.DELETED);
	}
	
	public void setDeleted(boolean deleted) {
		flags = Util.setBits(flags, deleted, BaseHost.DELETED);
		this.setModified(true);
	}
	
	public boolean isHostInitDone() {
		return Util.getBits(flags, BaseHost.HOST_INIT_DONE);
	}
	
	public void setHostInitDone(boolean hostInitDone) {
		flags = Util.setBits(flags, hostInitDone, BaseHost.HOST_INIT_DONE);
		this.setModified(true);
	}
	
	public boolean hasActiveSet() {
		return Util.getBits(flags, BaseHost.HAS_ACTIVE_SET);
	}
	
	public void setHasActiveSet(boolean hasActiveSet) {
		flags = Util.setBits(flags, hasActiveSet, BaseHost.HAS_ACTIVE_SET);
		this.setModified(true);
	}
	
	public boolean isControlPanelModuleEnabled() {
		return Util.getBits(flags, BaseHost.CONTROL_PANEL_MODULE_ENABLED);
	}
	
	public void setControlPanelModuleEnabled(boolean controlPanelModuleEnabled) {
		flags = Util.setBits(flags, controlPanelModuleEnabled, BaseHost.CONTROL_PANEL_MODULE_ENABLED);
		this.setModified(true);
	}
	
	public boolean isMySQLBackupModuleEnabled() {
		return Util.getBits(flags, BaseHost.MYSQL_BACKUPS_ENABLED);
	}
	
	public void setMySQLBackupModuleEnabled(boolean mysqlBackupModuleEnabled) {
		flags = Util.setBits(flags, mysqlBackupModuleEnabled, BaseHost.MYSQL_BACKUPS_ENABLED);
		this.setModified(true);
	}
	
	public boolean isArchivingModuleEnabled() {
		return Util.getBits(flags, BaseHost.ARCHIVING_ENABLED);
	}
	
	public void setArchivingModuleEnabled(boolean archivingEnabled) {
		flags = Util.setBits(flags, archivingEnabled, BaseHost.ARCHIVING_ENABLED);
		this.setModified(true);
	}

	public Date getLastBackupTaskFinishTime() {
		return lastBackupTaskFinishTime;
	}

	/**
	 * The setters for the last backup finish time and state are protected, while the one for the
	 * run ID is public.
	 */
	protected void setLastBackupTaskFinishTime(Date lastBackupTaskFinishTime) {
		this.lastBackupTaskFinishTime = lastBackupTaskFinishTime;
		this.setModified(true);
	}

	public int getLastBackupTaskFinishState() {
		return lastBackupTaskFinishState;
	}

	protected void setLastBackupTaskFinishState(int lastBackupTaskFinishState) {
		this.lastBackupTaskFinishState = lastBackupTaskFinishState;
		this.setModified(true);
	}

	public long getLastBackupTaskTaskRunID() {
		return lastBackupTaskTaskRunID;
	}

	public void setLastBackupTaskTaskRunID(long lastBackupTaskTaskRunID) {
		this.lastBackupTaskTaskRunID = lastBackupTaskTaskRunID;
		this.setModified(true);
	}
}
