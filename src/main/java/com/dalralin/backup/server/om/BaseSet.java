package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Date;

/**
 * The fields of a disk safe (a set of a host's backups) as SetPeer stores them.
 */
public class BaseSet extends BaseObject {

	private static final long serialVersionUID = 1L;

	// flag bits (8, deleted, is set and cleared by SetPeer)
	private static final int ENCRYPT_INIT_DONE = 1;

	public SetPeer peer;

	protected long setID;
	protected Host host;
	protected int compressionType;
	protected int compressionLevel;
	protected int encryptionType;
	protected int encryptionKeySize;
	protected Date timeSetCreated;
	protected long diskUsage;
	protected StorageDisk storageDisk;
	protected double maxFreeSpace;
	protected int flags;

	protected BaseSet(long setID) {
		init();
		this.setID = setID;
	}

	/**
	 * A new set of the host, numbered after the host's last set (SetPeerClientImpl.doSave then
	 * makes it the host's last, active set).
	 */
	public BaseSet(Host host, int compressionType, int compressionLevel, int encryptionType, int encryptionKeySize) {
		this(host.getLastSetID() + 1);
		this.host = host;
		this.compressionType = compressionType;
		this.compressionLevel = compressionLevel;
		this.encryptionType = encryptionType;
		this.encryptionKeySize = encryptionKeySize;
		this.timeSetCreated = new Date();
	}

	private void init() {
		peer = new SetPeer();
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	/**
	 * Saved through the set peer client, which also makes a new set the host's active one.
	 */
	@Override
	public void save() throws OMException {
		PeerClientFactory.getPeerClientFactory().getSetPeerClient().doSave(this);
		setNew(false);
		setModified(false);
	}

	@Override
	public String toString() {
		return Long.toString(setID);
	}

	public long getSetID() {
		return setID;
	}

	public void setSetID(long setID) {
		this.setID = setID;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
		setModified(true);
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
		setModified(true);
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
		setModified(true);
	}

	public int getEncryptionKeySize() {
		return encryptionKeySize;
	}

	public void setEncryptionKeySize(int encryptionKeySize) {
		this.encryptionKeySize = encryptionKeySize;
		setModified(true);
	}

	public Date getTimeSetCreated() {
		return timeSetCreated;
	}

	public void setTimeSetCreated(Date timeSetCreated) {
		this.timeSetCreated = timeSetCreated;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StorageDisk getStorageDisk() {
		return storageDisk;
	}

	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
		setModified(true);
	}

	public double getMaxFreeSpace() {
		return maxFreeSpace;
	}

	public void setMaxFreeSpace(double maxFreeSpace) {
		this.maxFreeSpace = maxFreeSpace;
		setModified(true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	/**
	 * True once the encryption keys of an encrypted set are in place.
	 */
	public boolean isEncryptInitDoneFinished() {
		return Util.getBits(flags, ENCRYPT_INIT_DONE);
	}

	public void setEncryptInitDone(boolean done) {
		setFlags(Util.setBits(flags, done, ENCRYPT_INIT_DONE));
	}

	/**
	 * Marks the set deleted or not (flag bit 8, the one SetPeer.doSetSetIsDeleted sets).
	 */
	public void setDeleted(boolean deleted) {
		setFlags(Util.setBits(flags, deleted, 8));
	}
}
