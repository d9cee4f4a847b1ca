package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.web.util.Option;

import org.apache.Ra.Rd;
import org.apache.commons.lang.StringEscapeUtils;

public abstract class BaseDevice extends BaseObject implements Option { 
	private static final long serialVersionUID = 1L;
	public static final int ENABLED = 1 << 0;
	/** No size set */
	public static final int DEVICE_SIZE_UNKNOWN = -1;
	public static final String PARTITION_SIZE_UNKNOWN_STRING;

	/** A partition */
	public static final int PARTITION_TYPE = 1;
	
	/** A whole disk */
	public static final int DISK_TYPE = 2;
	
	/** A disk that is part of a software raid (MD) cluster */
	public static final int DISK_TYPE_MD = 3;
	
	/** A Logical Volume */
	public static final int DISK_TYPE_LVM = 4;
	
	/** A Loop device */
	public static final int DISK_TYPE_LOOP = 5;
	
	/** A LDM (WIN DYNAMIC) device */
	public static final int DISK_TYPE_LDM = 6;
	
	public static final String DISK_DESCRIPTION;
	
	protected String devicePath;
	protected int deviceType;	
	protected Host host;
	protected int flags;
	
	/** Size in bytes or (-1) for unknown size */
	protected long size;

	/** Masked string constants: [0] toString prefix, [1] storage name pattern */
	private static final String[] STRINGS;

	static {
		PARTITION_SIZE_UNKNOWN_STRING = decode("");
		DISK_DESCRIPTION = decode("");
		STRINGS = new String[] { decode(""), decode("") };
	}

	/**
	 * Reverses the XOR masking applied to the string constants.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 116;
					break;
				case 1:
					mask = 100;
					break;
				case 2:
					mask = 101;
					break;
				case 3:
					mask = 122;
					break;
				default:
					mask = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	protected BaseDevice(String devicePath, int deviceType) {
		this.devicePath = devicePath;
		this.deviceType = deviceType;
		this.setEnabled(true);
		this.size = DEVICE_SIZE_UNKNOWN;
	}
	
	public BaseDevice(String devicePath, Host host,int deviceType) {
		this(devicePath, deviceType);
		this.host = host;
	}
	
	public BaseDevice(String devicePath, Host host,int deviceType, boolean enabled) {
		this(devicePath, deviceType);
		this.host = host;
		this.setEnabled(enabled);
	}

	@Override
	protected abstract Peer getPeer();

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(STRINGS[0]);
		s.append(devicePath);
		s.append("");
		s.append(host.getHostID().toString());
		s.append("");
		s.append(deviceType);
		return s.toString();
	}
	/**
	 * Get method: 
	 * @return Returns the size.
	 */
	public long getSize() {
		return size;
	}
	/**
	 * Set method: 
	 * @param size The size to set.
	 */
	public void setSize(long size) {
		this.size = size;
		this.setModified(true);
	}
	/**
	 * Get method: 
	 * @return Returns the host.
	 */
	public Host getHost() {
		return host;
	}
	/**
	 * Set method: 
	 * @param host The host to set.
	 */
	protected void setHost(Host host) {
		this.host = host;
		this.setModified(true);
	}
	/**
	 * Get method: 
	 * @return Returns the devicePath.
	 */
	public String getDevicePath() {
		return devicePath;
	}
	/**
	 * Set method: 
	 * @param devicePath The devicePath to set.
	 */
	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
		this.setModified(true);
	}
	/**
	 * Get method: 
	 * @return Returns the deviceType.
	 */
	public int getDeviceType() {
		return deviceType;
	}
	/**
	 * Set method: 
	 * @param deviceType The deviceType to set.
	 */
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
		this.setModified(true);
	}
	/**
	 * Get method: 
	 * @return Returns the enabled.
	 */
	public boolean isEnabled() {
		return Util.getBits(flags, BaseDevice.ENABLED);
	}
	/**
	 * Set method: 
	 * @param enabled The enabled to set.
	 */
	public void setEnabled(boolean enabled) {		 
		this.flags= Util.setBits(flags, enabled, BaseDevice.ENABLED);
		this.setModified(true);		
	}
	/**
	 * Get method: 
	 * @return Returns the flags.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Set method: 
	 * @param flags The flags to set.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		this.setModified(true);
	}
	
	@Override
	public String getValue() {
		return devicePath;
	}
	
	@Override
	public String getLabel() {
		return devicePath;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (!(o instanceof BaseDevice))
			return false;

		BaseDevice otherBaseDevice = (BaseDevice) o;
		if (this.getDeviceType() != otherBaseDevice.getDeviceType())
			return false;
		if (!this.getDevicePath().equals(otherBaseDevice.getDevicePath()))
			return false;
		if (!this.getHost().equals(otherBaseDevice.getHost()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return new String(this.getDeviceType() + this.getDevicePath() + this.getHost().hashCode()).hashCode();
	}
	
	public Incremental getLastIncrementalForSet(Set set) throws OMException, OMNotFoundException {
		return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(set, this);
	}
	
	public boolean isPartition() {
		return this.deviceType == BaseDevice.PARTITION_TYPE ? true : false;
	}
	
	public String getFriendlySize() {
		if (this.size == BaseDevice.DEVICE_SIZE_UNKNOWN)
			return BaseDevice.PARTITION_SIZE_UNKNOWN_STRING;
		return Quota.getFriendlyString(this.size);
	}
	
	public String getStorageDevName() {
		return getStorageDevName(this.getDevicePath());
	}
	
	public static String getStorageDevName(String devname) {
		Rd re = new Rd(STRINGS[1], 0);
		return re.Ra(devname, INVALID_FILE_CHARACTER_SUB);
	}
	private static String INVALID_FILE_CHARACTER_SUB = "";

	public String getJSEscapedDevicePath() {
		return StringEscapeUtils.escapeJavaScript(this.getDevicePath());
	}

	public static boolean isValidDisk(int deviceType) {
		switch (deviceType) {
			case DISK_TYPE:
			case DISK_TYPE_MD:
			case DISK_TYPE_LVM:
			case DISK_TYPE_LOOP:
			case DISK_TYPE_LDM:
				return true;
			default:
				return false;
		}

	}
	
	public boolean isDisk() {
		return BaseDevice.isValidDisk(this.deviceType);
	}
	
	public boolean hasBackupsInAnySet() throws OMException {
		try {
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllByBaseDevice(this, 0, 1);
			return true;
		} catch (OMNotFoundException e) {
			return false;
		}
	}
	
	public boolean hasBackupsInSet(Set set) throws OMException {
		try {
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, this, 0, 1);
			return true;
		} catch (OMNotFoundException e) {
			return false;
		}
	}
	
	public boolean hasFinishedBackupsInSet(Set set) throws OMException {
		try {
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(set, this);
			return true;
		} catch (OMNotFoundException e) {
			return false;
		}
	}
	
	public String getDescription() {
		return DISK_DESCRIPTION;
	}
}
