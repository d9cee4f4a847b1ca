package com.dalralin.backup.server.filelayer.part;

import java.nio.ByteBuffer;

/**
 * One record of a part file: a pointer and a fixed-size data area.
 */
public class SectorBuffer {

	/** Count of part files created, kept while the screen statistics are on. */
	public static int counter;

	private long pointer;
	private final byte[] bytes;
	private final ByteBuffer buffer;

	public SectorBuffer(int size) {
		this.bytes = new byte[size];
		this.buffer = ByteBuffer.wrap(bytes);
	}

	public long getPointer() {
		return pointer;
	}

	public void setPointer(long pointer) {
		this.pointer = pointer;
	}

	/** The data area. */
	public byte[] getBytes() {
		return bytes;
	}

	/** A buffer over the data area. */
	public ByteBuffer getBuffer() {
		return buffer;
	}
}
