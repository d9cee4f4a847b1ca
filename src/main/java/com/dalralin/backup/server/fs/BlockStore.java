package com.dalralin.backup.server.fs;

/**
 * A block or character device node.
 */
public interface BlockStore extends FileObject {
}
