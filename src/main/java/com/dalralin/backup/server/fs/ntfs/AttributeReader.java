package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the $INDEX_ROOT value of a directory: the index block size, the
 * index header and the entries ({@link RecordHeader}s) held in the record.
 */
public class AttributeReader {

	/**
	 * The header of a list of index entries.
	 */
	public static class IndexHeader {
		protected long entriesOffset;
		protected long indexLength;
		protected int flags;

		public IndexHeader(byte[] data, int offset) throws FsException {
			if (offset + 16 > data.length) {
				throw new FsException("");
			}
			this.entriesOffset = ByteCodec.readUInt32(data, offset);
			this.indexLength = ByteCodec.readUInt32(data, offset + 4);
			this.flags = ByteCodec.readUInt8(data, offset + 12);
		}

		/**
		 * @return Flag 1: entries also lie in index blocks ($INDEX_ALLOCATION).
		 */
		public int getFlags() {
			return this.flags;
		}
	}

	protected ByteCodec record;
	protected long indexBlockSize;
	protected IndexHeader header;
	protected List records;

	public void setRecord(ByteCodec codec) {
		this.record = codec;
	}

	public void load(Source source) throws FsException, IOException {
		byte[] data = new byte[(int) source.getLength()];
		source.readFully(data);
		if (data.length < 32) {
			throw new FsException("");
		}
		this.indexBlockSize = ByteCodec.readUInt32(data, 8);
		this.header = new IndexHeader(data, 16);
		this.records = readEntries(this.record, data, 16, this.header, null);
	}

	/**
	 * Reads the entries that follow an index header, up to the last one.
	 *
	 * @param names Where to add the entries' names; may be null.
	 */
	static List readEntries(ByteCodec codec, byte[] data, int offset, IndexHeader header, Set names)
			throws FsException {
		List records = new ArrayList();
		long at = offset + header.entriesOffset;
		long end = Math.min(data.length, offset + header.indexLength);
		while (at + 16 <= end) {
			RecordHeader entry = new RecordHeader();
			entry.setOwner(codec);
			entry.parse(data, (int) at);
			records.add(entry);
			if (names != null && entry.getPayload() != null) {
				names.add(entry.getPayload().getName());
			}
			if ((entry.getFlags() & RecordHeader.FLAG_HAS_PAYLOAD) != 0) {
				break;
			}
			if (entry.getType() < 16) {
				throw new FsException("");
			}
			at += entry.getType();
		}
		return records;
	}

	public List getRecords() {
		return this.records;
	}

	public IndexHeader getHeader() {
		return this.header;
	}

	/**
	 * @return The size of the directory's index blocks.
	 */
	public long getIndexBlockSize() {
		return this.indexBlockSize;
	}
}
