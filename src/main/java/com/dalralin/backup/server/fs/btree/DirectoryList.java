package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.block.BlockSource;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ReiserFS directory: the visible entries of its directory items.
 */
public class DirectoryList implements FsDirectory {
	protected BlockSource source;
	protected Map entries = new LinkedHashMap();

	public DirectoryList(BlockSource source) {
		this.source = source;
	}

	public void add(DirectoryEntry item) {
		for (Iterator i = item.getRecords().iterator(); i.hasNext();) {
			RecordHeader record = (RecordHeader) i.next();
			if ((record.getType() & DirectoryEntry.STATE_VISIBLE) != 0) {
				FileKey key = new FileKey();
				key.setHigh(record.getGid());
				key.setLow(record.getMtime());
				key.setOffset(0);
				key.setKind(0);
				this.entries.put(record.getName(), key);
			}
		}
	}

	@Override
	public Map getEntries() {
		return this.entries;
	}
}
