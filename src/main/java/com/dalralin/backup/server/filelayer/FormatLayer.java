package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.context.LayerContext;
import com.dalralin.backup.server.filelayer.extent.BlockStore;

import java.io.File;

/**
 * Base of the disk safe files made of fixed-length pages after a header: the
 * data files ({@link com.dalralin.backup.server.filelayer.page.PageStore}) and
 * the index ({@link com.dalralin.backup.server.filelayer.extent.IndexFile}).
 * The header keeps the page count; pages are named by {@link Block2}s.
 */
public abstract class FormatLayer extends FileLayer implements BlockStore {

	/** The partition's layer the file belongs to. */
	protected LayerContext context;

	/** The version kept in the header. */
	protected long version;

	/** The length in bytes of a page. */
	protected int pageLength;

	/** The number of pages in the file. */
	protected int pageCount;

	/** The flags kept in the header. */
	protected long flags;

	protected FormatLayer(LayerContext context) {
		this.context = context;
	}

	/** The partition's layer the file belongs to. */
	public LayerContext getOwner() {
		return context;
	}

	protected void setVersion(long version) {
		this.version = version;
	}

	protected void setFlags(long flags) {
		this.flags = flags;
	}

	public synchronized int getPageCount() {
		return pageCount;
	}

	public synchronized int getPageLength() {
		return pageLength;
	}

	/** Throws unless the page is in the file. */
	public synchronized void checkPageNumber(long number) throws FileLayerException {
		if (number < 0 || number >= getPageCount()) {
			throw new FileLayerException(String.valueOf(number));
		}
	}

	/**
	 * Opens the file under the layer for reading and writing.
	 * 
	 * @param file the file
	 * @param exists true when the file must exist already
	 * @throws FileLayerException if it does not, or can not be opened
	 */
	protected void openFile(File file, boolean exists) throws FileLayerException {
		if (exists && !file.isFile()) {
			throw new FileLayerException(file.getPath());
		}
		this.backupFile = new BackupFile(file, "rw", false);
	}

	/** The name of a page of this file. */
	public abstract Block2 getBlock(PartitionKey key, long number);

	/** Saves the header and closes the file. */
	public abstract void close() throws FileLayerException;
}
