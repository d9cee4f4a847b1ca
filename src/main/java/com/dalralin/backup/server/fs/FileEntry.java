package com.dalralin.backup.server.fs;

/**
 * A symbolic link.
 */
public interface FileEntry extends FileObject {

	String getLinkTarget();
}
