/*
 * Manages the on-disk storage for one host, set and partition: an ordered list of PageStore data
 * files, one IndexFile, two BlockCache instances and an IncrementalLayerCache, all tied to the
 * PartitionKey built in the constructor. open() rebuilds this state from the data-file records
 * fetched through the peer client and from the index file, writeData() creates a new layer
 * starting at data file 0, and appendEntry() adds further data files. close() releases the caches,
 * checker, index and data files and reports any failures as one exception. Static helpers build
 * the disk/volume/host/set directory path, creating levels on demand, and read or write an
 * incremental's 56-byte header file. repair() reopens the files with dirty checks off, then checks
 * index pages against data-file links and data-file pages against index records, freeing entries
 * whose counterpart does not point back.
 */
package com.dalralin.backup.server.filelayer.partition;

import com.dalralin.backup.server.filelayer.Block2;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.context.LayerContext;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.extent.BlockInfo;
import com.dalralin.backup.server.filelayer.extent.ChunkIndex;
import com.dalralin.backup.server.filelayer.extent.FreeListFile;
import com.dalralin.backup.server.filelayer.extent.IndexFile;
import com.dalralin.backup.server.filelayer.extent.ExtentFileLayer;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.index.IncrementalLayerCache;
import com.dalralin.backup.server.filelayer.page.BlockLocator;
import com.dalralin.backup.server.filelayer.page.BlockSizes;
import com.dalralin.backup.server.filelayer.page.ChunkFactory;
import com.dalralin.backup.server.filelayer.page.IndexedFileLayer;
import com.dalralin.backup.server.filelayer.page.PageStore;
import com.dalralin.backup.server.filelayer.page.RecordFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.web.screens.main.Cocoon;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.om.Records;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Passes itself as the LayerContext argument when it constructs PageStore, IndexFile and
 * IncrementalLayerCache, so those objects are always bound to this layer instance.
 */
public class PartitionFileLayer implements LayerContext {
    private static Logger logger = Logger.getLogger(PartitionFileLayer.class);
    /**
     * Byte length of an incremental's header file. readHeader uses the literal 56 instead of this
     * constant, so changing one means changing the other.
     */
    public static final int HEADER_SIZE = 56;
    /**
     * Appended to an incremental's storage device name to form its header file name; assigned once
     * in the static initializer.
     */
    public static final String FILE_SUFFIX;
    /**
     * Set through setInvalid. While true, open() and repair() throw instead of touching any file.
     * It is atomic, so isInvalid() needs no lock.
     */
    private AtomicBoolean invalid = new AtomicBoolean(false);
    /**
     * Host ID, set ID and device path. It is the sole basis of equals and hashCode, and it is the
     * key passed to both caches and to every getBlock call.
     */
    private PartitionKey key;
    private Set set;
    private Host host;
    private Partition partition;
    /**
     * Becomes true only at the end of a successful open() or writeData(), and close() clears it
     * first. isReady() reads it without taking the lock.
     */
    private boolean ready;
    /**
     * Raw list of PageStore objects, where the list position equals the data file number.
     * restoreEntries inserts each store at its data file ID, and initCaches reads element 0 for
     * sizes.
     */
    private List entries;
    private IndexFile index;
    private BlockCache primaryCache;
    private BlockCache secondaryCache;
    private IncrementalLayerCache checker;
    /**
     * Printed by toString; this class itself never changes it from 0.
     */
    protected AtomicInteger activeCount = new AtomicInteger(0);
    /**
     * Static, so it is shared by every instance. When it is set, many loops below stop after their
     * first item.
     */
    public static boolean debugMode;
    /**
     * Message fragments and property names, looked up by index throughout the class.
     */
    private static final String[] STRINGS;

    static {
        // encoded literals: the first one is FILE_SUFFIX, the others fill STRINGS in order
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        FILE_SUFFIX = decode(encoded[0]);
        // Element 0 of the encoded array goes to FILE_SUFFIX, so STRINGS is one shorter and
        // shifted down by one: encoded[5] ends up in STRINGS[4].
        STRINGS = new String[encoded.length - 1];
        for (int i = 1; i < encoded.length; i++) {
            STRINGS[i - 1] = decode(encoded[i]);
        }
    }

    // reverses the XOR encoding of the string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key cycles with period five, so characters 0, 5, 10 and so on share one key. Because
        // XOR is its own inverse, applying the same cycle again restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned so that equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    /**
     * Only builds the key and stores the model objects; no record or file is touched until open()
     * or writeData(). A null host, set or partition causes a NullPointerException here, because
     * their getters are called.
     */
    protected PartitionFileLayer(Host _host, Set _set, Partition _partition) {
        this.set = _set;
        this.host = _host;
        this.partition = _partition;
        this.key = new PartitionKey(this.host.getHostID(), this.set.getSetID(), this.partition.getDevicePath());
        this.ready = false;
        this.invalid.set(false);
    }
    
    /**
     * Returns at once if the layer is already ready. The steps must run in this order: loadRecords
     * fills entries, openIndex creates the index, and initCaches needs both the index page length
     * and entries.get(0). Any failure closes whatever was opened before the exception is rethrown.
     */
    @SuppressWarnings("unchecked")
    public synchronized void open() throws FileLayerException, DirtyException {
        if (isReady()) {
            return;
        }
        
        if (isInvalid()) {
            // An invalidated layer is never reopened; the message starts with the key's string
            // form.
            throw new FileLayerException(getKey() + STRINGS[31]);
        }
        
        try {
            loadRecords();
            openIndex();
            initCaches();
            initChecker();
        } catch (FileLayerException ex) {
            closeQuietly();
            throw ex;
        } catch (DirtyException ex) {
            closeQuietly();
            throw ex;
        } catch (Throwable ex) {
            closeQuietly();
            throw new FileLayerException(STRINGS[41],  ex);
        }
        
        // Set only after every step succeeded. A failed open leaves the layer not ready, and a
        // later open() starts again from scratch.
        this.ready = true;
    }
    
