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

	/** One-byte scratch for flags and dirty marks. */
	protected byte[] dirtyBytes;
	protected ByteBuffer dirtyBuffer;

	protected FileLayer() {
		this.headerBytes = new byte[2];
		this.headerBuffer = ByteBuffer.wrap(this.headerBytes);
		this.wordBytes = new byte[4];
		this.wordBuffer = ByteBuffer.wrap(this.wordBytes);
		this.dirtyBytes = new byte[1];
		this.dirtyBuffer = ByteBuffer.wrap(this.dirtyBytes);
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
	protected void setDirtyFlag(int value) throws FileLayerException {
		this.dirty = value != 0;
	}

	/**
	 * True when the layer holds no changes that were not saved: it was closed
	 * cleanly or has not been loaded.
	 */
	public boolean isSealed() {
		return !dirty;
	}

	/** The file under the layer. */
	public BackupFile getDataFile() {
		return backupFile;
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
			throws FileLayerException {
		try {
			ByteUtil.putUnsignedInt(wordBytes, 0, signature);
			writeAt(wordBuffer, offset);
		} catch (IOException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(backupFile.getFile()), e);
		}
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
	protected long readLong(long offset) throws IOException, UtilException, FileLayerException {
		readAt(wordBuffer, offset);
		return ByteUtil.getUnsignedInt(wordBytes, 0);
	}

	/** Writes the whole buffer at the given offset. */
	protected int writeAt(ByteBuffer buffer, long offset)
			throws IOException, FileLayerException {
		return backupFile.write(buffer, offset);
	}

	/**
	 * Fills the buffer from the given offset, or as much of it as the file
	 * holds.
	 * 
	 * @return the bytes read, or -1 when the file ends at the offset
	 */
	protected int readAt(ByteBuffer buffer, long offset)
			throws IOException, FileLayerException {
		buffer.clear();
		int total = 0;
		while (buffer.hasRemaining()) {
			int n = backupFile.read(buffer, offset + total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total == 0 && buffer.capacity() > 0 ? -1 : total;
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
