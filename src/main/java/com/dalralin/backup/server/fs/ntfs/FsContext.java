package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.BlockSource;
import com.dalralin.backup.server.fs.block.Node2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A record of the NTFS master file table ("FILE") and its attributes.
 */
public class FsContext extends AbstractRecord {
	protected BlockSource device;
	protected long recordNumber;
	protected List matches = new ArrayList();

	public FsContext(FormatSpec format, BlockSource device, long recordNumber) {
		super(format);
		this.device = device;
		this.recordNumber = recordNumber;
	}

	/**
	 * @param clusters A size from the boot sector: clusters where positive,
	 *        else the power of two of the size in bytes, negated.
	 * @return The size in bytes.
	 */
	public static int sizeOf(FormatSpec format, int clusters) {
		return clusters > 0 ? clusters * format.getBlockBytes() : 1 << -clusters;
	}

	/**
	 * @return The size of a file record.
	 */
	public int getBlockSize() {
		return sizeOf(this.format, this.format.getClusterCount());
	}

	@Override
	public int getLength() {
		return getBlockSize();
	}

	public BlockSource getDevice() {
		return this.device;
	}

	public long getRecordNumber() {
		return this.recordNumber;
	}

	/**
	 * Reads the record at the position of a stream over the file table.
	 */
	public void load(Node2 source) throws FsException, IOException {
		byte[] data = new byte[getBlockSize()];
		source.readFully(data);
		parse(data, 0);
	}

	@Override
	public void parse(byte[] data, int offset) throws FsException {
		FileNode node = new FileNode();
		node.parse(data, offset);
		setLayout(node);
		fixUpSectors(data, offset, getBlockSize());
		int at = node.getAttributeOffset();
		List matches = new ArrayList();
		while (at + 8 <= this.buffer.length) {
			if (ByteCodec.readUInt32(this.buffer, at) == 0xFFFFFFFFL) {
				break;
			}
			long length = ByteCodec.readUInt32(this.buffer, at + 4);
			RecordMatch match = this.buffer[at + 8] != 0 ? new FileMatch(this, this.buffer, at)
					: new RecordMatch(this, this.buffer, at);
			matches.add(match);
			at += (int) length;
		}
		setMatches(matches);
	}

	/**
	 * Sets the attributes of the file, those of its other records included.
	 */
	public void setMatches(Collection matches) {
		this.matches = new ArrayList(matches);
		RecordMatch data = findAttribute(128, "");
		((FileNode) this.layout).setDataSize(data == null ? 0 : data.getHeader().getLength());
	}

	public List getMatches() {
		return this.matches;
	}

	/**
	 * @return The first attribute of a type and name ("" for unnamed), or null.
	 */
	public RecordMatch findAttribute(int type, String name) {
		for (Iterator i = this.matches.iterator(); i.hasNext();) {
			RecordMatch match = (RecordMatch) i.next();
			if (match.getType() == type && match.getName().equals(name)) {
				return match;
			}
		}
		return null;
	}

	/**
	 * @return The attribute of a type and id, or null.
	 */
	public RecordMatch findAttributeById(int type, int id) {
		for (Iterator i = this.matches.iterator(); i.hasNext();) {
			RecordMatch match = (RecordMatch) i.next();
			if (match.getType() == type && match.getId() == id) {
				return match;
			}
		}
		return null;
	}
}
