package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Source;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Reads an index block ("INDX") of a directory's $INDEX_ALLOCATION: its
 * entries ({@link RecordHeader}s), noting their names.
 */
public class RecordCollector extends AbstractRecord {
	/** The magic number "INDX". */
	public static final long MAGIC = 0x58444E49L;

	protected Set names;
	protected List records;

	public RecordCollector(FormatSpec format) {
		super(format);
	}

	/**
	 * @param names Where to add the names of the entries read.
	 */
	public void setNames(Set names) {
		this.names = names;
	}

	@Override
	public int getLength() {
		return FsContext.sizeOf(this.format, this.format.getVolumeSerial());
	}

	/**
	 * Reads the index block at the position of a stream.
	 */
	public void load(Source source) throws FsException, IOException {
		byte[] data = new byte[getLength()];
		source.readFully(data);
		parse(data, 0);
	}

	@Override
	public void parse(byte[] data, int offset) throws FsException {
		LayoutSpec spec = new LayoutSpec();
		spec.parse(data, offset);
		if (spec.getMagic() != MAGIC) {
			throw new FsException("");
		}
		setLayout(spec);
		fixUpSectors(data, offset, getLength());
		this.records = AttributeReader.readEntries(this.record, this.buffer, 0x18,
				new AttributeReader.IndexHeader(this.buffer, 0x18), this.names);
	}

	public List getRecords() {
		return this.records;
	}
}
