package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FormatLayer;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.extent.BlockStore;
import com.dalralin.backup.server.filelayer.page.ChunkFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the most recently used pages of a partition's files open. A page is
 * taken with {@link #acquire} and given back with {@link #release}; pages not
 * taken are saved and closed, the least recently used first, once the cache
 * holds more than its size.
 */
public class BlockCache {

	private final PartitionKey key;
	private final ChunkFactory factory;
	private final int size;
	private final LinkedHashMap<Slot, Slot> pages = new LinkedHashMap<Slot, Slot>(16, 0.75f, true);

	/**
	 * @param key the partition's layer
	 * @param factory opens the pages
	 * @param blockSize the block size of the files' pages
	 * @param size how many pages not taken stay open
	 */
	public BlockCache(PartitionKey key, ChunkFactory factory, int blockSize, int size) {
		this.key = key;
		this.factory = factory;
		this.size = size;
	}

	/** Takes the given page of a file, opening it unless it is open. */
	public synchronized AbstractFileLayer acquire(BlockStore file, long number) throws FileLayerException, DirtyException {
		Slot probe = new Slot(file, number);
		Slot slot = pages.get(probe);
		if (slot == null) {
			probe.page = factory.open(key, (FormatLayer) file, number);
			pages.put(probe, probe);
			slot = probe;
		}
		slot.pins++;
		trim();
		return slot.page;
	}

	/** Gives back a page got from {@link #acquire}. */
	public synchronized void release(AbstractFileLayer page) throws FileLayerException {
		for (Slot slot : pages.keySet()) {
			if (slot.page == page) {
				if (slot.pins > 0) {
					slot.pins--;
				}
				break;
			}
		}
		trim();
	}

	/** Saves and closes every page not taken. */
	public synchronized void release() throws FileLayerException {
		closePages(false);
	}

	/** Saves and closes every page. */
	public synchronized void close() throws FileLayerException {
		closePages(true);
	}

	private void closePages(boolean all) throws FileLayerException {
		List<Slot> closing = new ArrayList<Slot>();
		for (Iterator<Slot> i = pages.keySet().iterator(); i.hasNext();) {
			Slot slot = i.next();
			if (all || slot.pins == 0) {
				closing.add(slot);
				i.remove();
			}
		}
		FileLayerException failure = null;
		for (Slot slot : closing) {
			try {
				slot.page.close();
			} catch (FileLayerException e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	private void trim() throws FileLayerException {
		int excess = pages.size() - size;
		for (Iterator<Map.Entry<Slot, Slot>> i = pages.entrySet().iterator(); excess > 0 && i.hasNext();) {
			Slot slot = i.next().getKey();
			if (slot.pins == 0) {
				i.remove();
				excess--;
				slot.page.close();
			}
		}
	}

	/** A page of a file, and how many users have it taken. */
	private static class Slot {
		final BlockStore file;
		final long number;
		AbstractFileLayer page;
		int pins;

		Slot(BlockStore file, long number) {
			this.file = file;
			this.number = number;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Slot && ((Slot) obj).file == file && ((Slot) obj).number == number;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(file) * 31 + (int) number;
		}
	}
}
