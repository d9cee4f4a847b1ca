package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one file layer of each disk safe partition: users of the same partition share it, and
 * it is closed when the last of them releases it.
 */
public class FileLayerFactory {

	private static final FileLayerFactory instance = new FileLayerFactory();

	private final Map<PartitionKey, PartitionFileLayer> layers = new HashMap<PartitionKey, PartitionFileLayer>();

	private FileLayerFactory() {
	}

	public static FileLayerFactory getInstance() {
		return instance;
	}

	/**
	 * The file layer of a partition of a disk safe, opened when asked.
	 * Each call must be matched by a call to {@link #release(PartitionFileLayer)}.
	 */
	public synchronized PartitionFileLayer open(Host host, Set set, Partition partition, boolean open) throws FileLayerException, DirtyException {
		PartitionKey key = new PartitionKey(host.getHostID(), set.getSetID(), partition.getDevicePath());
		PartitionFileLayer layer = layers.get(key);
		if (layer == null) {
			layer = new PartitionFileLayer(host, set, partition);
			layers.put(key, layer);
		}
		layer.activeCount.incrementAndGet();
		if (open) {
			try {
				layer.open();
			} catch (FileLayerException | DirtyException e) {
				release(layer);
				throw e;
			}
		}
		return layer;
	}

	/**
	 * The file layer of a partition seen for the first time: its first data file and its index are
	 * written, then it is handed out like one got from {@link #open}.
	 */
	public synchronized PartitionFileLayer create(Host host, Set set, Partition partition, int encryptionType, int compressionType,
			byte[] header, int blockSize, boolean encrypt, QuotaTracker quotaTracker)
			throws FileLayerException, DirtyException, InvalidArgumentException {
		PartitionFileLayer layer = open(host, set, partition, false);
		try {
			layer.writeData(encryptionType, compressionType, header, blockSize, encrypt, quotaTracker);
		} catch (FileLayerException | DirtyException | InvalidArgumentException e) {
			release(layer);
			throw e;
		}
		return layer;
	}

	/**
	 * Gives back a file layer got from {@link #open}; the last user closes it.
	 */
	public synchronized void release(PartitionFileLayer layer) throws FileLayerException {
		if (layer.activeCount.decrementAndGet() > 0) {
			return;
		}
		layers.remove(layer.getKey());
		if (layer.isReady()) {
			layer.close();
		}
	}
}
