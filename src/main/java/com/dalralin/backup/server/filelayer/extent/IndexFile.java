/*
 * Stores a page-structured index file: a 34-byte header of magic numbers, dirty state, flags, page
 * size and page count, followed by pages of equal length placed by getPageOffset. create truncates
 * the file and writes a header for 1024-byte pages and zero pages; open reads the header back,
 * checks its fixed values and throws DirtyException when the dirty field is set unless ignoreDirty
 * is on. Pages are appended by allocateBlock and recounted from the file size by grow, each
 * rewriting only the page-count field. create and open both need a closed instance, and close
 * saves, then closes the page layer and the file and resets the fields in a finally block.
 */
package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.FormatLayer;
import com.dalralin.backup.server.filelayer.Block2;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class IndexFile extends FormatLayer {

    /**
     * Used by grow to log page-count changes.
     */
    private static Logger logger;

    // Constants.
    public static final String fileName;
    /**
     * MAGIC_HEADER and MAGIC_FOOTER are written at offsets 0 and 4 and compared with the stored
     * values by readHeader.
     */
    private static final long MAGIC_HEADER = 3924097254L;
    /**
     * Written at OFFSET_SIZE_LIMIT and checked on read like a magic number.
     */
    private static final long HEADER_SIZE_LIMIT = 196864L;
    private static final long MAGIC_FOOTER = 3874286056L;
    private static final long MAGIC_END = 4041733346L;
    /**
     * Written at OFFSET_BUFFER_SIZE and checked on read the same way.
     */
    private static final int HEADER_BUFFER_SIZE = 20;

    /**
     * Header layout in bytes: 2-byte fields are written through headerBytes and 4-byte fields
     * through wordBytes, so the page count at 22 spans bytes 22 to 25 and the reserved gap at 26
     * ends where the final magic starts at 30.
     */
    protected static final long OFFSET_MAGIC_HEADER = 0L;
    protected static final long OFFSET_MAGIC_FOOTER = 4L;
    protected static final long OFFSET_BUFFER_SIZE = 8L;
    protected static final long OFFSET_SIZE_LIMIT = 10L;

    /**
     * The dirty state lives here; updateDirtyField and readDirtyField both address this offset.
     */
    private static final long OFFSET_FORMAT = 14L;
    private static final long OFFSET_FLAGS = 16L;
    private static final long OFFSET_PAGE_SIZE = 20L;
    private static final long OFFSET_PAGE_COUNT = 22L;
    private static final long OFFSET_RESERVED = 26L;
    private static final long OFFSET_MAGIC_END = 30L;

    // Offset of the first page after the header.
    protected static final long DATA_START_OFFSET = OFFSET_RESERVED + 8L;

    // Members.
    private ExtentFileLayer pageFile;
    /**
     * -1 while closed; 1024 after create, or the stored value after open.
     */
    private int pageSize;
    /**
     * When true, readHeader loads a header whose dirty field is set instead of throwing
     * DirtyException.
     */
    private boolean ignoreDirty = false;
    /**
     * Set from the dirty state read at open; create sets it to false.
     */
    private boolean fresh = true;
    /**
     * Set only by markForceWrite and read by save.
     */
    private boolean forceWrite = false;

    private static final String[] strings;

    // Message strings are stored XOR-encoded.
    static {
        fileName = decode("");
        String[] decoded = new String[14];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
        logger = Logger.getLogger(IndexFile.class.getName());
    }

    /**
     * Same scheme as BlockAddress.decode with a different set of five keys.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // Constructors.
    public IndexFile(PartitionFileLayer layer) throws FileLayerException {
        super(layer);
        // Starts in the closed state so create or open can pass checkNotOpen.
        reset();
    }

    // Public methods.
    public synchronized int getPageSize() {
        return pageSize;
    }

    public synchronized long getLength() {
        // With no pages the length is the header alone, 34 bytes; otherwise it is the end of the
        // last page, e.g. three pages of length L end at 34 + 2L + L.
        if (getPageCount() == 0) {
            return getPageOffset(0L);
        }
        return getPageOffset(getPageCount() - 1) + getPageLength();
    }

    @Override
    public synchronized String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append(strings[9]).append(pageSize).append("\n");
        return buff.toString();
    }

    public synchronized void create(File file, QuotaTracker tracker) throws InvalidArgumentException, FileLayerException {
        // Fails if the instance is already open; the file is then truncated and checked to be
        // empty at position 0 before any header is written.
        checkNotOpen();
        openFile(file, false);
        try {
            backupFile.setLength(0L);
            if ((backupFile.length() != 0L) || (backupFile.position() != 0L)) {
                throw new FileLayerException(strings[1]);
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[0], e);
        }
        // The file is marked dirty before the header is written.
        setDirty(true);
        fresh = false;
        pageSize = 1024;
        // Page length depends on the page size through FreeListFile, and getPageOffset multiplies
        // by it, so it must be set before any page is placed.
        pageLength = FreeListFile.computeEndOffset(pageSize);
        setPageCount(0);
        writeHeader();
        setOpen(true);
        if (tracker != null) {
            // With zero pages getLength is just the 34-byte header, so only that is charged;
            // allocateBlock charges each page later.
            tracker.writeUsed(getLength());
        }
    }

    public synchronized void open(File file) throws FileLayerException, DirtyException {
        checkNotOpen();
        // reload marks the instance open only after readHeader succeeds, so a bad or dirty header
        // leaves it marked closed.
        openFile(file, true);
        reload();
    }

    @Override
    public synchronized void save() throws FileLayerException {
        // A non-zero shared counter lets the dirty flag be written through every branch.
        int counter = BlockAddress.counter;
        if (isDirty()) {
            // Only a dirty file is written: the page count goes back to the header first and, with
            // syncOnSave, the file is synced before the dirty state is changed below.
            writePageCount();
            if (syncOnSave) {
                try {
                    backupFile.sync();
                } catch (IOException e) {
                    throw new FileLayerException(strings[8], e);
                }
            }
            if (fresh) {
                if (forceWrite) {
                    setDirty(false);
                    if (counter == 0) {
                        return;
                    }
                }
                setDirty(true);
                if (counter == 0) {
                    return;
                }
            }
            setDirty(false);
        }
    }

    @Override
    public synchronized void close() throws FileLayerException {
        try {
            // save runs first so the page count reaches the file before it closes; the finally
            // block still closes the file, releases the page cache and resets fields when save or
            // the page close throws.
            save();
            if (pageFile != null) {
                pageFile.close();
            }
        } finally {
            if (backupFile != null) {
                backupFile.close();
            }
            if ((pageFile != null) && (pageFile.getCache() != null)) {
                pageFile.getCache().release();
            }
            reset();
        }
    }

    /**
     * Builds a block for index getPageCount(), so with 3 pages the new block gets index 3;
     * page.create places it at the offset of the block id, the count becomes 4 and is written to
     * the header at once, and the tracker is charged one page length.
     */
    protected synchronized FreeListFile allocateBlock(FreeListFile page, QuotaTracker tracker) throws FileLayerException, DirtyException {
        Block2 block = null;
        block = getBlock(context.getKey(), getPageCount());
        page.create(block, this, getPageOffset(block.getId()));
        pageCount++;
        writePageCount();
        if (tracker != null) {
            tracker.writeUsed(getPageLength());
        }
        return page;
    }

    public synchronized long getPageOffset(long pageIndex) {
        // Pages start right after the 34-byte header; with a page length of 1100, page 2 starts at
        // 34 + 2 * 1100 = 2234.
        return DATA_START_OFFSET + (pageIndex * pageLength);
    }

    // Protected methods.

    @Override
    protected synchronized void updateDirtyField() throws FileLayerException {
        writeField(OFFSET_FORMAT);
    }

    @Override
    protected synchronized int readDirtyField() throws FileLayerException {
        return readField(OFFSET_FORMAT);
    }

    // Private methods.
    private void reset() {
        // -1 marks the size and count as unset until create or open fills them in.
        pageSize = -1;
        pageCount = -1;
        setOpen(false);
        pageFile = null;
    }

    public synchronized void openPageFile() throws FileLayerException, DirtyException {
        // Creates the page layer once and loads it only when it reports itself not open.
        ensurePageFile();
        if (!pageFile.isOpen()) {
            pageFile.load();
        }
    }

    public synchronized void ensurePageFile() throws FileLayerException {
        if (pageFile == null) {
            pageFile = new ExtentFileLayer(this);
        }
    }

    public synchronized ExtentFileLayer getPageFile() {
        return pageFile;
    }

    /**
     * Writes the header fields in offset order; IOException and UtilException from the field
     * writes are wrapped, while the final magic is written outside the try.
     */
    private void writeHeader() throws FileLayerException {
        try {
            writeMagic(MAGIC_HEADER, OFFSET_MAGIC_HEADER);
            writeMagic(MAGIC_FOOTER, OFFSET_MAGIC_FOOTER);
            // 2-byte fields go through headerBytes into headerBuffer and 4-byte fields through
            // wordBytes into wordBuffer before each buffer is written at its offset.
            ByteUtil.writeShort(headerBytes, 0, HEADER_BUFFER_SIZE);
            writeAt(headerBuffer, OFFSET_BUFFER_SIZE);
            ByteUtil.putUnsignedInt(wordBytes, 0, HEADER_SIZE_LIMIT);
            writeAt(wordBuffer, OFFSET_SIZE_LIMIT);

            ByteUtil.writeShort(headerBytes, 0, headerSize());
            writeAt(headerBuffer, OFFSET_FORMAT);

            ByteUtil.putUnsignedInt(wordBytes, 0, flags);
            writeAt(wordBuffer, OFFSET_FLAGS);

            ByteUtil.writeShort(headerBytes, 0, pageSize);
            writeAt(headerBuffer, OFFSET_PAGE_SIZE);

            ByteUtil.putUnsignedInt(wordBytes, 0, pageCount);
            writeAt(wordBuffer, OFFSET_PAGE_COUNT);
        } catch (IOException e) {
            throw new FileLayerException(strings[11], e);
        } catch (UtilException e) {
            throw new FileLayerException(strings[10], e);
        }
        writeMagic(MAGIC_END, OFFSET_MAGIC_END);
    }

    /**
     * Checks the fixed values first, then loads dirty state, flags, page size, page length and
     * count; the dirty check comes last, so every field is loaded even when DirtyException is
     * thrown. The wrapped exceptions carry no cause.
     */
    private void readHeader() throws FileLayerException, DirtyException {
        try {
            checkMagic(MAGIC_HEADER, readLong(OFFSET_MAGIC_HEADER));
            checkMagic(MAGIC_FOOTER, readLong(OFFSET_MAGIC_FOOTER));

            readAt(headerBuffer, OFFSET_BUFFER_SIZE);
            int bufferSize = ByteUtil.getUnsignedShort(headerBytes, 0);

            readAt(wordBuffer, OFFSET_SIZE_LIMIT);
            long sizeLimit = ByteUtil.getUnsignedInt(wordBytes, 0);
            checkMagic(HEADER_SIZE_LIMIT, sizeLimit);
            checkMagic(HEADER_BUFFER_SIZE, bufferSize);

            readAt(headerBuffer, OFFSET_FORMAT);
            setDirtyFlag(ByteUtil.getUnsignedShort(headerBytes, 0));
            fresh = isDirty();

            readAt(wordBuffer, OFFSET_FLAGS);
            setFlags(ByteUtil.getUnsignedInt(wordBytes, 0));

            readAt(headerBuffer, OFFSET_PAGE_SIZE);
            setPageSize(ByteUtil.getUnsignedShort(headerBytes, 0));
            // pageLength is recomputed from the stored page size so page offsets match the file's
            // own layout.
            pageLength = FreeListFile.computeEndOffset(pageSize);

            readAt(wordBuffer, OFFSET_PAGE_COUNT);
            setPageCount((int) ByteUtil.getUnsignedInt(wordBytes, 0));

            if (isDirty() && !ignoreDirty) {
                throw new DirtyException(strings[5], context.getKey());
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[7]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[6]);
        }
    }

    private void reload() throws FileLayerException, DirtyException {
        // The count is cleared before the header is read, so it keeps no value from an earlier
        // file.
        setPageCount(0);
        readHeader();
        setOpen(true);
    }

    /**
     * Rewrites only the 4-byte count at offset 22, leaving the rest of the header unchanged.
     */
    private void writePageCount() throws FileLayerException {
        try {
            ByteUtil.putUnsignedInt(wordBytes, 0, pageCount);
            writeAt(wordBuffer, OFFSET_PAGE_COUNT);
        } catch (IOException e) {
            throw new FileLayerException(strings[12]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[13]);
        }
    }

    private void setPageSize(int blockSize) {
        pageSize = blockSize;
    }

    private void setPageCount(int count) {
        pageCount = count;
    }

    // Overridden methods.
    @Override
    public Block2 getBlock(PartitionKey key, long index) {
        // Each block carries the partition key, its page index and the index page type.
        return new Block2(key, index, PageType.IDX_PAGE_TYPE);
    }

    // Accessor methods.
    public synchronized ExtentFileLayer getRootPage() throws FileLayerException, DirtyException {
        // Creates the page layer if needed but does not load it; openPageFile also loads it.
        ensurePageFile();
        return pageFile;
    }

    public boolean isIgnoreDirty() {
        return ignoreDirty;
    }

    /**
     * Only readHeader reads this flag, so it must be set before open to take effect.
     */
    public void setIgnoreDirty(boolean ignoreDirty) {
        this.ignoreDirty = ignoreDirty;
    }

    public void markForceWrite() {
        this.forceWrite = true;
    }

    // Recomputes the page count from the file length and stores it when it changed.
    public synchronized boolean grow() throws FileLayerException {
        try {
            long size = backupFile.length();

            // A local page length shadows the field and is derived from pageSize again.
            int pageLength = FreeListFile.computeEndOffset(pageSize);

            // Space in bytes that is really available to write in the file.
            long availableSpace = size - DATA_START_OFFSET;
            // A file no longer than the header has no pages to count, so nothing changes.
            if (availableSpace <= 0L) {
                return false;
            }
            // Rounds up, so a partial trailing page counts as a full one: with page length L and a
            // file of 34 + 2L + 1 bytes, available space is 2L + 1 and the new count is 3.
            long newPageCount = (availableSpace + (pageLength - 1)) / pageLength;
            // Returns false when the stored count already matches, so the header is written only
            // on a change.
            if (pageCount == newPageCount) {
                return false;
            }
            logger.info(strings[4] + pageCount + strings[3] + newPageCount + "");
            pageCount = (int) newPageCount;
            writePageCount();
            return true;
        } catch (IOException e) {
            throw new FileLayerException(strings[2]);
        }
    }

    @Override
    public void setDirty(boolean val) throws FileLayerException {
        // Delegates unchanged to FormatLayer.
        super.setDirty(val);
    }

    @Override
    protected void setDirtyFlag(int value) throws FileLayerException {
        super.setDirtyFlag(value);
    }

}
