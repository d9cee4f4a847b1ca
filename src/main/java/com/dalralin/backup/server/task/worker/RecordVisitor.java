package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ServerException;

/**
 * Fills the metadata record of a file sent to the agent from the file's inode: its name, mode, owner,
 * size and times. (The agent's own key names are not in the code; the keys here name the values.)
 */
public class RecordVisitor implements TaskVisitor {

	private final String name;
	private final KeyValueMap record;
	private final FileSystemSession fileSystem;

	public RecordVisitor(String name, KeyValueMap record, FileSystemSession fileSystem) {
		this.name = name;
		this.record = record;
		this.fileSystem = fileSystem;
	}

	public void visit(Inode inode) throws ServerException {
		record.AddString("name", name);
		record.AddUnsigned32("mode", inode.getMode() & 0xFFFFFFFFL);
		record.AddUnsigned64("uid", inode.getUid());
		record.AddUnsigned64("gid", inode.getGid());
		record.AddUnsigned64("size", inode.getSize());
		record.AddSigned64("mtime", inode.getModifiedTime());
		record.AddSigned64("atime", inode.getAccessTime());
		record.AddSigned64("ctime", inode.getCreationTime());
	}
}
