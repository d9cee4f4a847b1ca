package com.dalralin.backup.server.fs.block;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used cache of blocks (or of objects read from blocks),
 * holding as many entries as fit into its size in bytes.
 */
public class BlockCache {
	private final long cacheSize;
	private int capacity;
	private final LinkedHashMap map;

	public BlockCache(int blockSize, long cacheSize) {
		this.cacheSize = cacheSize;
		this.map = new LinkedHashMap(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > BlockCache.this.capacity;
			}
		};
		setBlockSize(blockSize);
	}

	/**
	 * Sets the size of the cached blocks; drops what is cached.
	 */
	public synchronized void setBlockSize(int blockSize) {
		this.capacity = (int) Math.max(1L, this.cacheSize / Math.max(1, blockSize));
		this.map.clear();
	}

	public synchronized Object get(long block) {
		return this.map.get(block);
	}

	public synchronized void put(long block, Object value) {
		this.map.put(block, value);
	}

	public synchronized void close() {
		this.map.clear();
	}
}
