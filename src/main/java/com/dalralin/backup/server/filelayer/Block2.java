package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;

/**
 * Names a page of a disk safe file: the partition's layer, the kind of file,
 * the data file's number and the page's number in it. Two names of the same
 * page are equal.
 */
public class Block2 {

	private final PartitionKey layer;
	private final long id;
	private final PageType type;
	private final int fileNumber;

	public Block2(PartitionKey layer, long id, PageType type) {
		this(layer, id, type, 0);
	}

	public Block2(PartitionKey layer, long id, PageType type, int fileNumber) {
		this.layer = layer;
		this.id = id;
		this.type = type;
		this.fileNumber = fileNumber;
	}

	/** The page's number in its file. */
	public long getId() {
		return id;
	}

	/** The number of the data file holding the page. */
	public int getFileNumber() {
		return fileNumber;
	}

	/** The order of the page in its file. */
	public long getSequence() {
		return id;
	}

	public PartitionKey getLayer() {
		return layer;
	}

	public PageType getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Block2)) {
			return false;
		}
		Block2 other = (Block2) obj;
		return id == other.id && type == other.type && fileNumber == other.fileNumber
				&& (layer == null ? other.layer == null : layer.equals(other.layer));
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32)) * 31 + fileNumber * 7 + type.hashCode() + (layer == null ? 0 : layer.hashCode());
	}

	@Override
	public String toString() {
		return layer + " " + type + " " + fileNumber + ":" + id;
	}
}
