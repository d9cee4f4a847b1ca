package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Node2;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ext2/3/4 directory: the {@link DirEntry} records of its content. Records
 * of inode 0 (unused space, hash tree nodes, checksum tails) are skipped.
 */
public class BlockDirectory implements FsDirectory {
	protected Map entries = new LinkedHashMap();

	public BlockDirectory(DataNode content) throws FsException, IOException {
		Node2 in = content.getNode2();
		byte[] data = new byte[(int) in.getLength()];
		int read = 0;
		while (read < data.length) {
			int n = in.read(data, read, data.length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		int offset = 0;
		while (offset + 8 <= read) {
			DirEntry entry = new DirEntry();
			entry.parse(data, offset);
			if (entry.getRecordLength() < 8) {
				throw new FsException("");
			}
			if (entry.getInodeNumber() != 0) {
				this.entries.put(entry.getName(), new InodeIndex(entry.getInodeNumber()));
			}
			offset += entry.getLength();
		}
	}

	@Override
	public Map getEntries() {
		return this.entries;
	}
}
