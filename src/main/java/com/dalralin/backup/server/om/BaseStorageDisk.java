package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDGenerator;

/**
 * The fields of a storage disk (a directory that holds disk safes) as StorageDiskPeer stores them.
 */
public class BaseStorageDisk extends BaseObject {

	private static final long serialVersionUID = 1L;

	public StorageDiskPeer peer;

	protected UUID storageDiskID;
	protected String path;
	protected Quota limit;
	protected long diskUsage;
	protected StoragePool storagePool;
	protected ClusterNode clusterNode;

	protected BaseStorageDisk(UUID storageDiskID) {
		init();
		this.storageDiskID = (storageDiskID != null) ? storageDiskID : new UUIDGenerator().generate();
		this.limit = new Quota();
	}

	public BaseStorageDisk(String path) {
		this((UUID) null);
		this.path = path;
	}

	public BaseStorageDisk(String path, Quota limit) {
		this(path);
		this.limit = limit;
	}

	private void init() {
		peer = new StorageDiskPeer();
	}

	@Override
	protected Peer getPeer() {
		return peer;
	}

	@Override
	public String toString() {
		return path;
	}

	public UUID getStorageDiskID() {
		return storageDiskID;
	}

	public void setStorageDiskID(UUID storageDiskID) {
		this.storageDiskID = storageDiskID;
		setModified(true);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		setModified(true);
	}

	public Quota getLimit() {
		return limit;
	}

	public void setLimit(Quota limit) {
		this.limit = limit;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}
}
