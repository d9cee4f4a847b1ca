package com.dalralin.backup.server.fs.btree;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Iterates the objects of a ReiserFS tree: the keys ({@link FileKey}) of the
 * stat data items of its leaves, left to right.
 */
public class NodeIterator implements Iterator {
	protected TreeFileSystem fileSystem;
	protected IndexNode leaf;
	protected boolean done;
	protected LinkedList pending = new LinkedList();

	public NodeIterator(TreeFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	@Override
	public boolean hasNext() {
		try {
			while (this.pending.isEmpty() && !this.done) {
				this.leaf = this.leaf == null ? this.fileSystem.findLeaf(new Key())
						: this.fileSystem.nextSibling(this.leaf);
				if (this.leaf == null) {
					this.done = true;
					break;
				}
				ItemHeader[] items = this.leaf.getChildren();
				for (int i = 0; i < items.length; i++) {
					Key key = items[i].getKey();
					if (key.getType() == 0) {
						FileKey pointer = new FileKey();
						pointer.setHigh(key.getHigh());
						pointer.setLow(key.getLow());
						this.pending.add(pointer);
					}
				}
			}
			return !this.pending.isEmpty();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return this.pending.removeFirst();
	}
}
