package com.dalralin.backup.server.filelayer.blockfile;

/**
 * A buffer of a size fixed when it is made, filled whole by its user.
 */
public class FixedBuffer {

	private final byte[] buffer;

	public FixedBuffer(int size) {
		this.buffer = new byte[size];
	}

	public byte[] getBuffer() {
		return this.buffer;
	}
}
