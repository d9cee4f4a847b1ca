package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Source;

import java.io.IOException;

/**
 * An entry of an $ATTRIBUTE_LIST: an attribute's type and id and the record
 * that holds it.
 */
public class NodeEntry {
	protected ByteCodec record;
	protected long type;
	protected int length;
	protected long recordNumber;
	protected int attributeId;

	public void setRecord(ByteCodec codec) {
		this.record = codec;
	}

	public void load(Source data) throws FsException, IOException {
		byte[] head = new byte[26];
		data.readFully(head);
		this.type = ByteCodec.readUInt32(head, 0);
		this.length = ByteCodec.readUInt16(head, 4);
		this.recordNumber = ByteCodec.readInt64(head, 16) & 0xFFFFFFFFFFFFL;
		this.attributeId = ByteCodec.readUInt16(head, 24);
		if (this.length < 26) {
			throw new FsException("");
		}
		data.readFully(new byte[this.length - 26]);
	}

	public long getType() {
		return this.type;
	}

	/**
	 * @return The length of the entry in bytes.
	 */
	public int getLength() {
		return this.length;
	}

	public long getRecordNumber() {
		return this.recordNumber;
	}

	public int getAttributeId() {
		return this.attributeId;
	}
}
