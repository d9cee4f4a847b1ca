/*
 * Holds one backup volume's stored settings: its ID, name, quota, disk usage, limits on Linux
 * hosts, Windows hosts and two kinds of add-on, its owning storage pool and an option bit field.
 * The constructors chain down to the protected ID constructor, which fills defaults that the
 * public constructors then overwrite with pool, name and quota. Every public setter calls
 * setModified(true) after storing its value, so edits made through them are marked as changes. The
 * option accessors read and write single bits of flags through Util, and init builds the
 * VolumePeer that getPeer returns.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

public class BaseVolume extends BaseObject {
	
	private static final long serialVersionUID = 1L;
	public static final int UNLIMITED_HOSTS = -1;
	
	/**
	 * Single-bit masks into flags, so options combine by OR; a flags value of 6 records both the
	 * minutely and hourly forbid bits. The frequency bits record forbidding, so zero flags forbid
	 * no frequency.
	 */
	public static final int	CONTROL_PANEL_MODULE_ENABLED = 1;
	public static final int FORBID_MINUTELY_FREQ		 = 2;
	public static final int FORBID_HOURLY_FREQ			 = 4;
	public static final int FORBID_DAILY_FREQ			 = 8;
	public static final int FORBID_WEEKLY_FREQ			 = 16;
	public static final int FORBID_MONTHLY_FREQ			 = 32;	
	
	public VolumePeer peer;
	
	protected UUID volumeID; 
	protected String volumeName;
	protected Quota quota;
	protected long diskUsage;
	
	protected int maxLinuxTypeHosts;
	protected int maxWindowsTypeHosts;
	protected int maxCdpForMySqlAddons;
	protected int maxArchivingAddons;
	protected StoragePool storagePool;
	
	/**
	 * No constructor here sets it, so it starts at zero.
	 */
	protected int flags;

	private static final String defaultVolumeName;

	// strings are stored XOR-encoded with a five-value key
	private static String decode(String encoded) {
		// The index mod 5 picks each character's key, so the five values repeat along the string;
		// XOR undoes itself, so this routine reverses the encoding. Interning makes equal results
		// share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 39;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 26;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		defaultVolumeName = decode("");
	}
	
	/**
	 * A null ID makes it generate a fresh UUID; otherwise the given one is kept. Usage starts at
	 * zero, the quota is built from -1L, and each of the four limits starts at -1, the value of
	 * UNLIMITED_HOSTS.
	 */
	protected BaseVolume(UUID volumeID){
		this.init();
		if(volumeID != null)
		      this.volumeID = volumeID;
      else
          this.volumeID = new UUIDGenerator().generate();
		this.volumeName = BaseVolume.defaultVolumeName;
		diskUsage = 0L;
		quota = new Quota(-1L);
		maxLinuxTypeHosts = -1;
		maxWindowsTypeHosts = -1;
		maxCdpForMySqlAddons = -1;
		maxArchivingAddons = -1;
		this.storagePool = null;
	}

	/**
	 * Passes null to the protected constructor, so every volume built this way gets a newly
	 * generated ID before the pool and name replace the defaults.
	 */
	public BaseVolume(StoragePool storagePool, String volumeName){
		this(null);
		this.init();
		this.storagePool = storagePool;
		this.volumeName = volumeName;
	}
	public BaseVolume(StoragePool storagePool, String volumeName, Quota quota){
		this(storagePool, volumeName);
		this.quota = quota;
	}
	private void init(){
		peer = new VolumePeer();
	}
	@Override
	protected Peer getPeer() {
		return peer;
	}
	
	@Override
	public String toString(){
		// Joins the ID, name, quota, usage, the four limits and the pool's ID, in that order.
		StringBuffer sb = new StringBuffer(volumeID.toString());
		sb.append("");
		sb.append(volumeName);
		sb.append("");
		sb.append(quota);
		sb.append("");
		sb.append(diskUsage);
		sb.append("");
		sb.append(maxLinuxTypeHosts);
		sb.append("");
		sb.append(maxWindowsTypeHosts);
		sb.append("");
		sb.append(maxCdpForMySqlAddons);
		sb.append("");
		sb.append(maxArchivingAddons);
		sb.append("");
		sb.append(storagePool.getStoragePoolID());
		return sb.toString();
	}
	
	public Quota getQuota() {
		return quota;
	}
	public void setQuota(Quota quota) {
		this.quota = quota;
		setModified(true);
	}
	public long getDiskUsage() {
		return diskUsage;
	}
	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}
	public String getVolumeName() {
		return volumeName;
	}
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
		setModified(true);
	}
	public UUID getVolumeID() {
		return volumeID;
	}
	
	/**
	 * Unlike the public setters it skips setModified, so an ID change alone does not mark the
	 * object modified.
	 */
	protected void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}
	
	public StoragePool getStoragePool() {
		return storagePool;
	}
	
	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}
	
	public int getMaxLinuxTypeHosts() {
		return maxLinuxTypeHosts;
	}
	
	public void setMaxLinuxTypeHosts(int maxLinuxTypeHosts) {
		this.maxLinuxTypeHosts = maxLinuxTypeHosts;
		setModified(true);
	}
	
	public int getMaxWindowsTypeHosts() {
		return maxWindowsTypeHosts;
	}
	
	public void setMaxWindowsTypeHosts(int maxWindowsTypeHosts) {
		this.maxWindowsTypeHosts = maxWindowsTypeHosts;
		setModified(true);
	}
	
	public int getMaxCdpForMySqlAddons() {
		return maxCdpForMySqlAddons;
	}
	
	public void setMaxCdpForMySqlAddons(int maxCdpForMySqlAddons) {
		this.maxCdpForMySqlAddons = maxCdpForMySqlAddons;
		setModified( true);
	}
	
	public int getMaxArchivingAddons() {
		return maxArchivingAddons;
	}
	
	public void setMaxArchivingAddons(int maxArchivingAddons) {
		this.maxArchivingAddons = maxArchivingAddons;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
	
	public boolean isControlPanelModuleEnabled(){
		return Util.getBits(flags, CONTROL_PANEL_MODULE_ENABLED);
	}
	
	public void setControlPanelModuleEnabled(boolean on){
		// Passes the flag as given, whereas the frequency setters invert theirs.
		flags = Util.setBits(flags, on, CONTROL_PANEL_MODULE_ENABLED);
		setModified(true);
	}

	public boolean allowMinutelyFrequency() {
		// Negated because the stored bit marks the frequency as forbidden.
		return !Util.getBits(flags, FORBID_MINUTELY_FREQ);
	}

	public void setAllowMinutelyFrequency(boolean allow) {
		// Passes !allow, so setAllowMinutelyFrequency(false) asks Util.setBits to turn bit 2 on;
		// the other four frequency pairs follow this pattern, each on its own bit.
		flags = Util.setBits(flags, !allow, FORBID_MINUTELY_FREQ);
		setModified(true);
	}
	
	public boolean allowHourlyFrequency() {
		return !Util.getBits( flags, FORBID_HOURLY_FREQ);
	}
	
	public void setAllowHourlyFrequency(boolean allow) {
		flags = Util.setBits( flags, !allow, FORBID_HOURLY_FREQ);
		setModified(true);
	}
	
	public boolean allowDailyFrequency() {
		return !Util.getBits( flags, FORBID_DAILY_FREQ);
	}
	
	public void setAllowDailyFrequency(boolean allow) {
		flags = Util.setBits( flags, !allow, FORBID_DAILY_FREQ);
		setModified(true);
	}
	public boolean allowWeeklyFrequency() {
		return !Util.getBits( flags, FORBID_WEEKLY_FREQ);
	}
	
	public void setAllowWeeklyFrequency(boolean allow) {
		flags = Util.setBits( flags, !allow, FORBID_WEEKLY_FREQ);
		setModified(true);
	}
	
	public boolean allowMonthlyFrequency() {
		return !Util.getBits( flags, FORBID_MONTHLY_FREQ);
	}
	
	public void setAllowMonthlyFrequency(boolean allow) {
		flags = Util.setBits( flags, !allow, FORBID_MONTHLY_FREQ);
		setModified(true);
	}

}
