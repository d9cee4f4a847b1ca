package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.BackupStats;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The part file is an abstraction layer over a standard underlying File. This
 * class handles the opening and management of this part file. This class
 * represents the top level file, which can be aggregated into a part manager.
 */
public class PartFileLayer extends FileLayer {

	private static Logger log = Logger.getLogger(PartFileLayer.class.getName());

	/** Maximum chunk size stored in the header */
	private static final long maxChunkSize = 64L * 1024L;

	/** File magic number for the mounting the file system */
	private static final long firstSignature = 4041339636L;
	/** File magic number for the mounting the file system */
	private static final long secondSignature = 4042582244L;
	/** File magic number for the mounting the file system */
	private static final long footerSignature = 4042454004L;
	/** File magic number for the mounting the file system */
	private static final long recordSignature = 4042519540L;

	/** Header length value written at the top of the part file */
	private static final int headerLength = 22;
	/** Byte size of an integer, used to predict spacing */
	private static final int intSize = 4; // Integer.SIZE / 8
	/** Byte size of a pointer, used to predict spacing */
	private static final int pointerSize = 8; // Long.SIZE / 8

	/** Position of the first junk signature inside the part file */
	protected static final long firstSignatureOffset = 0L;
	/** Position of the second junk signature inside the part file */
	protected static final long secondSignatureOffset = intSize;
	/** Position of the length of the header */
	protected static final long headerOffset = 2 * intSize;
	/** Position of the maximum chunk size */
	protected static final long countOffset = headerOffset + 2;
	/** Position of the dirty flag */
	private static final long dirtyFlagOffset = countOffset + intSize;
	/** Position of the node id */
	protected static final long capacityOffset = dirtyFlagOffset + 2;
	/** Position of the data offset */
	protected static final long usedOffset = capacityOffset + intSize;
	/** Position of the buffer size */
	protected static final long lengthOffset = usedOffset + intSize;
	/** Position of the maximum size */
	protected static final long flagsOffset = lengthOffset + intSize;
	/** Position of the footer signature */
	protected static final long footerOffset = flagsOffset + intSize;
	/** Position of the first record */
	protected static final long recordsOffset = footerOffset + intSize;

	/** Length of a record */
	private long recordSize;

	/** Cached copy of the buffer's bytes */
	protected byte[] smallBytes;
	/** Reused buffer to read and write the record pointer */
	protected ByteBuffer smallBuffer;

	/** Cached copy of the buffer's bytes */
	protected byte[] dataBytes;
	/** Reused buffer for the record data */
	protected ByteBuffer dataBuffer;

	/** Data offset stored in the header */
	private long dataOffset;

	/** Size of the data part of a record */
	private long bufferSize;

	/** Maximum size stored in the header */
	private long maxSize;

	/**
	 * Creates the part file layer. This borrows constructs from the FileLayer
	 * 
	 */
	public PartFileLayer(BackupFile file) throws FileLayerException {
		super(file);
		// Init fields
		initFields();
	}

	/**
	 * Initializes a new file for the part file
	 * 
	 * 
	 * @param nodeIdIn
	 * @param dataOffsetIn
	 * @param bufferSizeIn
	 * @param maxSizeIn
	 * @param quotaTracker
	 * 
	 * @throws FileLayerException
	 */
	public void create(long nodeIdIn, long dataOffsetIn, long bufferSizeIn,
			long maxSizeIn, QuotaTracker quotaTracker) throws UtilException,
			FileLayerException {

		int count = SectorBuffer.counter;

		// Ensure that the Part file has been opened properly
		ensureOpen();

		// Check to be sure that the file is empty
		long firstSize;
		try {
			firstSize = backupFile.length();
			if (firstSize != 0L || backupFile.position() != 0L) {
				throw new FileLayerException(MESSAGES[8] + backupFile.length()
						+ MESSAGES[7] + backupFile.position() + MESSAGES[6]);
			}
		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[9], e);
		}

		setDirty(true);

		// Set new information
		this.setId = nodeIdIn;
		this.dataOffset = dataOffsetIn;
		this.bufferSize = bufferSizeIn;
		this.maxSize = maxSizeIn;

		// Reset the length of a record
		this.recordSize = intSize + pointerSize + this.bufferSize;

		// Allocate the new buffers
		this.dataBytes = new byte[(int) bufferSize];
		Arrays.fill(dataBytes, (byte) 0x00);
		// Allocate the new buffer
		this.dataBuffer = ByteBuffer.wrap(dataBytes);

		// Write the header
		writeHeader();

		// Set the state
		setOpen(true);

