package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the layer files: a {@link BackupFile} with a header holding
 * signatures and a dirty mark. The dirty mark is written to the header when
 * the layer turns dirty, and cleared when it is saved, so a file that was not
 * closed cleanly shows it when read again.
 */
public abstract class FileLayer {

	/** The file under the layer. */
	protected BackupFile backupFile;

	/** The set id kept in the header. */
	protected long setId;

	/** True while the layer holds changes not yet saved. */
	protected boolean dirty;

	/** True once the header has been written or read. */
	private boolean open;

	/** The checksum kept in the header. */
	protected long checksum;

	/** True to force the file to disk on every save. */
	protected boolean syncOnSave;

	/** Two-byte scratch for header fields. */
	protected byte[] headerBytes;
	protected ByteBuffer headerBuffer;

	/** Four-byte scratch for header values and signatures. */
	protected byte[] wordBytes;
	protected ByteBuffer wordBuffer;

	protected FileLayer() {
		this.headerBytes = new byte[2];
		this.headerBuffer = ByteBuffer.wrap(this.headerBytes);
		this.wordBytes = new byte[4];
		this.wordBuffer = ByteBuffer.wrap(this.wordBytes);
	}

	protected FileLayer(BackupFile backupFile) {
		this();
		this.backupFile = backupFile;
	}

	/**
	 * Checks a value read from a file against the one expected.
	 * 
	 * @param expected the value that should be there
	 * @param found the value read
	 * @throws FileLayerException if they differ
	 */
	public static void checkMagic(long expected, long found)
			throws FileLayerException {
		if (expected != found) {
			throw new FileLayerException(Long.toHexString(expected) + " "
					+ Long.toHexString(found));
		}
	}

	/** Throws unless the file under the layer is open. */
	protected void ensureOpen() throws FileLayerException {
		if (backupFile == null || !backupFile.isOpen()) {
			throw new FileLayerException(String.valueOf(backupFile == null ? null
					: backupFile.getFile()));
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Marks the layer dirty or clean; a change is written to the header's
	 * dirty field at once.
	 */
	public void setDirty(boolean value) throws FileLayerException {
		if (this.dirty != value) {
			this.dirty = value;
			if (backupFile != null && backupFile.isOpen()) {
				updateDirtyField();
			}
		}
	}

	/** Takes the dirty mark read from the header. */
	protected void setDirtyFlag(int value) {
		this.dirty = value != 0;
	}

	/** The value of the dirty field: 1 when dirty, else 0. */
	protected int headerSize() {
		return dirty ? 1 : 0;
	}

	protected void setSetId(long value) {
		this.setId = value;
	}

	public boolean isOpen() {
		return open;
	}

	/** Throws if the layer is open already. */
	protected void checkNotOpen() throws FileLayerException {
		if (open) {
			throw new FileLayerException(String.valueOf(backupFile == null ? null
					: backupFile.getFile()));
		}
	}

	protected void setOpen(boolean value) {
		this.open = value;
	}

	/** Writes a four-byte signature at the given offset. */
	protected void writeMagic(long signature, long offset)
			throws IOException, UtilException {
		ByteUtil.putUnsignedInt(wordBytes, 0, signature);
		writeAt(wordBuffer, offset);
	}

	/** Reads the four-byte value at the given offset and checks it. */
	protected void checkLong(long expected, long offset)
			throws FileLayerException {
		try {
			checkMagic(expected, readLong(offset));
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		}
	}

	protected void setChecksum(long value) {
		this.checksum = value;
	}

	/** Reads the four-byte value at the given offset. */
	protected long readLong(long offset) throws IOException, UtilException {
		readAt(wordBuffer, offset);
		return ByteUtil.getUnsignedInt(wordBytes, 0);
	}

	/** Writes the whole buffer at the given offset. */
	protected int writeAt(ByteBuffer buffer, long offset)
			throws IOException {
		return backupFile.write(buffer, offset);
	}

	/** Fills the buffer from the given offset. */
	protected int readAt(ByteBuffer buffer, long offset)
			throws IOException {
		buffer.clear();
		backupFile.readFullyAt(buffer, offset);
		return buffer.capacity();
	}

	/** Reads the two-byte field at the given offset. */
	protected int readField(long offset) throws FileLayerException {
		try {
			readAt(headerBuffer, offset);
			return ByteUtil.getUnsignedShort(headerBytes, 0);
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		}
	}

	/** Writes the dirty field value at the given offset. */
	protected void writeField(long offset) throws FileLayerException {
		try {
			ByteUtil.writeShort(headerBytes, 0, headerSize());
			writeAt(headerBuffer, offset);
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		}
	}

	/** Reads the dirty field of the header. */
	protected abstract int readDirtyField() throws FileLayerException;

	/** Writes the dirty field of the header. */
	protected abstract void updateDirtyField() throws FileLayerException;

	/** Saves the data and header of the layer. */
	public abstract void save() throws FileLayerException;

	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(getClass().getName()).append(' ');
		out.append(backupFile == null ? null : backupFile.getFile()).append('\n');
		out.append(dirty).append(' ').append(open).append('\n');
		return out.toString();
	}
}
