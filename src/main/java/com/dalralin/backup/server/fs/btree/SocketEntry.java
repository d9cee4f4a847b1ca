package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FileObject;

/**
 * A ReiserFS socket.
 */
public class SocketEntry implements FileObject {
}
