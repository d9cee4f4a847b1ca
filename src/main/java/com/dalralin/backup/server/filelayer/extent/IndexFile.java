package com.dalralin.backup.server.filelayer.extent;

import com.dalralin.backup.server.filelayer.BaseFileLayer;
import com.dalralin.backup.server.filelayer.Block2;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.partition.LayerKey;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class IndexFile extends BaseFileLayer {

    private static Logger logger;

    // Constants.
    public static final String fileName;
    private static final long MAGIC_HEADER = 3924097254L;
    private static final long HEADER_SIZE_LIMIT = 196864L;
    private static final long MAGIC_FOOTER = 3874286056L;
    private static final long MAGIC_END = 4041733346L;
    private static final int HEADER_BUFFER_SIZE = 20;

    protected static final long OFFSET_MAGIC_HEADER = 0L;
    protected static final long OFFSET_MAGIC_FOOTER = 4L;
    protected static final long OFFSET_BUFFER_SIZE = 8L;
    protected static final long OFFSET_SIZE_LIMIT = 10L;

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
    private int pageSize;
    private boolean dirty = false;
    private boolean fresh = true;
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
        reset();
    }

    // Public methods.
    public synchronized int getPageSize() {
        return pageSize;
    }

    public synchronized long getLength() {
        if (getRecordCount() == 0) {
            return getPageOffset(0L);
        }
        return getPageOffset(getRecordCount() - 1) + getRecordSize();
    }

    @Override
    public synchronized String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append(strings[9]).append(pageSize).append("\n");
        return buff.toString();
    }

    public synchronized void create(File file, QuotaTracker tracker) throws InvalidArgumentException, FileLayerException {
        checkNotOpen();
        openFile(file, false);
        try {
            storage.truncate(0L);
            if ((storage.length() != 0L) || (storage.position() != 0L)) {
                throw new FileLayerException(strings[1]);
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[0], e);
        }
        writeDirty(true);
        fresh = false;
        pageSize = 1024;
        blockSize = FreeListFile.computeEndOffset(pageSize);
        setPageCount(0);
        writeHeader();
        setOpened(true);
        if (tracker != null) {
            tracker.track(getLength());
        }
    }

    public synchronized void open(File file) throws FileLayerException, DirtyException {
        checkNotOpen();
        openFile(file, true);
        reload();
    }

    @Override
    public synchronized void save() throws FileLayerException {
        // A non-zero shared counter lets the dirty flag be written through every branch.
        int counter = BlockAddress.counter;
        if (isChanged()) {
            writePageCount();
            if (needsSync) {
                try {
                    storage.sync();
                } catch (IOException e) {
                    throw new FileLayerException(strings[8], e);
                }
            }
            if (fresh) {
                if (forceWrite) {
                    writeDirty(false);
                    if (counter == 0) {
                        return;
                    }
                }
                writeDirty(true);
                if (counter == 0) {
                    return;
                }
            }
            writeDirty(false);
        }
    }

    @Override
    public synchronized void close() throws FileLayerException {
        try {
            save();
            if (pageFile != null) {
                pageFile.close();
            }
        } finally {
            if (storage != null) {
                storage.close();
            }
            if ((pageFile != null) && (pageFile.getSet() != null)) {
                pageFile.getSet().close();
            }
            reset();
        }
    }

    protected synchronized FreeListFile allocateBlock(FreeListFile page, QuotaTracker tracker) throws FileLayerException, DirtyException {
        Block2 block = null;
        block = newPage(context.getKey(), getRecordCount());
        page.create(block, this, getPageOffset(block.getIndex()));
        pageCount++;
        writePageCount();
        if (tracker != null) {
            tracker.track(getRecordSize());
        }
        return page;
    }

    public synchronized long getPageOffset(long pageIndex) {
        return DATA_START_OFFSET + (pageIndex * blockSize);
    }

    // Protected methods.

    @Override
    protected synchronized void updateDirtyField() throws FileLayerException {
        writeFlagAt(OFFSET_FORMAT);
    }

    @Override
    protected synchronized int readDirtyField() throws FileLayerException {
        return readFlagAt(OFFSET_FORMAT);
    }

    // Private methods.
    private void reset() {
        pageSize = -1;
        pageCount = -1;
        setOpened(false);
        pageFile = null;
    }

    public synchronized void openPageFile() throws FileLayerException, DirtyException {
        ensurePageFile();
        if (!pageFile.open()) {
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

    private void writeHeader() throws FileLayerException {
        try {
            writeMagic(MAGIC_HEADER, OFFSET_MAGIC_HEADER);
            writeMagic(MAGIC_FOOTER, OFFSET_MAGIC_FOOTER);
            ByteUtil.writeInt(intBuffer, 0, HEADER_BUFFER_SIZE);
            writeField(intType, OFFSET_BUFFER_SIZE);
            ByteUtil.writeLong(longBuffer, 0, HEADER_SIZE_LIMIT);
            writeField(longType, OFFSET_SIZE_LIMIT);

            ByteUtil.writeInt(intBuffer, 0, getFormat());
            writeField(intType, OFFSET_FORMAT);

            ByteUtil.writeLong(longBuffer, 0, flags);
            writeField(longType, OFFSET_FLAGS);

            ByteUtil.writeInt(intBuffer, 0, pageSize);
            writeField(intType, OFFSET_PAGE_SIZE);

            ByteUtil.writeLong(longBuffer, 0, pageCount);
            writeField(longType, OFFSET_PAGE_COUNT);
        } catch (IOException e) {
            throw new FileLayerException(strings[11], e);
        } catch (UtilException e) {
            throw new FileLayerException(strings[10], e);
        }
        writeMagic(MAGIC_END, OFFSET_MAGIC_END);
    }

    private void readHeader() throws FileLayerException, DirtyException {
        try {
            checkMagic(MAGIC_HEADER, readMagic(OFFSET_MAGIC_HEADER));
            checkMagic(MAGIC_FOOTER, readMagic(OFFSET_MAGIC_FOOTER));

            readField(intType, OFFSET_BUFFER_SIZE);
            int bufferSize = ByteUtil.readInt(intBuffer, 0);

            readField(longType, OFFSET_SIZE_LIMIT);
            long sizeLimit = ByteUtil.readLong(longBuffer, 0);
            checkSize(HEADER_SIZE_LIMIT, sizeLimit);
            checkInt(HEADER_BUFFER_SIZE, bufferSize);

            readField(intType, OFFSET_FORMAT);
            onStateChange(ByteUtil.readInt(intBuffer, 0));
            fresh = isDirtyOnDisk();

            readField(longType, OFFSET_FLAGS);
            setFlags(ByteUtil.readLong(longBuffer, 0));

            readField(intType, OFFSET_PAGE_SIZE);
            setPageSize(ByteUtil.readInt(intBuffer, 0));
            blockSize = FreeListFile.computeEndOffset(pageSize);

            readField(longType, OFFSET_PAGE_COUNT);
            setPageCount((int) ByteUtil.readLong(longBuffer, 0));

            if (isDirtyOnDisk() && !dirty) {
                throw new DirtyException(strings[5], context.getKey());
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[7]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[6]);
        }
    }

    private void reload() throws FileLayerException, DirtyException {
        setPageCount(0);
        readHeader();
        setOpened(true);
    }

    private void writePageCount() throws FileLayerException {
        try {
            ByteUtil.writeLong(longBuffer, 0, pageCount);
            writeField(longType, OFFSET_PAGE_COUNT);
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
    public Block2 newPage(LayerKey key, long index) {
        return new Block2(key, index, PageType.IDX_PAGE_TYPE);
    }

    // Accessor methods.
    public synchronized long getRootPage() throws FileLayerException, DirtyException {
        if (pageFile == null) {
            openPageFile();
        }
        return pageFile.getFreeSize();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void markForceWrite() {
        this.forceWrite = true;
    }

    // Recomputes the page count from the file length and stores it when it changed.
    public boolean grow() throws FileLayerException {
        try {
            long size = storage.length();

            int blockSize = FreeListFile.computeEndOffset(pageSize);

            // Space in bytes that is really available to write in the file.
            long availableSpace = size - DATA_START_OFFSET;
            if (availableSpace <= 0L) {
                return false;
            }
            long newPageCount = (availableSpace + (blockSize - 1)) / blockSize;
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
    protected void writeDirty(boolean val) throws FileLayerException {
        super.writeDirty(val);
    }

    @Override
    protected void onStateChange(int value) throws FileLayerException {
        super.onStateChange(value);
    }

}
