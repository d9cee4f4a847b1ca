package com.dalralin.backup.server.fs.header;

/**
 * Settings of the ext2/3/4 reader.
 */
public class HeaderSettings {

	/** The inode size of revision 0 file systems, which do not record it. */
	public static int defaultAt88 = 128;

	/** Opaque flag read by {@link VolumeHeader#parse(byte[], int)}; 0. */
	public static int statsFlag;
}
