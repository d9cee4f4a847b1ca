package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FsException;

import java.util.ArrayList;
import java.util.List;

/**
 * A ReiserFS directory item: entry heads ({@link RecordHeader}, 16 bytes
 * each), then the names, the first entry's name last.
 */
public class DirectoryEntry extends Entry {
	/** The state bit of an entry that is visible. */
	public static final int STATE_VISIBLE = 4;

	protected List records = new ArrayList();

	public DirectoryEntry(byte[] b, int start, IndexNode node, ItemHeader ref) throws FsException {
		super(b, start, node, ref);
		int count = ref.getEntryCount();
		if (count * 16 > ref.getItemLength()) {
			throw new FsException("");
		}
		int end = ref.getItemLength();
		for (int i = 0; i < count; i++) {
			RecordHeader record = new RecordHeader();
			record.load(node.header.getMetadata(), b, getStart(), i, end);
			this.records.add(record);
			end = record.getMode();
		}
	}

	/**
	 * @return The entries ({@link RecordHeader}s): name; directory id (gid),
	 *         object id (mtime), location (mode) and state (type).
	 */
	public List getRecords() {
		return this.records;
	}
}
