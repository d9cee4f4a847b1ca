package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares the open block stores of the partitions: one store per
 * {@link PartitionKey}, kept in the set's directory, closed when its last user
 * releases it.
 */
public class BlockStoreManager {

	private static final BlockStoreManager instance = new BlockStoreManager();

	private final Map<PartitionKey, BlockStore> stores = new HashMap<PartitionKey, BlockStore>();
	private final Map<PartitionKey, Integer> users = new HashMap<PartitionKey, Integer>();

	public static BlockStoreManager getInstance() {
		return instance;
	}

	/** Opens the partition's existing store. */
	public synchronized BlockStore getBlockStore(Host host, Set set, StorageDisk disk, PartitionKey key)
			throws BlockStoreException {
		BlockStore store = this.stores.get(key);
		if (store == null) {
			store = SqliteBlockStore.open(getStoreFile(host, set, disk, key), new StoreContext(0));
			this.stores.put(key, store);
		}
		acquire(key);
		return store;
	}

	/** Makes a new, empty store for the partition in place of any old one. */
	public synchronized BlockStore createBlockStore(Host host, Set set, StorageDisk disk, PartitionKey key,
			int pageSize, SqliteJDBCBlockStore.VacuumMode vacuumMode, EncryptionType encryptionType, int blockSize)
			throws BlockStoreException {
		if (this.stores.containsKey(key)) {
			throw new BlockStoreException("the block store of " + key + " is open");
		}
		File file = getStoreFile(host, set, disk, key);
		if (file.exists() && !file.delete()) {
			throw new BlockStoreException("cannot delete the old block store " + file);
		}
		BlockStore store = SqliteBlockStore.create(file, pageSize, vacuumMode, 0L, null, 0, encryptionType,
				new StoreContext(blockSize));
		this.stores.put(key, store);
		acquire(key);
		return store;
	}

	/** Lets go of a store; the last user closes it. */
	public synchronized void releaseBlockStore(PartitionKey key, BlockStore store) throws BlockStoreException {
		Integer count = this.users.get(key);
		if (count == null || this.stores.get(key) != store) {
			throw new BlockStoreException("the block store of " + key + " is not open");
		}
		if (count.intValue() > 1) {
			this.users.put(key, Integer.valueOf(count.intValue() - 1));
			return;
		}
		this.users.remove(key);
		this.stores.remove(key);
		store.close();
	}

	private void acquire(PartitionKey key) {
		Integer count = this.users.get(key);
		this.users.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
	}

	/** The store's file: in the set's directory, named after the partition's device path. */
	private static File getStoreFile(Host host, Set set, StorageDisk disk, PartitionKey key)
			throws BlockStoreException {
		File setDir;
		try {
			setDir = PartitionFileLayer.getSetDir(host, set, disk, true);
		} catch (FileLayerException e) {
			throw new BlockStoreException("no directory for the set " + set.getSetID(), e);
		}
		return new File(setDir, key.getDevicePath().replaceAll("[^A-Za-z0-9_.-]", "_") + ".db");
	}
}
