package com.dalralin.backup.server.filelayer;

/**
 * Base of a page of a {@link FormatLayer} file: a data page of records or an
 * index page of block headers. The page has its own header at
 * {@link #baseOffset} in its file, with a signature, a dirty mark and the
 * page's number.
 */
public abstract class AbstractFileLayer extends FileLayer {

	/** The name of the page. */
	protected Block2 block;

	/** Where the page starts in its file. */
	protected long baseOffset;

	/** True to read a page without checking its header (on repair). */
	protected boolean skipChecks;

	/** The order of the page in its file. */
	protected long sequence;

	/**
	 * Opens the page of the given file; a page open already is saved first
	 * unless it is the same.
	 */
	public abstract void open(FileLayer layer, Block2 block) throws FileLayerException, DirtyException;

	/** The name of the page. */
	public Block2 getBlockId() {
		return block;
	}

	/** Reads the page even when its header is dirty or does not check. */
	public void setIgnoreDirty(boolean ignore) {
		this.skipChecks = ignore;
	}

	/** True when the header read carries the page's signature. */
	public abstract boolean hasValidMagic();

	/** True when the header read carries the page's number. */
	public abstract boolean versionMatches();

	/** Saves the page; the file stays open. */
	public void close() throws FileLayerException {
		try {
			if (isOpen()) {
				save();
			}
		} finally {
			setOpen(false);
		}
	}
}