		long secondSize;
		try {
			secondSize = backupFile.length();
		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[5], e);
		}
		quotaTracker.writeUsed(secondSize - firstSize);

		if (BackupStats.ScreenState.enabled != 0) {
			count++;
			SectorBuffer.counter = count;
		}
	}

	/** Reads the header of an existing part file */
	public void reload() throws FileLayerException {

		// Ensure the file is ready
		ensureOpen();

		// Read header
		readHeader();

		// Set ready
		setOpen(true);

	}

	public void saveAndReset() throws FileLayerException {
		// Save
		save();
		// Reset fields
		initFields();
	}

	/** Saves the data and metadata for the file */
	@Override
	public synchronized void save() throws FileLayerException {
		// If the state is dirty
		if (isDirty()) {
			// Save the data buffer
			if (dirty) {
				try {
					backupFile.flush();
				} catch (IOException e) {
					throw new FileLayerException(MESSAGES[4], e);
				}
			}

			// This fs is clean once more
			setDirty(false);
		}

	}

	/** Prints a more readable version of the class state */
	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();

		// Print super
		out.append(super.toString());

		// Print data
		out.append(MESSAGES[12]).append(this.setId).append("\n");
		out.append(MESSAGES[15]).append(this.dataOffset).append("\n");
		out.append(MESSAGES[14]).append(this.bufferSize).append("\n");
		out.append(MESSAGES[13]).append(this.maxSize).append("\n");

		return out.toString();
	}

	public long getDataOffset() {
		return this.dataOffset;
	}

	public long getBufferSize() {
		return this.bufferSize;
	}

	public long getMaxSize() {
		return this.maxSize;
	}

	/* Writer methods */
	/**
	 * Writes a full record to a given location
	 * 
	 * @param recordId
	 * @param buf
	 * @param quotaTracker
	 */
	public void writeRecord(long recordId, SectorBuffer buf,
			QuotaTracker quotaTracker) throws FileLayerException {
		// Attempt to write the data
		try {
			// Seek to the location of the record
			long recordOffset = recordOffset(recordId);

			// Write the record signature
			writeMagic(recordSignature, recordOffset);

			// Write the record pointer
			ByteUtil.putLong(smallBytes, 0, buf.getPointer());
			writeAt(smallBuffer, recordOffset + intSize);

			// Write the bytes
			dataBuffer = ByteBuffer.wrap(buf.getBytes());
			writeAt(dataBuffer, recordOffset + intSize + pointerSize);

			// Write disk usage
			quotaTracker.writeUsed(recordSize);
		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[3], e);
		} catch (UtilException e) {
			throw new FileLayerException(MESSAGES[2], e);
		}
	}

	/* Reader methods */

	/**
	 * Reads a full record from a given location
	 * 
	 * @param recordId
	 * @param buf
	 * 
	 * @throws FileLayerException
	 */
	public void readRecord(long recordId, SectorBuffer buf)
			throws FileLayerException {
		// Attempt to read the data
		try {
			// Seek to the location of the record
			long recordOffset = recordOffset(recordId);

			long keepGoing = readLong(recordOffset);
			// Check signature
			checkMagic(recordSignature, keepGoing);

			// Read the record pointer; a file that ends inside the record is cut
			if (readAt(smallBuffer, recordOffset + 4L) < smallBuffer.capacity()) {
				throw new EOFException();
			}
			buf.setPointer(ByteUtil.getLong(smallBytes, 0));

			// Read the bytes
			if (readAt(buf.getBuffer(), recordOffset + 4L + 8L) < buf.getBuffer().capacity()) {
				throw new EOFException();
			}

		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[11], e);
		} catch (UtilException e) {
			throw new FileLayerException(MESSAGES[10], e);
		}
	}

	/** Utility methods */

	/** Initalizes all important fields */
	private void initFields() {
		this.recordSize = 0L;
		this.setId = -1L;
		this.dataOffset = -1L;
		this.bufferSize = -1L;
		this.maxSize = -1L;
		this.smallBytes = new byte[8];
		Arrays.fill(smallBytes, (byte) 0x00);
		this.smallBuffer = ByteBuffer.wrap(this.smallBytes);

		// Set ready to false
		setOpen(false);
	}

	private void writeHeader() throws FileLayerException {

		// Write the header for the file
		try {

			/* Offset 0x00 */
			// First subfield signature
			// [File Offset]
			writeMagic(firstSignature, firstSignatureOffset);
			/* 0x04 */
			// Second subfield signature
			// [File Offset]
			writeMagic(secondSignature, secondSignatureOffset);
			/* 0x08 */
			// Header size scalar
			// [File Offset]
			ByteUtil.writeShort(headerBytes, 0, headerLength);
			writeAt(headerBuffer, headerOffset);
			/* 0x0A */
			// Maximum chunk count subfield
			// [File Offset]
			ByteUtil.putUnsignedInt(wordBytes, 0, maxChunkSize);
			writeAt(wordBuffer, countOffset);
			/* 0x0E */
			// Dirty flag subfield
			// [File Offset]
			ByteUtil.writeShort(headerBytes, 0, headerSize());
			writeAt(headerBuffer, dirtyFlagOffset);
			/* 0x10 */
			// Node ID subfield
			// [File Offset]
			ByteUtil.putUnsignedInt(wordBytes, 0, setId);
			writeAt(wordBuffer, capacityOffset);
			/* 0x14 */
			// Data Offset subfield
			// [File Offset]
			ByteUtil.putUnsignedInt(wordBytes, 0, dataOffset);
			writeAt(wordBuffer, usedOffset);
			/* 0x18 */
			// File Buffer Size subfield
			// [File Offset]
			ByteUtil.putUnsignedInt(wordBytes, 0, bufferSize);
			writeAt(wordBuffer, lengthOffset);
			/* 0x1C */
			// Max File size subfield
			// [File Offset]
			ByteUtil.putUnsignedInt(wordBytes, 0, maxSize);
			writeAt(wordBuffer, flagsOffset);
			/* 0x20 */
			// Header footer subfield
			// [File Offset]
			writeMagic(footerSignature, footerOffset);

			// Done writing
		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[3], e);
		} catch (UtilException e) {
			throw new FileLayerException(MESSAGES[2], e);
		}
	}

	/** Reads the header around the file */
	private void readHeader() throws FileLayerException {
		// Read the header for the file
		try {
			/* [File Offset] */
			// First subfield signature
			checkMagic(firstSignature, readLong(firstSignatureOffset));
			/* [File Offset] */
			// Second subfield signature
			checkMagic(secondSignature, readLong(secondSignatureOffset));
			/* [File Offset] */
			// Header size scalar
			readAt(headerBuffer, headerOffset);
			int headerSize = ByteUtil.getUnsignedShort(headerBytes, 0);
			/* [File Offset] */
			// Maximum chunk count subfield
			readAt(wordBuffer, countOffset);
			// Check to be sure that the max chunk size is correct
			checkMagic(maxChunkSize, ByteUtil.getUnsignedInt(wordBytes, 0));
			// Check the header length
			checkMagic(headerLength, headerSize);
			/* [File Offset] */
			// Dirty flag subfield
			readAt(headerBuffer, dirtyFlagOffset);
			// Update dirty flag
			this.setDirtyFlag(ByteUtil.getUnsignedShort(headerBytes, 0));
			/* [File Offset] */
			// Node ID subfield
			readAt(wordBuffer, capacityOffset);
			// Set the nodeID
			this.setSetId(ByteUtil.getUnsignedInt(wordBytes, 0));
			/* [File Offset] */
			// Data Offset subfield
			readAt(wordBuffer, usedOffset);
			// Update the data offset
			this.dataOffset = ByteUtil.getUnsignedInt(wordBytes, 0);
			/* [File Offset] */
			// File Buffer Size subfield
			readAt(wordBuffer, lengthOffset);
			// Update the buffer size
			this.bufferSize = ByteUtil.getUnsignedInt(wordBytes, 0);

			// Update the length of a record
			this.recordSize = intSize + pointerSize + this.bufferSize;
			/* [File Offset] */
			// Max File size subfield
			readAt(wordBuffer, flagsOffset);
			// Set the max size
			this.maxSize = ByteUtil.getUnsignedInt(wordBytes, 0);

			/* [File Offset] */
			// Header footer subfield
			checkMagic(footerSignature, readLong(footerOffset));
			// Done reading
		} catch (IOException e) {
			throw new FileLayerException(MESSAGES[0]);
		} catch (UtilException e) {
			throw new FileLayerException(MESSAGES[1]);
		}
	}

	/** Reads the dirty flag field from the header */
	@Override
	protected int readDirtyField() throws FileLayerException {
		return readField(dirtyFlagOffset);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateDirtyField() throws FileLayerException {
		// Write the dirty flag field of the header
		writeField(dirtyFlagOffset);
	}

	/**
	 * Returns the disk offset for a given record
	 * 
	 * @param recordId
	 * 
	 * @return
	 */
	private long recordOffset(long recordId) {
		return recordsOffset + recordId * recordSize;
	}

	public static final String label;

	private static final String[] MESSAGES;

	// Messages are stored XOR-encoded
	static {
		label = decode("");
		MESSAGES = new String[] { decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode("") };
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 10;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 97;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