    /**
     * Creates a new layer: data file 0, a new index file, then the caches and the checker, ending
     * in the ready state. The int parameter named entries shadows the field, which is why the list
     * is reached through this.entries.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void writeData(int entries, int blocks, byte[] fill, int last_bytesize_used, boolean encrypt, QuotaTracker quotaTracker) throws FileLayerException, DirtyException, InvalidArgumentException {
        boolean debug = debugMode;
                
        this.entries = new Vector();
        PageStore entry = null;
        OMDataFile df = null;
        File file = null;
        
        // Throws if the layer is already ready, so an open layer is not given a second file 0.
        assertNotReady();
        
        PageStore _entry = new PageStore(this);
        // createDataFile saves the record for file 0 before the path is derived or any file is
        // written.
        OMDataFile _df = createDataFile(0);
        File _file = getDataFile(_df);
        try {
            entry = _entry;
            df = _df;
            file = _file;
            // Uses the set ID taken from the key, while appendEntry reads it from the set object.
            entry.initialize(this.key.getSetId(), df, file, entries, blocks, fill, last_bytesize_used, encrypt, quotaTracker);
        } finally {
            // Closes the store when initialize left it unopened, whether initialize returned
            // normally or threw.
            if (entry != null && !entry.isOpen()) {
                entry.close();
            }
        }
        // Position 0 matches data file number 0, created above.
        this.entries.add(0, entry);
        
        this.index = new IndexFile(this);
        
        File _index = getIndexFile();
        try {
            // The quota tracker is passed on so the new index file's size can be charged against
            // it.
            this.index.create(_index, quotaTracker);
        } finally {
            IndexFile _f = this.index;
            // Same rule as for the data file: an index that initialize left unopened is closed,
            // even if an exception is on its way out.
            if (_f != null && !_f.isOpen()) {
                _f.close();
            }
        }
        
        // The caches need the index page length and entries.get(0), so they are built only after
        // both files exist.
        initCaches();
        initChecker();
        
        this.ready = true;
        
        if (debug) {
            Cocoon.counter++;
        }
    }
    
    @SuppressWarnings("unchecked")
    public synchronized PageStore appendEntry(int blocks, boolean encrypt, QuotaTracker quotaTracker) throws FileLayerException, InvalidArgumentException {
        int _count = this.entries.size();
        PageStore entry = null;
        OMDataFile df = null;
        File file = null;
        
        // Rejects the file number before any record is saved.
        BlockAddress.checkFileNumber(_count);
        
        PageStore _entry = new PageStore(this);
        OMDataFile _df = createDataFile(_count);
        File _file = getDataFile(_df);
        
        try {
            entry = _entry;
            df = _df;
            file = _file;
            
            entry.initialize(this.set.getSetID(), df, file, 
                    this.set.getEncryptionType(), this.set.getCompressionType(), 
                    null, blocks, encrypt, quotaTracker);
        } finally {
            if (entry != null && !entry.isOpen()) {
                entry.close();
            }
        }
        
        // Appended at the end, which is position _count, so the list index still equals the file
        // number.
        this.entries.add(entry);
        
        return entry;
    }
    
    /**
     * Clears ready first, then closes the primary cache, secondary cache, checker, index and data
     * files in that order. Each close except the checker's is guarded on its own, so one failure
     * does not stop the rest. All failures are then reported as a single FileLayerException after
     * every step has run. The fields keep their objects.
     */
    public synchronized void close() throws FileLayerException {
        
        this.ready = false;
        boolean error = false;
        
        try {
            if (this.primaryCache != null) {
                this.primaryCache.close();
                
            }
        } catch (Throwable ex) {
            error = true;
            logger.error(STRINGS[67], ex);
        }
        
        try {
            if (this.secondaryCache != null) {
                this.secondaryCache.close();
            }
        } catch (Throwable ex) {
            error = true;
            logger.error(STRINGS[66], ex);
        }
        
        if (this.checker != null) {
            this.checker.closeAll();
        }
        
        try {
            if (this.index != null) {
                this.index.close();
            }
        } catch (Throwable ex) {
            error = true;
            logger.error(STRINGS[64], ex);
        }
        
        // closeEntries returns true if any data file threw while closing.
        if (closeEntries()) {
            error = true;
        }
        
        if (error) {
            // Names the set ID and host name; the individual causes were already logged above.
            FileLayerException _ex = new FileLayerException(STRINGS[65] + this.key.getSetId() + STRINGS[63] + this.host.getHostName() + STRINGS[68]);
            throw _ex;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[69] + this);
        }
    }
    
    /**
     * Used by open() on failure so that the original exception reaches the caller. A failure
     * during close is only logged.
     */
    private void closeQuietly() {
        try {
            close();
        } catch (FileLayerException e) {
            logger.error(e.getMessage());
        }
    }
    
    public Set getSet() {
        return this.set;
    }
    
    public Host getHost2() {
        return this.host;
    }
    
    public Partition getPartition() {
        return this.partition;
    }

    public boolean isReady() {
        return this.ready;
    }

    public PartitionKey getKey() {
        return this.key;
    }

    /**
     * Returns the live list, not a copy, so callers see changes made by appendEntry and repair.
     */
    protected List getEntries() {
        return this.entries;
    }
    
    public IndexFile getIndex() {
        return this.index;
    }
    
    public BlockCache getSecondaryCache() {
        return this.secondaryCache;
    }
    
    public BlockCache getPrimaryCache() {
        return this.primaryCache;
    }
    
    public IncrementalLayerCache getChecker() {
        return this.checker;
    }
    
    private void initCaches() throws FileLayerException {
        // Secondary cache: a ChunkIndex factory, the index page length, and a capacity read from a
        // system property that defaults to 15.
        this.secondaryCache = new BlockCache(this.key, ChunkIndex.getInstance(), this.index.getPageLength(), Integer.getInteger(STRINGS[93], 15).intValue());
        
        // Default number of block sizes, used when the set does not compress.
        int blocks = 15;
        
        if (this.set.isUsingCompression()) {
            try {
                PageStore ps = (PageStore) this.entries.get(0);
                // With compression, the count is the number of block sizes for data file 0's
                // sector size and the set's encryption type. The cast requires entries to be
                // non-empty and to hold PageStore objects.
                blocks = BlockSizes.getSizes(ps.getSectorSize(), this.set.getEncryptionType()).length;
            } catch (InvalidArgumentException _ex) {
                throw new FileLayerException(_ex);
            }
        }
        
        // Capacity is the block-size count times a per-size factor from another system property
        // (default 1), plus one. For example, 15 sizes with the default factor give 15 * 1 + 1 =
        // 16 slots.
        int size = blocks * Integer.getInteger(STRINGS[94], 1).intValue() + 1;
        
        if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[91] + size + STRINGS[92]);
        }
        
        // Primary cache: a ChunkFactory and the block size of data file 0 only.
        this.primaryCache = new BlockCache(this.key, ChunkFactory.getInstance(), ((PageStore)this.entries.get(0)).getBlockSize(), size);
    }
    
    private void initChecker() {
        // Created after the caches in both open() and writeData().
        this.checker = new IncrementalLayerCache(this);
    }

    private void assertNotReady() throws FileLayerException {
        if (this.ready) {
            throw new FileLayerException(STRINGS[62]);
        }
    }
    
    /**
     * The index file sits in the set directory and is named from the partition's storage device
     * name plus a suffix. getDir() may create directories, and it may assign and save a disk for
     * the set.
     */
    private File getIndexFile() throws FileLayerException {
        File indexFile = null;
        File dir = getDir();
        try {
            indexFile = new File(dir, this.partition.getStorageDevName() + STRINGS[43]);
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[39], _npe);
        }
        return indexFile;
    }

    /**
     * Rejects an index that did not open, or one whose root page exists but is not sealed. A null
     * root page is accepted.
     */
    private void openIndex()
            throws FileLayerException, DirtyException, InvalidArgumentException {
        this.index = new IndexFile(this);
        this.index.open(getIndexFile());
        if (!this.index.isOpen()) {
            throw new FileLayerException(STRINGS[3] + this.host.getHostName() + STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.partition.getDevicePath() + STRINGS[4]);
        }
        if ((this.index.getRootPage() != null) && (!this.index.getRootPage().isSealed())) {
            throw new FileLayerException(STRINGS[0] + this.host.getHostName() + STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.partition.getDevicePath() + STRINGS[4]);
        }
    }

    private void loadRecords() throws FileLayerException, DirtyException {
        // The open() path: dirty data files raise DirtyException instead of being ignored.
        fetchRecords(false);
    }
    
    @SuppressWarnings("unchecked")
    private void fetchRecords(boolean ignoreSeal2) throws FileLayerException, DirtyException {
        Records rs = null;
        try {
            rs = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient()
                    .doGetBySetHostDevice(this.set.getSetID(), this.host.getHostID(), partition.getDevicePath(), 0, 2147483647);
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[22] + rs.size() + STRINGS[15]);
            }
        } catch (OMNotFoundException re) {
            return;
        } catch (OMException _ex) {
            throw new FileLayerException(_ex);
        }

        // Sized by the record count; restoreEntries fills it.
        this.entries = new Vector(rs.size());
        restoreEntries(rs, ignoreSeal2);
    }

    /**
     * Opens a PageStore for each record, requires it to be open with a sealed page map, and
     * inserts it at the position given by its data file ID. add(index, element) means records must
     * arrive in ascending ID order from 0 with no gaps. IDs 1 then 0 make the first add throw
     * IndexOutOfBoundsException, which is not caught here.
     */
    private void restoreEntries(Collection records, boolean ignoreSeal2)
            throws FileLayerException, DirtyException {
        boolean debug = debugMode;

        Iterator ri = records.iterator();
        PageStore entry = null;
        OMDataFile df;

        try {
            while (ri.hasNext()) {
                df = (OMDataFile) ri.next();

                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[97] + df.getSet().getHost().getHostName() + STRINGS[106] + df.getPartition().getDevicePath() + STRINGS[71] + df.getSet().getSetID() + STRINGS[98] + df.getDataFileID() + STRINGS[4]);
                }

                // These checks run only with assertions enabled. They confirm the record belongs
                // to this partition, set and host.
                assert (df.getPartition().getDevicePath().equals(getPartition().getDevicePath())) : (STRINGS[104] + getPartition().getDevicePath() + STRINGS[96] + df.getPartition().getDevicePath() + "");
                assert (df.getSet().getSetID() == getSet().getSetID()) : (STRINGS[102] + getSet().getSetID() + STRINGS[103] + df.getSet().getSetID() + "");
                assert (df.getSet().getHost().getHostID().equals(getHost2().getHostID())) : (STRINGS[38] + getHost2().getHostID() + STRINGS[108] + df.getSet().getHost().getHostID() + "");

                entry = new PageStore(this);
                // True on the repair path, so that stores marked dirty can still be opened.
                entry.setIgnoreDirty(ignoreSeal2);
                entry.open(getDataFile(df));
                if (!entry.isOpen()) {
                    throw new FileLayerException(STRINGS[107] + entry.getDataFileId() + STRINGS[101] + this.host.getHostName() + STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.partition.getDevicePath() + STRINGS[4]);
                }
                // A page map that exists but is not sealed is refused, as openIndex does for the
                // index root page.
                if ((entry.getPageMap() != null) && (!entry.getPageMap().isSealed())) {
                    throw new FileLayerException(STRINGS[95] + entry.getDataFileId() + STRINGS[101] + this.host.getHostName() + STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.partition.getDevicePath() + STRINGS[4]);
                }

                this.entries.add((int) df.getDataFileID(), entry);

                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[105] + (int) df.getDataFileID() + STRINGS[100] + entry.getDataFileId() + STRINGS[4]);
                    if (debug)
                        break;
                }
            }
        } 
        catch (FileLayerException _ex) {
            if (entry != null) {
                try {
                    entry.close();
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[70] + entry.getDataFileId() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[71] + this.set.getSetID() + "");
                    }
                } catch (Throwable ex) {
                    logger.error(STRINGS[72] + entry.getDataFileId() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[71] + this.set.getSetID() + "", ex);
                }
            }
            closeEntries();

            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[99]);
            }

            throw _ex;
        }
        catch (DirtyException dex) {
            if (entry != null) {
                try {
                    entry.close();
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[70] + entry.getDataFileId() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[71] + this.set.getSetID() + "");
                    }
                } catch (Throwable ex) {
                    logger.error(STRINGS[72] + entry.getDataFileId() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[71] + this.set.getSetID() + "", ex);
                }
            }
            closeEntries();

            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[99]);
            }

            throw dex;
        }
    }

    /**
     * Closes every non-null store, logs each failure and keeps going. Returns true if any close
     * threw. The list itself is left unchanged.
     */
    private boolean closeEntries() {
        boolean debug = debugMode;
        boolean error = false;

        if (this.entries != null) {
            Iterator ei = this.entries.iterator();
            PageStore entry = null;
            while (ei.hasNext()) {
                entry = (PageStore) ei.next();
                if (entry != null) {
                    try {
                        entry.close();
                        if (logger.isDebugEnabled()) {
                            logger.debug(STRINGS[70] + entry.getDataFileId() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[71] + this.set.getSetID() + "");
                        }
                    } catch (Throwable ex) {
                        error = true;
                        logger.error(STRINGS[72] + entry.getDataFileId() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[71] + this.set.getSetID() + "", ex);
                    }
                }

                if (debug) {
                    break;
                }
            }
        }

        return error;
    }

    protected static File getDataFile(OMDataFile dataFile) throws FileLayerException {
        // Creates missing directories on the way.
        return getDataFile(dataFile, true);
    }
    
    /**
     * The file name joins the partition's storage device name, the data file ID and a suffix,
     * inside the record's set directory. With creation false, missing directories are not created.
     * A record without a disk still causes one to be assigned and saved for its set.
     */
    public static File getDataFile(OMDataFile dataFile, boolean creation)
            throws FileLayerException {
        File datFile = null;
        File dir = null;

        dir = getSetDir(dataFile.getSet().getHost(), dataFile.getSet(), dataFile.getDisk(), creation);
        try {
            datFile = new File(dir, new StringBuilder().append(dataFile.getPartition().getStorageDevName()).append("").append(dataFile.getDataFileID()).append(STRINGS[88]).toString());
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[39], _npe);
        }
        return datFile;
    }

    /**
     * Incremental files sit in the same set directory as the data files, named from the
     * incremental's file name plus a suffix.
     */
    public static File getIncrementalFile(Incremental inc, Host host)
            throws FileLayerException {
        File dir = getSetDir(host, inc.getSet(), inc.getSet().getStorageDisk(), true);
        File incFile = null;
        try {
            incFile = new File(dir, inc.getFileName() + STRINGS[40]);
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[39], _npe);
        }
        return incFile;
    }

    /**
     * Chooses the disk with the most free space and saves a new record for fileNo. The record
     * exists before any file is created on disk.
     */
    private OMDataFile createDataFile(int fileNo) throws FileLayerException {
        BlockAddress.checkFileNumber(fileNo);

        StorageDisk disk = selectDisk(this.host);
        OMDataFile dataFile = new OMDataFile(fileNo, this.set, disk, this.partition);
        try {
            dataFile.save();
        } catch (OMException _omex) {
            throw new FileLayerException(_omex);
        }

        return dataFile;
    }

    /**
     * Picks the disk with the most free space among up to 999 disks in the host's storage pool.
     * Only a strictly larger value replaces the current choice, so ties keep the earlier disk:
     * free spaces 40, 90 and 90 select the second. A failed free-space query aborts the whole
     * choice.
     */
    protected static StorageDisk selectDisk(Host host) throws FileLayerException {
        boolean debug = debugMode;
        
        StoragePool sp = host.getVolume().getStoragePool();
        
        Records disks = null;
        try {
            disks = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doGetByStoragePool(sp, 0, 999);
        } catch (OMNotFoundException re) {
            // A pool with no disks is reported with the host name.
            throw new FileLayerException(STRINGS[38] + host.getHostName() + STRINGS[37]);
        } catch (OMException _omex) {
            throw new FileLayerException(_omex);
        }

        StorageDisk disk = null;
        long fs = 0L;
        long freeSpace = 0L;
        for (Object o : disks) { 
            StorageDisk _disk = (StorageDisk)o;
            try {
                freeSpace = _disk.getFreeSpace();
            } catch (OMException _ex) {
                throw new FileLayerException(_ex);
            }
            if (freeSpace > fs) {
                fs = freeSpace;
                disk = _disk;
                if(debug){
                    break;
                }
            }
        }
        
        // Fails when no disk reports more than 0 free space.
        if ((fs == 0L) || (disk == null)) {
            throw new FileLayerException(STRINGS[38] + host.getHostName() + STRINGS[36]);
        }

        return disk;
    }

    /**
     * Always selects and saves a disk; getStorageDisk2 calls it only when the set has none.
     */
    private StorageDisk getOrAssignDisk() throws FileLayerException {
        return assignDisk(this.set);
    }

    /**
     * Saves the choice on the set, so later path lookups through getStorageDisk2 find the same
     * disk.
     */
    private static StorageDisk assignDisk(Set set) throws FileLayerException {
        StorageDisk disk = selectDisk(set.getHost());

        set.setStorageDisk(disk);
        try {
            set.save();
        } catch (OMException _omex) {
            throw new FileLayerException(_omex);
        }

        return disk;
    }

    private File ensureDir(File target, String name) throws FileLayerException {
        return ensureDir(target, name, true);
    }

    /**
     * Creates only the last level with mkdir, so the parent must already exist; that is why
     * getSetDir builds the disk, volume, host and set levels in order. With creation false, a
     * missing directory is returned without error. An existing path that is not a directory always
     * fails.
     */
    private static File ensureDir(File target, String name, boolean creation) throws FileLayerException {
        try {
            if (!target.exists()) {
                if ((creation) && 
                        (!target.mkdir())) {
                    throw new FileLayerException(STRINGS[33] + name + STRINGS[35] + target.getAbsolutePath() + STRINGS[4]);
                }
            } else if (!target.isDirectory()) {
                throw new FileLayerException(name + STRINGS[35] + target.getAbsolutePath() + STRINGS[34]);
            }
        } catch (SecurityException _se) {
            throw new FileLayerException(name + STRINGS[32] + target.getAbsolutePath() + STRINGS[4]);
        }
        return target;
    }

    private static File getDiskDir(StorageDisk disk) throws FileLayerException {
        return getDiskDir(disk, true);
    }
    
    /**
     * The disk's configured path is the root of the tree.
     */
    private static File getDiskDir(StorageDisk disk, boolean creation) throws FileLayerException {
        File target = null;
        try {
            target = new File(disk.getPath());
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[85]);
        }
        return ensureDir(target, STRINGS[84], creation);
    }

    private static File getVolumeDir(Volume volume, File diskDir) throws FileLayerException {
        return getVolumeDir(volume, diskDir, true);
    }
    
    /**
     * The second level is named by the volume ID.
     */
    private static File getVolumeDir(Volume volume, File diskDir, boolean creation) throws FileLayerException {
        File target = null;
        try {
            target = new File(diskDir, volume.getVolumeID().toString());
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[89]);
        }
        return ensureDir(target, STRINGS[90], creation);
    }

    private static File getHostDir(Host host, File volumeDir) throws FileLayerException {
        return getHostDir(host, volumeDir, true);
    }
    
    /**
     * The third level is named by the host ID.
     */
    private static File getHostDir(Host host, File volumeDir, boolean creation) throws FileLayerException {
        File target = null;
        try {
            target = new File(volumeDir, host.getHostID().toString());
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[87]);
        }
        return ensureDir(target, STRINGS[86], creation);
    }

    private static File getSetDir(Host host, Set set, StorageDisk disk) throws FileLayerException {
        return getSetDir(host, set, disk, true);
    }
    
    /**
     * Builds the disk path, volume ID, host ID and set ID levels: a disk at /data, volume 7, host
     * h1 and set 42 give /data/7/h1/42. A null disk triggers assignDisk, which saves the set even
     * when creation is false.
     */
    public static File getSetDir(Host host, Set set, StorageDisk disk, boolean creation) throws FileLayerException {
        File target = null;
        if (disk == null) {
            disk = assignDisk(set);
        }
        File diskDir = getDiskDir(disk, creation);
        File volumeDir = getVolumeDir(host.getVolume(), diskDir, creation);
        File hostDir = getHostDir(host, volumeDir, creation);
        try {
            target = new File(hostDir, Long.toString(set.getSetID()));
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[45]);
        }
        return ensureDir(target, STRINGS[44], creation);
    }

    /**
     * Returns the set's disk, choosing and saving one the first time it is needed.
     */
    private StorageDisk getStorageDisk2() throws FileLayerException {
        Set set = this.set;
        StorageDisk disk = set.getStorageDisk();
        if (disk == null) {
            disk = getOrAssignDisk();
        }
        return disk;
    }
    
    public File getDir() throws FileLayerException {
        return getDir(true);
    }

    /**
     * With creation false the set directory may not exist; callers such as hasIncrementalFile then
     * simply find no file.
     */
    public File getDir(boolean creation) throws FileLayerException {
        StorageDisk disk = getStorageDisk2();
        return getSetDir(this.host, this.set, disk, creation);
    }

    /**
     * Reads an incremental's header file from its set directory into a 56-byte buffer. A file
     * reporting more than 56 available bytes is rejected. A shorter file fills only the start of
     * the buffer, and the rest stays zero because new arrays start zeroed.
     */
    public static byte[] readHeader(Incremental incremental) throws FileLayerException {
        File dir = getSetDir(incremental.getHost(), incremental.getSet(), incremental.getSet().getStorageDisk(), true);
        File target = null;
        FileInputStream fis = null;
        byte[] header = new byte[56];

        try {
            target = new File(dir, incremental.getStorageDevName() + FILE_SUFFIX);
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[60]);
        }
        try {
            // A missing path and a path that is not a regular file are reported with different
            // messages.
            if (!target.exists()) {
                throw new FileLayerException(STRINGS[80] + target.getAbsolutePath() + STRINGS[12]);
            }
            if (!target.isFile()) {
                throw new FileLayerException(STRINGS[80] + target.getAbsolutePath() + STRINGS[82]);
            }
        } catch (SecurityException _se) {
            throw new FileLayerException(STRINGS[59] + target.getAbsolutePath() + STRINGS[4]);
        }

        try {
            try {
                fis = new FileInputStream(target);
            } catch (FileNotFoundException _fnfe) {
                throw new FileLayerException(STRINGS[57] + target.getAbsolutePath() + STRINGS[4], _fnfe);
            } catch (SecurityException _se) {
                throw new FileLayerException(STRINGS[57] + target.getAbsolutePath() + STRINGS[4], _se);
            }

            try {
                if (fis.available() > 56) {
                    throw new FileLayerException(STRINGS[81] + fis.available() + STRINGS[78] + target.getAbsolutePath() + STRINGS[79] + 56 + STRINGS[4]);
                }
                fis.read(header);
            } catch (IOException _ioex) {
                throw new FileLayerException(STRINGS[83] + target.getAbsolutePath() + STRINGS[4], _ioex);
            }
        } finally {
            // Closes the stream whether the read succeeded or failed.
            ByteUtil.closeQuietly(fis);
        }

        return header;
    }

    /**
     * Replaces the header file: deletes any existing file, creates a new empty one, checks it is
     * writable, then writes the whole array. The header length is not checked against 56. If the
     * write fails, the old content is already gone.
     */
    public static void writeHeader(Incremental incremental, byte[] header) throws FileLayerException {
        File dir = getSetDir(incremental.getHost(), incremental.getSet(), incremental.getSet().getStorageDisk(), true);
        File target = null;
        FileOutputStream os = null;
        try {
            target = new File(dir, incremental.getStorageDevName() + FILE_SUFFIX);
        } catch (NullPointerException _npe) {
            throw new FileLayerException(STRINGS[60]);
        }
        try {
            if ((target.exists()) && 
                    (!target.delete())) {
                throw new FileLayerException(STRINGS[59] + target.getAbsolutePath() + STRINGS[4]);
            }
            if (!target.createNewFile()) {
                throw new FileLayerException(STRINGS[59] + target.getAbsolutePath() + STRINGS[4]);
            }
            if (!target.canWrite())
                throw new FileLayerException(STRINGS[59] + target.getAbsolutePath() + STRINGS[4]);
        }
        catch (SecurityException _se) {
            throw new FileLayerException(STRINGS[59] + target.getAbsolutePath() + STRINGS[4]);
        } 
        catch (IOException _ioex) {
            throw new FileLayerException(STRINGS[61] + target.getAbsolutePath() + STRINGS[4], _ioex);
        }

        try {
            try {
                os = new FileOutputStream(target);
            } catch (FileNotFoundException _fnfe) {
                throw new FileLayerException(STRINGS[57] + target.getAbsolutePath() + STRINGS[4], _fnfe);
            } catch (SecurityException _se) {
                throw new FileLayerException(STRINGS[57] + target.getAbsolutePath() + STRINGS[4], _se);
            }

            try {
                os.write(header);
            } catch (IOException _ioex) {
                throw new FileLayerException(STRINGS[58] + target.getAbsolutePath() + STRINGS[4], _ioex);
            }
        } finally {
            ByteUtil.closeQuietly(os);
        }
    }
    
    /**
     * Looks in the set directory without creating it, for the incremental's storage device name
     * with the same suffix used for the index file.
     */
    public boolean hasIncrementalFile(Incremental inc) throws ServerException {
        boolean exists = false;
        
        File dir = getDir(false);
        File file = null;
        
        try {
            file = new File(dir, inc.getStorageDevName() + STRINGS[43]);
        } catch(NullPointerException _e) {
            throw new ServerException(STRINGS[39], _e);
        }
        
        if(file.exists()){
            exists =  true;
        }
        
        return exists;
    }
    
    /**
     * Closes the open index first and only logs errors. Then it deletes the index file and a
     * companion file whose name adds a suffix to the index path, releasing each file's length to
     * the quota tracker. A missing file is only logged. A failed delete throws ServerException
     * before that file's quota is released.
     */
    public void deleteIndex(TaskRun taskRun, QuotaTracker tracker) throws ServerException {
        boolean debug = debugMode;
        
        if(this.index != null){
            try{
                this.index.close();
            } catch(Throwable _t){
                logger.error(STRINGS[9], _t);
            }
        }
        
        File index = getIndexFile();
        
        boolean exists = index.exists();
        if (!exists) {
            logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[7] + index.getAbsolutePath() + STRINGS[12]).toString());
        }
        if (exists || debug) {
            // The length is read before deleting, because a deleted file reports 0.
            long quota = index.length();
            if (!index.delete()) {
                throw new ServerException(STRINGS[13] + index.getAbsolutePath() + STRINGS[4]);
            }
            tracker.release(quota);
            logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[10] + this.partition.getDevicePath() + STRINGS[4]).toString());
        }
        
        File bak = new File(index.getAbsolutePath() + STRINGS[8]);
        boolean bakExists = bak.exists();
        if (!bakExists) {
            logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[6] + bak.getAbsolutePath() + STRINGS[12]).toString());
        }
        if (bakExists || debug) {
            long quota = bak.length();
            if (!bak.delete()) {
                throw new ServerException(STRINGS[11] + bak.getAbsolutePath() + STRINGS[4]);
            }
            tracker.release(quota);
            logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[5] + this.partition.getDevicePath() + STRINGS[4]).toString());
        }
    }
    
    /**
     * Collects paths either from the loaded stores, using the File returned by each page map's
     * release() and closing the store, or, when nothing is loaded, from the data-file records with
     * creation false. It then deletes each data file and a companion file with a suffix. Quota is
     * released only for files that were deleted. Failed deletes are warnings, not errors.
     */
    public void deleteDataFiles(TaskRun taskRun, QuotaTracker tracker) throws FileLayerException {
        boolean debug = debugMode;
        
        long quota = 0L;
        Vector<File> files = new Vector<>();
        
        boolean loaded = (this.entries != null) && (!this.entries.isEmpty());
        if (loaded)
        {
            for (Object o : this.entries) {
                PageStore entry = (PageStore)o;
                files.add(entry.getPageMap().release());
                try {
                    entry.close();
                } catch (Throwable _t) {
                    logger.error(STRINGS[21], _t);
                }
                if (debug) {
                    break;
                }
            }
            
        }
        if (!loaded || debug) {
            Records recs = null;
            try {
                // Same query as fetchRecords. Having no records leaves the list empty, so nothing
                // is deleted.
                recs = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient()
                        .doGetBySetHostDevice(this.set.getSetID(), this.host.getHostID(), this.partition.getDevicePath(), 0, 2147483647);
                if (logger.isDebugEnabled()) {
                    logger.debug(STRINGS[22] + recs.size() + STRINGS[15]);
                }
                
                for (Object rec1 : recs) {
                    OMDataFile rec = (OMDataFile)rec1;
                    File file = getDataFile(rec, false);
                    files.add(file);
                    if (debug) {
                        break;
                    }
                }
            } catch (OMNotFoundException ignore) {
                
            } catch (OMException _ex) {
                throw new FileLayerException(_ex);
            }
        }
        
        Iterator<File> fi = files.iterator();
        while (fi.hasNext()) {
            File file = (File)fi.next();
            boolean exists = file.exists();
            if (!exists) {
                logger.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[16] + file.getAbsolutePath() + STRINGS[12]).toString());
            }
            if (exists || debug) {
                // Overwritten for each file, so it holds only the current file's length.
                quota = file.length();
                boolean deleted = file.delete();
                if (!deleted) {
                    logger.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[20] + file.getAbsolutePath() + STRINGS[4]));
                }
                if (deleted || debug) {
                    tracker.release(quota);
                    logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[24] + file.getName() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[4]).toString());
                }
            }
            // The companion file's path is the data file's path plus a suffix; it is checked even
            // when the data file itself was missing.
            File ix = new File(file.getAbsolutePath() + STRINGS[23]);
            boolean ixExists = ix.exists();
            if (!ixExists) {
                logger.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[14] + ix.getAbsolutePath() + STRINGS[12]).toString());
            }
            if (ixExists || debug) {
                quota = ix.length();
                boolean deleted = ix.delete();
                if (!deleted) {
                    logger.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[19] + ix.getAbsolutePath() + STRINGS[4]));
                }
                if (deleted || debug) {
                    tracker.release(quota);
                    logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[18] + ix.getName() + STRINGS[17] + this.partition.getDevicePath() + STRINGS[4]).toString());
                }
            }
            if (debug) {
                break;
            }
        }
    }
    
    public Reader newReader() {
        // Each call returns a new Reader bound to this layer.
        return new Reader(this);
    }
    
    public void setInvalid(boolean on) {
        this.invalid.set(on);
    }
    
    public boolean isInvalid() {
        return this.invalid.get();
    }
    
    public String toString() {
        boolean debug = debugMode;

        // Lists the host ID, device path, set ID and active count.
        StringBuffer sb = new StringBuffer(STRINGS[27]);

        sb.append(STRINGS[29] + this.host.getHostID())
          .append(STRINGS[28])
          .append(STRINGS[25] + this.partition.getDevicePath())
          .append(STRINGS[28])
          .append(STRINGS[30] + this.set.getSetID())
          .append(STRINGS[28])
          .append(STRINGS[26] + this.activeCount.get())
          .append("");

        String string = sb.toString();

        if (Cocoon.counter != 0) {
            debugMode = !debug;
        }

        return string;
    }

    /**
     * Equality and hashCode use only the key, so two instances for the same host, set and device
     * are equal even if only one is open. A subclass instance can equal a base-class instance.
     */
    public boolean equals(Object obj) {
        if ((obj != null) && (PartitionFileLayer.class.isAssignableFrom(obj.getClass()))) {
            return this.key.equals(((PartitionFileLayer) obj).getKey());
        }
        return false;
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    /**
     * Reopens the files with dirty checks off and rebuilds allocation state: repairBlocks checks
     * index pages first, then repairLinks checks data-file pages. It returns early without changes
     * when the layer is ready, when no data-file records exist, or when the index file is missing
     * or empty. The local flag is always false, so only pages reporting isFull() are rescanned.
     */
    @SuppressWarnings("unchecked")
    public synchronized void repair() throws FileLayerException {
        boolean repair = false;
        if ((!repair) && (isReady())) {
            return;
        }

        if (isInvalid()) {
            throw new FileLayerException(getKey() + STRINGS[31]);
        }

        try {
            // true lets dirty data files open.
            fetchRecords(true);

            if (this.entries == null) {
                return;
            }

            this.index = new IndexFile(this);
            // Dirty checks are also off for the index.
            this.index.setIgnoreDirty(true);
            File indexFile = getIndexFile();

            if ((!indexFile.exists()) || (indexFile.length() == 0L)) {
                return;
            }

            this.index.open(getIndexFile());
        } catch (DirtyException _dex) {
            // Dirty checks are off here, so this exception is not expected. With assertions
            // disabled it is swallowed and repair continues.
            assert (false);
        }

        try {
            verifyEntries();

            repairBlocks(repair);
            repairLinks(repair);
        } finally {
            // Both the index and the stores are closed on every exit from the checks, so repair
            // always leaves the layer closed and not ready.
            this.index.close();
            closeEntries();
        }
    }

    /**
     * Runs before the scans, whose loop bounds come from index.getPageCount() and
     * entry.getPageCount(). Throws if the index did not open.
     */
    private void verifyEntries() throws FileLayerException {
        boolean debug = debugMode;

        if (!this.index.isOpen())
            throw new FileLayerException(STRINGS[42] + this.host.getHostName() + STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.partition.getDevicePath() + STRINGS[4]);

        this.index.grow();

        for (Object object : this.entries) {
            PageStore entry = (PageStore) object;
            entry.refreshPageCount();
            if (debug)
                break;
        }
    }

    /**
     * For each index page: open it as a FreeListFile. If it is full, rebuild it when its magic or
     * version is bad; otherwise clear it and free each record whose data-file link does not point
     * back. The page is then saved and its allocated count recorded in the page file.
     */
    private void repairBlocks(boolean repair) throws FileLayerException {
        boolean debug = debugMode;

        long incremental = 0L;
        long incrementalMax = 0L;
        try
        {
            // Record incremental IDs above this newest ID for the set, or below 0, are treated as
            // stray. Any OMException, including one from this lookup, ends the method without
            // saving the index.
            Incremental last = this.partition.getLastIncrementalForSet(this.set);
            incrementalMax = last.getIncrementalID();

            if (!this.index.isOpen()) {
                throw new FileLayerException(STRINGS[42] + this.host.getHostName() + STRINGS[2] + this.set.getSetID() + STRINGS[1] + this.partition.getDevicePath() + STRINGS[4]);
            }

            this.index.markForceWrite();

            ExtentFileLayer pageFile = this.index.getPageFile();

            // Emptied first and refilled below with one entry per index page, in page order.
            pageFile.truncate();

            for (int pageCount = this.index.getPageCount(); incremental < pageCount; incremental += 1L)
            {
                FreeListFile file = new FreeListFile();
                file.setIgnoreDirty(true);
                try
                {
                    Block2 b = this.index.getBlock(this.key, incremental);
                    // The capacity must be set before open, and it equals the index page size.
                    file.setCapacity(this.index.getPageSize());
                    file.open(this.index, b);

                    if ((repair) || (file.isFull())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(STRINGS[56] + file.getBlockId().getId());
                        }

                        // A page is considered intact only when both its magic value and its
                        // version match.
                        boolean intact = file.hasValidMagic() && file.versionMatches();
                        if (!intact) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[55] + file.getBlockId().getId());
                            }

                            // A damaged page is rebuilt in place at its offset in the index.
                            file.create(b, this.index, this.index.getPageOffset(b.getId()));
                        }

                        // a rebuilt page is only scanned in debug mode
                        if (intact || debug) {
                            // Cleared first; each record not confirmed by its data file is then
                            // freed one by one below.
                            file.clear();

                            // Every slot of the page is examined, not just the ones that were
                            // allocated.
                            int allocatedCount = this.index.getPageSize();

                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[46] + allocatedCount + STRINGS[48]);
                            }

                            int record = 0;

                            for (int feed = allocatedCount; record < feed; ++record)
                            {
                                // Identifies the slot by index page number and record number.
                                BlockRecord rec = new BlockRecord(incremental, record);
                                boolean found = false;
                                try
                                {
                                    BlockInfo info = new BlockInfo();
                                    BlockAddress address = new BlockAddress();
                                    try {
                                        // A corrupt block leaves info and address at their
                                        // defaults, and the checks go on with those values.
                                        file.readBlock(rec, info, address);
                                    } catch (CorruptBlockException _cbex) {
                                    }

                                    boolean inRange = (info.getIncrementalId() <= incrementalMax) && (info.getIncrementalId() >= 0L);
                                    if (!inRange) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug(STRINGS[50] + record + STRINGS[47]);
                                        }
                                    }
                                    if (inRange || debug) {
                                        boolean deleted = info.isDeleted();
                                        if (deleted) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug(STRINGS[50] + record + STRINGS[54]);
                                            }
                                        }
                                        if (!deleted || debug) {
                                            // address.fileNumber selects the data file. A number
                                            // outside entries throws IndexOutOfBoundsException,
                                            // which is caught below and treated as not found.
                                            PageStore entry = (PageStore)this.entries.get(address.fileNumber);
                                            RecordFileLayer file2 = new RecordFileLayer();
                                            file2.configure(entry.getBlockSize(), entry.getEntriesPerPage());
                                            file2.setIgnoreDirty(true);
                                            // Opens the data page the index record points to, with
                                            // dirty checks off.
                                            file2.open(entry, entry.getBlock(this.key, address.pageNumber));
                                            BlockLocator locator = new BlockLocator();
                                            file2.readLink(address, locator);
                                            // The index record is kept only if the link stored in
                                            // that data page points back to this exact record.
                                            found = locator.record.matches(rec);
                                        }
                                    }
                                } catch (IndexOutOfBoundsException _ex) {
                                    found = false;
                                } catch (FileLayerException _ex) {
                                    found = false;
                                }

                                boolean free = !found;
                                if (found && logger.isDebugEnabled()) {
                                    logger.debug(STRINGS[53] + record + STRINGS[49]);
                                    free = debug;
                                }
                                if (free)
                                {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(STRINGS[53] + record + STRINGS[52]);
                                    }
                                    // Records that are unconfirmed, stray, deleted or unreadable
                                    // are returned to the free list.
                                    file.free(rec);
                                }

                                if (debug) {
                                    break;
                                }
                            }
                        }
                        file.save();
                    }
                    // Runs for pages that were not scanned too, so the page file gets an entry for
                    // each index page that opened.
                    pageFile.addEntry(incremental, file.getAllocatedCount());
                } catch (DirtyException _dex) {
                    assert (false);
                    logger.fatal(STRINGS[51]);
                }

                if (debug) {
                    break;
                }
            }

            // Saved only when every page was processed without an OMException.
            this.index.save();
        } catch (OMNotFoundException _onf) {
            return;
        } catch (OMException _oex) {
            return;
        }
    }

    /**
     * Counterpart of repairBlocks for the data files. Each store's page map is rebuilt; then every
     * full data page is re-initialized if damaged, or else its counters are reset and each record
     * whose index entry does not point back to it is freed. Each page is added to the page map in
     * order, and then the store is saved.
     */
    private void repairLinks(boolean repair) throws FileLayerException {
        boolean debug = debugMode;

        try {
            for (Object obj : this.entries) {
                PageStore entry = (PageStore) obj;
                entry.requestForceFlush();
                IndexedFileLayer indexFile = entry.getPageMap();
                // Rebuilt before the loop, because every page is added back through indexFile.add
                // below.
                indexFile.rebuild();

                int recordIdx = 0;
                for (int recordCount = entry.getPageCount(); recordIdx < recordCount; ++recordIdx)
                {
                    RecordFileLayer file = new RecordFileLayer();
                    file.configure(entry.getBlockSize(), entry.getEntriesPerPage());
                    file.setIgnoreDirty(true);

                    Block2 b = entry.getBlock(this.key, recordIdx);
                    file.open(entry, b);

                    if ((repair) || (file.isFull())) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(STRINGS[73] + file.getBlockId().getId());
                        }

                        boolean intact = file.hasValidMagic() && file.versionMatches();
                        if (!intact) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[77] + file.getBlockId().getId());
                            }

                            int firstBlockID = 0;
                            // A damaged page is re-initialized with the first block size for the
                            // store's sector and page size, and with the page number that size
                            // maps to.
                            int[] blocks = BlockSizes.getSizes(entry.getSectorSize(), entry.getPageSize());
                            firstBlockID = blocks[0];

                            Integer pageNumber = (Integer)BlockSizes.getSizeMap(entry.getSectorSize(), entry.getPageSize(), blocks).get(firstBlockID);
                            file.initialize(b, entry, entry.getPageOffset(b.getId()), firstBlockID, pageNumber.intValue());
                        }

                        // a rebuilt page is only scanned in debug mode
                        if (intact || debug) {
                            file.resetCounters();

                            int recsPerPage = file.getPageCount();

                            if (logger.isDebugEnabled()) {
                                logger.debug(STRINGS[46] + recsPerPage + STRINGS[74]);
                            }

                            int recordNo = 0;
                            for (int recordCount2 = recsPerPage; recordNo < recordCount2; ++recordNo) {
                                boolean found = false;
                                // The address combines the store's data file ID, the page index
                                // and the record number.
                                BlockAddress address = new BlockAddress(entry.getDataFileId(), recordIdx, recordNo);
                                BlockLocator locator = new BlockLocator();
                                // This call sits outside the try block, so a FileLayerException
                                // here ends the whole repairLinks call.
                                file.readLink(address, locator);
                                try
                                {
                                    FreeListFile indexPageFile = new FreeListFile();
                                    indexPageFile.setCapacity(this.index.getPageSize());
                                    indexPageFile.setIgnoreDirty(true);
                                    // Follows the link to the index page named by the record's
                                    // block ID.
                                    Block2 indexBlock = this.index.getBlock(this.key, locator.record.blockId);
                                    indexPageFile.open(this.index, indexBlock);

                                    BlockInfo info = new BlockInfo();
                                    BlockAddress addr = new BlockAddress();
                                    try {
                                        indexPageFile.readBlock(locator.record, info, addr);
                                    }
                                    catch (CorruptBlockException _cbex) {
                                    }
                                    // The link is valid only when the index record points back to
                                    // this exact data address.
                                    found = address.sameAs(addr);
                                } catch (FileLayerException _ex) {
                                    found = false;
                                }

                                boolean free = !found;
                                if (found) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(STRINGS[75] + recordNo + STRINGS[49]);
                                    }

                                    // A confirmed link that is not marked placed is rewritten with
                                    // writeLink after clearPlaced.
                                    if (!locator.isPlaced()) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug(STRINGS[75] + recordNo + STRINGS[76]);
                                        }
                                        locator.clearPlaced();
                                        file.writeLink(address, locator);
                                        free = debug;
                                    }
                                }
                                if (free)
                                {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(STRINGS[75] + recordNo + STRINGS[52]);
                                    }
                                    // An unconfirmed record is freed using the page size as its
                                    // length.
                                    file.freeRecord(address, null, file.getPageSize());
                                }

                                if (debug) {
                                    break;
                                }
                            }
                        }

                        file.save();
                    }
                    // Added whether or not the page was scanned, keeping the page map in page
                    // order.
                    indexFile.add(file);

                    if (debug) {
                        break;
                    }
                }
                // Saves the store after all of its pages have been handled.
                entry.save();

                if (debug)
                    return;
            }
        }
        catch (InvalidArgumentException _iaex) {
        } catch (DirtyException _dex) {
            // Not expected while dirty checks are off. With assertions disabled it is logged as
            // fatal and the method returns.
            assert (false);
            logger.fatal(STRINGS[51]);
        }
    }
}
