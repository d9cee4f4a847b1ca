package com.dalralin.backup.server.filelayer.io;

/**
 * Flags read by the block buffers. Off unless set.
 */
public class BufferFlags {

	/** Debug layout of the buffers. */
	public static boolean debug;
}
