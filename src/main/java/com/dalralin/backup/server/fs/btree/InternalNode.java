package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

/**
 * An internal node of the ReiserFS tree: n delimiting keys, then n + 1
 * child pointers.
 */
public class InternalNode extends Node {
	protected Key[] keys;
	protected ChildRef[] entries;

	public InternalNode(FileHeader tree, int blockNumber) {
		super(tree, blockNumber);
	}

	@Override
	public void load(byte[] image, int start) throws FsException {
		super.load(image, start);
		ByteCodec codec = this.header.getMetadata();
		int n = getEntryCount();
		int at = start + getHeaderSize();
		if (at + n * Key.SIZE + (n + 1) * 8 > image.length) {
			throw new FsException("");
		}
		this.keys = new Key[n];
		for (int i = 0; i < n; i++) {
			this.keys[i] = new Key();
			this.keys[i].load(codec, image, at + i * Key.SIZE);
		}
		at += n * Key.SIZE;
		this.entries = new ChildRef[n + 1];
		for (int i = 0; i <= n; i++) {
			this.entries[i] = new ChildRef(codec.readUnsignedInt(image, at + i * 8),
					codec.readUnsignedShort(image, at + i * 8 + 4));
		}
	}

	public Key[] getKeys() {
		return this.keys;
	}

	public ChildRef[] getEntries() {
		return this.entries;
	}

	/**
	 * @return The child whose key range holds the key.
	 */
	public ChildRef lookupChild(Key key) {
		for (int i = 0; i < this.keys.length; i++) {
			if (this.keys[i].compare(key) < 0) {
				return this.entries[i];
			}
		}
		return this.entries[this.keys.length];
	}
}
