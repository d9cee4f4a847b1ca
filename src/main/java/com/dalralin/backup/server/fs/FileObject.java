package com.dalralin.backup.server.fs;

/**
 * What a file system gives for an inode: a directory, file content, a link,
 * a device, a FIFO or a socket.
 */
public interface FileObject {
}
