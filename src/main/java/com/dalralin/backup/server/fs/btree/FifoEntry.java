package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.FileObject;

/**
 * A ReiserFS FIFO.
 */
public class FifoEntry implements FileObject {
}
