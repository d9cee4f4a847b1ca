package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.CursorReader;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.util.UtilException;

/**
 * A directory in a file list. After its record comes its entry count, in
 * {@link #inodeCountBytes} bytes, and a table of that many four-byte slots,
 * each filled with the offset of an entry's record once that is written; a
 * slot not filled holds {@link ListFile#CORRUPTED_FILE_OFFSET}.
 */
public class ListDirectory extends ListFile {

	private long inodeCount;
	/** File position of the slot table. */
	private long tableOffset;
	private int lastInodeRead;
	private int lastInodeWritten;

	public ListDirectory() {
		super();
	}

	/** Takes a directory's fields, with the number of its entries. */
	public void copyFromInode(String name, Inode inode,
			InodePointer inodePtr, int count) {
		copyFromInode(16384, name, inode, inodePtr);
		inodeCount = count;
		if (count > 0xFFFFFFFFL) {
			inodeCountBytes = LONG_INODE_COUNT_BYTES;
		} else if (count > 0xFFFF) {
			inodeCountBytes = MEDIUM_INODE_COUNT_BYTES;
		} else {
			inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
		}
		lastInodeRead = 0;
		lastInodeWritten = 0;
	}

	/** Reads a directory's record and entry count at the offset. */
	protected static ListDirectory read(CursorReader in, long offset,
			FileList list) throws FileLayerException {
		ListDirectory dir = new ListDirectory();
		dir.readListFile(in, offset, 16384);
		try {
			if (dir.inodeCountBytes == LONG_INODE_COUNT_BYTES) {
				dir.inodeCount = in.readLong();
			} else if (dir.inodeCountBytes == MEDIUM_INODE_COUNT_BYTES) {
				dir.inodeCount = in.readUInt();
			} else {
				dir.inodeCount = (in.readUnsignedByte() << 8)
						| in.readUnsignedByte();
			}
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(offset), e);
		}
		dir.tableOffset = in.getPosition();
		return dir;
	}

	/** Writes the record, the entry count and an empty slot table. */
	@Override
	protected long write(BufferedFileWriter out) throws FileLayerException {
		long offset = super.write(out);
		try {
			if (inodeCountBytes == LONG_INODE_COUNT_BYTES) {
				out.writeLong(inodeCount);
			} else if (inodeCountBytes == MEDIUM_INODE_COUNT_BYTES) {
				out.writeUInt(inodeCount);
			} else {
				out.writeUnsignedByte((int) (inodeCount >> 8));
				out.writeUnsignedByte((int) inodeCount);
			}
			tableOffset = out.getPosition();
			for (long i = 0; i < inodeCount; i++) {
				out.writeUInt(CORRUPTED_FILE_OFFSET);
			}
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(offset), e);
		}
		lastInodeWritten = 0;
		return offset;
	}

	/** Fills the next slot with an entry's offset. */
	protected void writeNextInodeOffset(BufferedFileWriter out, long offset)
			throws FileLayerException {
		if (lastInodeWritten >= inodeCount) {
			throw new FileLayerException(lastInodeWritten + " " + inodeCount);
		}
		try {
			out.seek(tableOffset + 4L * lastInodeWritten);
			out.writeUInt(offset);
			out.flush();
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(offset), e);
		}
		lastInodeWritten++;
	}

	/** The next entry's offset, or -1 after the last. */
	protected long readNextInodeOffset(CursorReader in)
			throws FileLayerException {
		if (lastInodeRead >= inodeCount) {
			return -1;
		}
		in.seek(tableOffset + 4L * lastInodeRead);
		lastInodeRead++;
		try {
			return in.readUInt();
		} catch (UtilException e) {
			throw new FileLayerException(String.valueOf(tableOffset), e);
		}
	}

	/** Starts reading the entries from the first again. */
	public void resetLastInodeRead() {
		lastInodeRead = 0;
	}
}
