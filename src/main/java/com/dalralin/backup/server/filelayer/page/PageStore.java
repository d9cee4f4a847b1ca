package com.dalralin.backup.server.filelayer.page;

import com.dalralin.backup.server.filelayer.Block2;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FormatLayer;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.context.LayerContext;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class PageStore extends FormatLayer {

	// Used for logging.

	private static Logger log = Logger.getLogger(PageStore.class.getName());

	public static final String				typeName;

	/**
	 * Signature value written to the header.
	 */
	private static final long				MAGIC_NUMBER				= 3874284788L;

	private static final long				DATA_OFFSET_V2              = 256L*1024L + 256L;
	private static final long				DATA_OFFSET_V2_ALT          = 256L * 1024L + 256L;

	private static final long				MAGIC_NUMBER_LEGACY			= 3874284776L;
	private static final long				MAGIC_NUMBER_EXTENDED 		= 4041733346L;

	private static final int 				HEADER_LENGTH             = 50;

	// Offsets of the header fields.

	protected static final long				OFFSET_MAGIC				= 0;
	protected static final long				OFFSET_MAGIC_LEGACY			= 4;
	protected static final long				OFFSET_HEADER_LENGTH = 8;
	protected static final long				OFFSET_DATA_OFFSET           = 10;
	private static final long				OFFSET_DIRTY				= 14;
	private static final long				OFFSET_VERSION			= 16;
	private static final long				OFFSET_DATA_FILE_ID	= 20;
	private static final long				OFFSET_BLOCK_SIZE				= 22;
	private static final long				OFFSET_PAGE_SIZE				= 24;
	private static final long				OFFSET_SECTOR_SIZE				= 26;
	private static final long				OFFSET_HEADER             = 28;
	private static final long				OFFSET_PAGE_LENGTH				= 48;
	private static final long				OFFSET_PAGE_COUNT           = 52;
	private static final long OFFSET_RESERVED                = 56;
	protected static final long				OFFSET_END				= 60;

	protected static final long				FIRST_PAGE_OFFSET           = OFFSET_END+ IndexedFileLayer.estimatedOverhead;
	protected static final long				FIRST_PAGE_OFFSET_V2        = FIRST_PAGE_OFFSET+ 4L;
	protected static final long				FIRST_PAGE_OFFSET_LEGACY    = FIRST_PAGE_OFFSET;

	private                   int				entriesPerPage;
	
	// The map for this file.

	private IndexedFileLayer pageMap;
	
	// Index map.

	private Map					indexMap;
	
	// When set, a dirty header does not stop the file from being opened.

	private boolean				ignoreDirty 			= false;

	private boolean				flushOnSave				= true;

	private boolean				forceFlush				= false;


    private long              dataOffset;


	private int						dataFileId;
	
	private int						pageSize;	

	private int sectorSize;
	private byte[]        header;



	private int           blockSize;

	/**
	 * When set, the scanning loops stop after their first step.
	 */

	public static boolean	singleStep	= false;

	/**
	 * A message table for this class.
	 */

	private static final String[] messages;

	static {

		// The first decoded entry is the type name, the rest fill the message table in order.

		typeName = decode("");

		messages = new String[] {
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("")
		};
	}

	/**
	 * Decode an encoded message constant.
	 * @param s the encoded text.
	 * @return the decoded, interned text.
	 */

	private static String decode(String s) {
		char[] tmp = s.toCharArray();
		for (int i = 0; i < tmp.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 72;
				break;
			case 2:
				key = 125;
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 117;
				break;
			}
			tmp[i] = (char) (tmp[i] ^ key);
		}
		return new String(tmp).intern();
	}

	/**
	 * Creates a page store for the given context.
	 */

	public PageStore(LayerContext v) throws FileLayerException {
		super(v);
		resetState();
	}

	/**
	 * Verifies that the page number we've been given is in range for this file.
	 * @param v the page number.
	 * @throws FileLayerException if the page number is out of range.
	 */

	@Override
	public synchronized void checkPageNumber(long v) throws FileLayerException {
		if (v >= getPageCount()) {
			throw new FileLayerException(
					PageStore.messages[2] + new Long(v).toString() +
					PageStore.messages[5] + this.dataFileId + PageStore.messages[1] +
					context.getPartition().getDevicePath() +
					PageStore.messages[3] + context.getSet().getSetID() +
					PageStore.messages[4]);
		}
	}

	/**
	 * Get the page size.
	 * @return the page size.
	 */

	public synchronized int getPageSize() {
		return this.pageSize;
	}

	/**
	 * Get the disk sector size.
	 * @return the sector size.
	 */

	public synchronized int getSectorSize() {
		return this.sectorSize;
	}

	/**
	 * Get the header bytes.
	 * @return an array of bytes.
	 */

	public synchronized byte[] getHeader() {
		return this.header;
	}

	/**
	 * Get the block size.
	 * @return the block size.
	 */

	public synchronized int getBlockSize() {
		return this.blockSize;
	}
	
	/**
	 * Get the entries per page.
	 * @return an integer.
	 */

	public synchronized int getEntriesPerPage() {
		return this.entriesPerPage;
	}

	/**
	 * Get the page length.
	 * @return the page length.
	 */

	@Override
	public synchronized int getPageLength() {
		return pageLength;
	}

    public synchronized long getDataOffset() {
        return dataOffset;
    }

    /**
	 * Is the indicated page allocated?
	 * @param i the page number.
	 * @return <code>true</code> if the page is allocated, <code>false</code>
	 * otherwise.
	 * @throws FileLayerException
	 * @throws DirtyException
	 * @throws InvalidArgumentException
	 */

	public synchronized boolean isPageAllocated(long i) throws FileLayerException,
	DirtyException, InvalidArgumentException {

		if (this.pageMap == null) {
			this.ensureLoaded();
		}

		return this.pageMap.containsOffset(i);
	}

	/**
	 * Get the data file ID for this page store.
	 * @return the ID of the data file.
	 */

	public synchronized int getDataFileId() {
		return this.dataFileId;
	}

	/**
	 * Get a description of the page map.
	 * @return a String describing the page map.
	 * @throws FileLayerException if the map cannot be read.
	 * @throws DirtyException if the map is dirty.
	 * @throws InvalidArgumentException
	 */

	public synchronized String getPageMapDescription() throws FileLayerException,
	DirtyException, InvalidArgumentException {

		if (this.pageMap == null) {
			this.ensureLoaded();
		}

		return this.pageMap.toString();
	}
	
	/**
	 * Get the length of the page map.
	 * @return the page map length.
	 * @throws FileLayerException if the map cannot be readed.
	 * @throws DirtyException if the map is dirty.
	 * @throws InvalidArgumentException
	 */

	public synchronized long getPageMapLength() throws FileLayerException,
	DirtyException, InvalidArgumentException {

		if (this.pageMap == null) {
			this.ensureLoaded();
		}

		return this.pageMap.totalBytes();
	}

	/**
	 * Get the end offset of the pagestore.
	 * @return the end offset
	 */

	public synchronized long getEndOffset() {
        if(this.getPageCount() == 0) {
            return getPageOffset(0);
        } else {
            return getPageOffset(this.getPageCount() - 1) + this.getPageLength();
        }
	}

	public synchronized long getPageMapCapacity() throws FileLayerException, DirtyException, InvalidArgumentException {

		if (this.pageMap == null) {
			this.ensureLoaded();
		}
		return this.pageMap.estimateSize();
	}

	public synchronized long getTotalBytes() throws FileLayerException, InvalidArgumentException {
		return (long) BlockSizes.getDataBytesPerPage(this.getBlockSize(), this.getPageSize()) * this.getPageCount();
	}

	public synchronized double getFillRatio() throws FileLayerException, DirtyException, InvalidArgumentException {
		final long pmc = this.getPageMapCapacity();
		final long tb = this.getTotalBytes();
		return pmc != 0 && tb != 0 ? (double) pmc / (double) tb : 0;
	}

	/**
	 * Has this pagestore expanded to the maximum number of pagees?
	 * @return <code>true</code> if there is no room to allocate more pagees.
	 */

	public synchronized boolean isAtMaxPages() {
		return this.pageCount == 1000000;
	}

	/**
	 * Get a description of this page store.
	 * @return a String describing the page store.
	 */

	@Override
	public synchronized String toString() {

		StringBuffer s = new StringBuffer();

		s.append(PageStore.messages[25]);
		s.append(this.dataFileId);
		s.append(PageStore.messages[28]);

		s.append(super.toString());

		s.append(PageStore.messages[24]);
		s.append(this.pageLength);
		s.append("\n");

		s.append(PageStore.messages[23]);
		s.append(this.pageCount);
		s.append("\n");

		s.append(PageStore.messages[26]);
		s.append(this.pageSize);
		s.append("\n");

		s.append(PageStore.messages[27]);
		s.append(this.sectorSize);
		s.append("\n");

		s.append(PageStore.messages[29]);
		s.append(ByteUtil.toHex(this.header));
		s.append("\n");

		s.append(PageStore.messages[22]);
		s.append(this.blockSize);
		s.append("\n");

		return s.toString();
	}

	/**
	 * Close the resource associated with this format layer.
	 * @throws FileLayerException if the layer cannot be closed.
	 */

	@Override
	public synchronized void close() throws FileLayerException {

		try {
			this.save();
			if (this.pageMap != null) {
				this.pageMap.saveAndClose();			
			}
		} finally {
		
			if (this.backupFile != null) {
				this.backupFile.close();
			}
	
			if (log.isDebugEnabled()) {
				log.debug(PageStore.messages[32]);
			}
			
			if (this.pageMap != null && this.pageMap.getCache() != null) {
				this.pageMap.getCache().release();
			}
			this.pageMap = null;
			
			resetState();
		}
	}

	/**
	 * Initialize the details for this page store file.
	 * @param version the struct version.
     * @param dataFile the data file providing the ID.
     * @param f the file to attach this PageStore to.
     * @param pageSize the page size.
     * @param sectorSize the disk sector size.
     * @param header the header bytes.
     * @param blockSize provides the block size.
     * @param useAlternateEncoding
     * @param quotaTracker tracker charged with the initial file size, may be null.
     * @throws InvalidArgumentException if the parameters are invalid.
	 * @throws FileLayerException if there are problems writing the file.
	 */
	
	public synchronized void initialize(long version,  OMDataFile dataFile, File f, int pageSize, int sectorSize, byte[] header, int blockSize, boolean useAlternateEncoding, QuotaTracker quotaTracker) throws InvalidArgumentException, FileLayerException {

		this.checkNotOpen();
        this.dataOffset = DATA_OFFSET_V2;
        this.setDataFileId((int) dataFile.getDataFileID());
		this.openFile(f, false);
		this.load(version, pageSize, sectorSize, header, blockSize, useAlternateEncoding);

		if (quotaTracker != null) {
			quotaTracker.writeUsed(getEndOffset());
		}
	}

	/**
	 * Open this (existing) page store file.
	 * @param f the file to connect to the page store.
	 * @throws FileLayerException if the page store cannot be opened.
	 * @throws DirtyException if the page store is in a dirty state.
	 */
	public synchronized void open(File f) throws FileLayerException, DirtyException {

		this.checkNotOpen();
		this.openFile(f, true);
		this.reloadHeader();
	}

    public synchronized void reopen() throws FileLayerException, DirtyException {
        this.checkNotOpen();
        this.reloadHeader();
    }

	/**
	 * Trim unused pages from the end of the file.
	 * @return the number of pages that have been truncated.
	 * @throws FileLayerException in case of problems truncating the file.
	 */

	public synchronized int truncateTrailingPages() throws FileLayerException, DirtyException, InvalidArgumentException {

		boolean singleStep = PageStore.singleStep;

		long result = 0;
		int count = 0;
		this.ensureLoaded();
        result = this.findLastUsedPage();
		if (result == this.getPageCount() - 1) {
			return count;
		}
        for (long i = this.getPageCount() - 1; i >= 0 && i > result;) {
			this.pageMap.removeAt(i);
			count += 1;
			i -= 1;
			if (singleStep) {
				break;
			}
		}

        this.truncateFile(result);
		this.setPageCount((int) result + 1);
		this.writePageCount();

		return count;
	}

    /**
	 * Save this format layer.
	 * @throws FileLayerException if the layer cannot be saved.
	 */

	@Override
	public synchronized void save() throws FileLayerException {

		boolean singleStep = PageStore.singleStep;

		/*
		 * If a save is needed, write the page count and sync
		 * the file before proceeding.
		 */

		if (this.isDirty()) {
			this.writePageCount();
			if (this.syncOnSave) {
				try {
					this.backupFile.sync();
				} catch (IOException e) {
					throw new FileLayerException(PageStore.messages[8], e);
				}
			}

			if (this.flushOnSave) {
				if (this.forceFlush) {
					this.setDirty(false);
					if (!singleStep) {
						return;
					}
				}
				this.setDirty(true);
				if (!singleStep) {
					return;
				}
			}

			this.setDirty(false);

		}
	}

	/**
	 * Get the page map associated with this page store.
	 * @return the page map.
	 * @throws FileLayerException if the page store is not open.
	 */

	public synchronized IndexedFileLayer getPageMap() throws FileLayerException {
		this.ensureOpen();
		return this.pageMap;
	}

	/**
	 * Allocate a new <code>Page</code> from this
	 * <code>PageStore</code>
	 * @param c the page to attach to the new block.
	 * @param pageNumber used to index into the file.
	 * @param quotaTracker tracker charged with the page length, may be null.
	 * @return a new <code>Page</code>.
	 * @throws FileLayerException if a problem is encountered creating the page.
	 */

	protected synchronized RecordFileLayer allocatePage(RecordFileLayer c, int pageNumber, QuotaTracker quotaTracker)
			throws FileLayerException {
		Block2 blk = this.getBlock(context.getKey(), this.getPageCount());
		final int indexEntry = (Integer) this.indexMap.get(new Integer(
				pageNumber));

		c.initialize(blk, this, this.getPageOffset(blk.getId()), pageNumber,
                indexEntry);
		this.pageCount++;
		this.writePageCount();
		if (quotaTracker != null) {
			quotaTracker.writeUsed(this.getPageLength());
		}

		return c;
	}

    protected synchronized long getFirstPageOffset() {
        return this.dataOffset >= DATA_OFFSET_V2 ? PageStore.FIRST_PAGE_OFFSET_V2 : PageStore.FIRST_PAGE_OFFSET_LEGACY;
    }
	/**
	 * Get the offset to a given page from the beginning of the file.
	 * @param pageNumber the page number.
	 * @return the offset to the page, in bytes.
	 */

    public synchronized long getPageOffset(long pageNumber) {
        return this.getFirstPageOffset() + (pageNumber * (long) this.pageLength);
	}

	/**
	 * Re-intitialize this page store.
	 * @param v the control block version.
	 * @param dataFileId provides the datafile
     * @param pageSize the page size.
     * @param sectorSize the disk sector size.
     * @param header the header bytes.
     * @param blockSize provides the block size.
     * @param singleStep passed on to the loader.
	 * @throws InvalidArgumentException if the page store cannot be loaded.
	 * @throws FileLayerException if a problem is encountered writing the page
	 * store.
	 */

	protected synchronized void reinitialize(long v, int dataFileId,
            int pageSize, int sectorSize, byte[] header, int blockSize, boolean singleStep)
			throws InvalidArgumentException, FileLayerException {

		this.checkNotOpen();
		this.setDataFileId(dataFileId);
		this.load(v, pageSize, sectorSize, header, blockSize, singleStep);
	}

	/**
	 * Find the last entry that is in use on this page store.
	 * @return the last entry that is in use.
	 */
	protected synchronized long findLastUsedPage() {
		boolean singleStep = PageStore.singleStep;

		com.dalralin.util.BitArray bitmap = (pageMap.copyOffsets());

		long entryNumber = getPageCount();
		entryNumber--;

        while (entryNumber >= 0 && (bitmap.get((int) entryNumber))) {
			entryNumber--;

			// Stop after one step in single-step mode.
			if (singleStep) {
				break;
			}
		}
		return entryNumber;
	}

	/**
	 * Truncate a pageStore file.
	 * @param lastEntry the number of the last page to keep in the file.
	 * @throws FileLayerException if the file cannot be truncated.
	 */
    protected synchronized void truncateFile(long lastEntry) throws FileLayerException {
        final long endOfData = this.getPageOffset(lastEntry + 1);
		try {
			this.backupFile.setLength(endOfData);
		} catch (IOException e) {
			throw new FileLayerException(PageStore.messages[0], e);
		}
	}

	/**
	 * Get the index map associated with this page store.
	 * @return the index map.
	 */

	protected synchronized Map getIndexMap() {
		return this.indexMap;
	}

	/**
	 * Reset the state of the page store.
	 */

	private void resetState() {
        version = -1;
		pageSize = -1;
		sectorSize = -1;
		header = new byte[20];
        Arrays.fill(header, (byte)0);
		blockSize = -1;
		pageLength = -1;
		pageCount = -1;
        dataOffset = Long.MAX_VALUE;
		this.setOpen(false);
	}

	/**
	 * Load the structure of the page.
	 * @param v the version of the file.
	 * @param pageSize the page size.
     * @param sectorSize the disk sector size.
     * @param header the header bytes.
     * @param blockSize the block size.
     * @param singleStep not used by the loader.
	 * @throws InvalidArgumentException if a parameter is invalid.
	 * @throws FileLayerException if a problem is encountered.
	 */
	private void load(long v, int pageSize, int sectorSize, byte[] header, int blockSize,
			boolean singleStep) throws InvalidArgumentException, FileLayerException {

		try {
			this.backupFile.setLength(0L);
			if (this.backupFile.length() != 0 || this.backupFile.position() != 0) {
				throw new FileLayerException(PageStore.messages[7]);
			}
		} catch (IOException e) {
			throw new FileLayerException(PageStore.messages[6], e);
		}

		this.setDirty(true);
		this.flushOnSave = false;

		this.setVersion(v);

		this.setSectorSize(sectorSize);

		this.setHeader(header);
		this.setBlockSize(blockSize);
        this.setPageSize(pageSize);
		this.pageLength = BlockSizes.getPageLength(this.blockSize, this.pageSize);
		this.indexMap = BlockSizes.createIndexMap(this.blockSize, this.pageSize);

		this.setPageCount(0);
		
		this.writeHeader();

		this.pageMap = new IndexedFileLayer(this);

		this.setOpen(true);
	}

	private void writeHeader() throws FileLayerException {
        ByteBuffer buf = ByteBuffer.wrap(header);
        try {
            writeMagic(MAGIC_NUMBER, OFFSET_MAGIC);
            writeMagic(MAGIC_NUMBER_LEGACY, OFFSET_MAGIC_LEGACY);
            ByteUtil.writeShort(this.headerBytes, 0, HEADER_LENGTH);
            this.writeAt(this.headerBuffer, OFFSET_HEADER_LENGTH);
            ByteUtil.putUnsignedInt(this.wordBytes, 0, this.dataOffset);
            this.writeAt(this.wordBuffer, OFFSET_DATA_OFFSET);
            ByteUtil.writeShort(this.headerBytes, 0, headerSize());
            this.writeAt(this.headerBuffer, OFFSET_DIRTY);
            ByteUtil.putUnsignedInt(this.wordBytes, 0, this.version);
            this.writeAt(this.wordBuffer, OFFSET_VERSION);
            ByteUtil.writeShort(this.headerBytes, 0, this.dataFileId);
            this.writeAt(this.headerBuffer, OFFSET_DATA_FILE_ID);
            ByteUtil.writeShort(this.headerBytes, 0, this.blockSize);
            this.writeAt(this.headerBuffer, OFFSET_BLOCK_SIZE);
            ByteUtil.writeShort(this.headerBytes, 0, this.pageSize);
            this.writeAt(this.headerBuffer, OFFSET_PAGE_SIZE);
            ByteUtil.writeShort(this.headerBytes, 0, this.sectorSize);
            this.writeAt(this.headerBuffer, OFFSET_SECTOR_SIZE);
            this.writeAt(buf, OFFSET_HEADER);
            ByteUtil.putUnsignedInt(this.wordBytes, 0, (long) this.pageLength);
            this.writeAt(this.wordBuffer, OFFSET_PAGE_LENGTH);
            ByteUtil.putUnsignedInt(this.wordBytes, 0, (long) this.pageCount);
            this.writeAt(this.wordBuffer, OFFSET_PAGE_COUNT);
        }

		catch (IOException e) {
			throw new FileLayerException(PageStore.messages[33], e);
		} catch (UtilException e) {
			throw new FileLayerException(PageStore.messages[34], e);
		}

		if (dataOffset >= DATA_OFFSET_V2) {
			writeMagic(MAGIC_NUMBER_EXTENDED, FIRST_PAGE_OFFSET);
		}
	}

    private void readHeader() throws FileLayerException, DirtyException {

        ByteBuffer buf = ByteBuffer.wrap(header);
        int headerLength = 0;
        try {
            checkLong(MAGIC_NUMBER, OFFSET_MAGIC);
            checkLong(MAGIC_NUMBER_LEGACY, OFFSET_MAGIC_LEGACY);
            readAt(this.headerBuffer, OFFSET_HEADER_LENGTH);
            headerLength = ByteUtil.getUnsignedShort(this.headerBytes, 0);
            readAt(this.wordBuffer, OFFSET_DATA_OFFSET);
            this.dataOffset = ByteUtil.getUnsignedInt(this.wordBytes, 0);
            checkMagic(DATA_OFFSET_V2_ALT, this.dataOffset);
            checkMagic(HEADER_LENGTH, headerLength);
            readAt(this.headerBuffer, OFFSET_DIRTY);
            setDirtyFlag(ByteUtil.getUnsignedShort(this.headerBytes, 0));
            this.flushOnSave = isDirty();
            readAt(this.wordBuffer, OFFSET_VERSION);
            this.setVersion(ByteUtil.getUnsignedInt(this.wordBytes, 0));
            readAt(this.headerBuffer, OFFSET_DATA_FILE_ID);
            this.setDataFileId(ByteUtil.getUnsignedShort(this.headerBytes, 0));
            readAt(this.headerBuffer, OFFSET_BLOCK_SIZE);
            this.setBlockSize(ByteUtil.getUnsignedShort(this.headerBytes, 0));
            readAt(this.headerBuffer, OFFSET_PAGE_SIZE);
            try {
                this.setPageSize((ByteUtil.getUnsignedShort(this.headerBytes, 0)));
            }
            catch (InvalidArgumentException e) {
                throw new FileLayerException(PageStore.messages[16], e);
            }
            readAt(this.headerBuffer, OFFSET_SECTOR_SIZE);
            try {
                this.setSectorSize(ByteUtil.getUnsignedShort(this.headerBytes, 0));
            } catch (InvalidArgumentException e) {
                throw new FileLayerException(PageStore.messages[14], e);
            }
            readAt(buf, OFFSET_HEADER);

            readAt(this.wordBuffer, OFFSET_PAGE_LENGTH);
            this.pageLength = (int) ByteUtil.getUnsignedInt(this.wordBytes, 0);

            readAt(this.wordBuffer, OFFSET_PAGE_COUNT);
            this.setPageCount((int) ByteUtil.getUnsignedInt(this.wordBytes, 0));

            if (this.isDirty() && !this.ignoreDirty) {
                if (context.getPartition() != null && context.getSet() != null) {
                    throw new DirtyException(PageStore.messages[19] + this.dataFileId + PageStore.messages[1] + context.getPartition().getDevicePath() + PageStore.messages[13] + context.getSet().getSetID() + PageStore.messages[15], context.getKey());
                } else {
                    throw new DirtyException(PageStore.messages[19] + this.dataFileId + PageStore.messages[15], context.getKey());
                }
            }
        }

        catch (IOException e) {
            throw new FileLayerException(PageStore.messages[17]);
        } catch (UtilException e) {
            throw new FileLayerException(PageStore.messages[18]);
        }

        if (dataOffset >= DATA_OFFSET_V2) {
            checkLong(MAGIC_NUMBER_EXTENDED, FIRST_PAGE_OFFSET);
        }
    }

    public synchronized void ensureLoaded() throws FileLayerException, DirtyException, InvalidArgumentException {
        this.ensurePageMap();
        if (!this.pageMap.isOpen()) {
            this.pageMap.load();
        }
    }

    public synchronized void ensurePageMap() throws FileLayerException, InvalidArgumentException {
        if (this.pageMap == null) {
            this.pageMap = new IndexedFileLayer(this);
        }
    }

	private void reloadHeader() throws FileLayerException, DirtyException {
        this.setPageCount(0);
		this.readHeader();
		try {
			this.indexMap = BlockSizes.createIndexMap(this.blockSize, this.pageSize);
		} catch (InvalidArgumentException e) {
			throw new FileLayerException(PageStore.messages[20] + this.dataFileId + PageStore.messages[21] + this.pageSize, e);
		}
		this.setOpen(true);
	}

    @Override
    protected int readDirtyField() throws FileLayerException {
        return this.readField(OFFSET_DIRTY);
    }

    @Override
    protected void updateDirtyField() throws FileLayerException {
        this.writeField(OFFSET_DIRTY);
    }

	private void writePageCount() throws FileLayerException {
		try {
			ByteUtil.putUnsignedInt(this.wordBytes, 0, (long) this.pageCount);
			this.writeAt(this.wordBuffer, OFFSET_PAGE_COUNT);
		} catch (IOException e) {
			throw new FileLayerException(PageStore.messages[31]);
		} catch (UtilException e) {
			throw new FileLayerException(PageStore.messages[30]);
		}
	}

	/**
	 * Set the page size for this page.
     * @param pageSize the page size to set.
     * @throws InvalidArgumentException
     */

	private void setPageSize(int pageSize)
    throws InvalidArgumentException {
		this.pageSize = pageSize;
		this.entriesPerPage = BlockSizes.getEntriesPerPage(this.blockSize, this.pageSize);
	}

	/**
     * Set the sector size for this page.
     * @param sectorSize the sector size to set.
     * @throws InvalidArgumentException
     */

	private void setSectorSize(int sectorSize)
    throws InvalidArgumentException {
		ProtocolConstants.checkFlag(sectorSize);
		this.sectorSize = sectorSize;
	}

	private void setHeader(byte[] header) throws FileLayerException {
        byte[] _header = header;
		if (_header != null) {
			if (_header.length != 20) {
				throw new FileLayerException(PageStore.messages[9]);
			}
		} else {
            _header = new byte[20];
			Arrays.fill(_header, (byte) 0);
		}
		this.header = _header;
	}

	/**
	 * Check and set the data file ID field for this pagestore.
	 * @param id the data file ID for this pagestore.
	 */

	private void setDataFileId(int id) throws FileLayerException {

		BlockAddress.checkFileNumber(id);
		this.dataFileId = id;
	}

	private void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Set the allocated page count.
	 * @param pageCount the allocated page count.
	 */

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@Override
	public Block2 getBlock(PartitionKey l, long offset) {
        return new Block2(l, offset, PageType.DATA_PAGE_TYPE, this.dataFileId);
	}

	public boolean isIgnoreDirty() {
		return ignoreDirty;
	}

	public void setIgnoreDirty(boolean ignoreDirty) {
		this.ignoreDirty = ignoreDirty;
	}

	public void requestForceFlush() {
		this.forceFlush = true;
	}

	/**
	 * Invoked to force a page count refresh by looking at the file on disk.
	 * @return <code>true</code> if the value was modified.
	 */

	public synchronized boolean refreshPageCount() throws FileLayerException {

		try {
			final long sz = this.backupFile.length();
            if(sz > FIRST_PAGE_OFFSET_V2) {
                final long pageCount = (sz - FIRST_PAGE_OFFSET_V2 + (this.pageLength - 1)) / this.pageLength;

                if (this.pageCount == pageCount) {
                    return false;
                }
                log.info(PageStore.messages[12] + this.pageCount + PageStore.messages[11] + pageCount + "");
                this.pageCount = (int) pageCount;
                this.writePageCount();
            } else {
               return false;
            }
		} catch (IOException e) {
			throw new FileLayerException(PageStore.messages[10]);
		}

		return true;
	}

	@Override
	public void setDirty(boolean bool) throws FileLayerException {
		super.setDirty(bool);
	}

	@Override
	protected void setDirtyFlag(int i) throws FileLayerException {
		super.setDirtyFlag(i);
	}
}
