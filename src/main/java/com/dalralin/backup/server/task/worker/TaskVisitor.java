package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.ServerException;

/**
 * Visits the inodes of a file system.
 */
public interface TaskVisitor {

	void visit(Inode inode) throws ServerException;
}
