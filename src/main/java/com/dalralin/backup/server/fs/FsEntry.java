package com.dalralin.backup.server.fs;

/**
 * A file object that holds child entries.
 */
public interface FsEntry extends FileObject {
}
