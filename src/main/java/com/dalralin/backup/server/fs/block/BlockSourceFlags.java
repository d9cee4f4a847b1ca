package com.dalralin.backup.server.fs.block;

/**
 * Flags of the block sources.
 */
public class BlockSourceFlags {

	/** Opaque flag read by the block sources; false. */
	public static boolean halted;
}
