package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FileObject;

/**
 * An ext2/3/4 socket.
 */
public class SocketNode implements FileObject {
}
