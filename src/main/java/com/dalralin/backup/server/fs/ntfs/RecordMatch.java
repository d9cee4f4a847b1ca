package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Node2;

import java.nio.charset.StandardCharsets;

/**
 * An attribute of an NTFS file record. This class reads resident attributes,
 * whose value is held in the record; {@link FileMatch} reads non-resident
 * ones. An unnamed $DATA attribute is the content of a file.
 */
public class RecordMatch implements DataNode {

	/**
	 * The lengths of an attribute.
	 */
	public static class Header {
		protected long length;
		protected int nameLength;

		/**
		 * @return The length of the attribute's value.
		 */
		public long getLength() {
			return this.length;
		}

		/**
		 * @return The length of the attribute's name in characters.
		 */
		public int getNameLength() {
			return this.nameLength;
		}
	}

	protected FsContext context;
	protected long type;
	protected String name;
	protected int id;
	protected int flags;
	protected Header header = new Header();
	protected byte[] value;

	/**
	 * Reads the attribute record at an offset of a file record.
	 */
	public RecordMatch(FsContext context, byte[] data, int offset) throws FsException {
		this.context = context;
		this.type = ByteCodec.readUInt32(data, offset);
		long length = ByteCodec.readUInt32(data, offset + 4);
		this.header.nameLength = ByteCodec.readUInt8(data, offset + 9);
		int nameOffset = ByteCodec.readUInt16(data, offset + 10);
		this.flags = ByteCodec.readUInt16(data, offset + 12);
		this.id = ByteCodec.readUInt16(data, offset + 14);
		if (length < 24 || offset + length > data.length || nameOffset + this.header.nameLength * 2 > length) {
			throw new FsException("");
		}
		this.name = new String(data, offset + nameOffset, this.header.nameLength * 2, StandardCharsets.UTF_16LE);
		if (data[offset + 8] == 0) {
			int valueLength = (int) ByteCodec.readUInt32(data, offset + 16);
			int valueOffset = ByteCodec.readUInt16(data, offset + 20);
			if (valueOffset + (long) valueLength > length) {
				throw new FsException("");
			}
			this.value = new byte[valueLength];
			System.arraycopy(data, offset + valueOffset, this.value, 0, valueLength);
			this.header.length = valueLength;
		}
	}

	/**
	 * @return The attribute type (0x10 $STANDARD_INFORMATION, 0x20
	 *         $ATTRIBUTE_LIST, 0x30 $FILE_NAME, 0x80 $DATA, 0x90 $INDEX_ROOT,
	 *         0xA0 $INDEX_ALLOCATION, 0xB0 $BITMAP, ...).
	 */
	public long getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public int getId() {
		return this.id;
	}

	public Header getHeader() {
		return this.header;
	}

	/**
	 * @return The value of a resident attribute.
	 */
	public byte[] getStat() {
		return this.value;
	}

	/**
	 * @return A stream over the attribute's value.
	 */
	public Node2 openLeft() {
		return new Node2(this.value);
	}

	/**
	 * @return A stream over all the space allocated to the attribute.
	 */
	public Node2 openRight() {
		return new Node2(this.value);
	}

	@Override
	public Node2 getNode2() {
		return openLeft();
	}

	@Override
	public Node2 getSecondaryNode() {
		return null;
	}
}
