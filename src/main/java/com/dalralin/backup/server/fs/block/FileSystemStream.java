/*
 * Serves fixed-size blocks from a cached file layer, translating between the block size callers
 * ask for and the Reader's own block size, and keeps served blocks in a BlockCache keyed by
 * requested block number. readBlock checks the cache and on a miss calls loadBlock, which maps the
 * request onto one or more source blocks and fetches each through readFromLayer. readFromLayer
 * looks up the block record, resolves it through the BlockWriter, passes it to the Reader and then
 * through BlockIo, reusing one set of scratch objects on every call. The synchronized readBlock
 * and setBlockSize keep those objects and the block size from changing in the middle of a read.
 */
package com.dalralin.backup.server.fs.block;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.extent.BlockInfo;
import com.dalralin.backup.server.filelayer.extent.BlockWriter;
import com.dalralin.backup.server.filelayer.index.BlockRecord;
import com.dalralin.backup.server.filelayer.index.CachedFile;
import com.dalralin.backup.server.filelayer.io.BlockIo;
import com.dalralin.backup.server.filelayer.partition.Reader;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class FileSystemStream implements BlockSource {
    private static Logger log;
    /**
     * Size of blocks handed to callers; initialize sets it to sourceBlockSize, and here only
     * setBlockSize changes it.
     */
    protected int blockSize;
    /**
     * Block size reported by the Reader; loadBlock uses it to map requested blocks onto stored
     * ones.
     */
    protected int sourceBlockSize;
    protected long cacheSize;
    protected BlockCache cache;
    protected BlockWriter blockReader;
    protected CachedFile layer;
    protected Reader descriptor;
    protected CryptoKey cipher;
    protected BlockIo blockIo;
    protected int reserved;
    /**
     * Scratch objects shared by every readFromLayer call and passed to readRecord, resolve and the
     * Reader instead of being reallocated.
     */
    protected Block buffer;
    protected BlockRecord request;
    protected BlockInfo context;
    protected BlockAddress state;
    protected int sequence;
    /**
     * Obtained once from blockIo in initialize and attached to buffer on every read.
     */
    protected byte[] keyData;
    protected ByteBuffer workBuffer;
    /**
     * strings[15] names the system property for the cache size; the other entries are log and
     * exception text.
     */
    private static final String[] strings;

    public FileSystemStream(CachedFile cachedFile, BlockWriter blockWriter, Reader blockCodec)
            throws ServerException, InvalidArgumentException {
        // Builds a stream with no CryptoKey, so BlockIo receives null as its key.
        this(cachedFile, blockWriter, blockCodec, null);
        return;
    }

    public FileSystemStream(CachedFile cachedFile, BlockWriter blockWriter, Reader blockCodec, CryptoKey key)
            throws ServerException, InvalidArgumentException {
        this.layer = cachedFile;
        this.blockReader = blockWriter;
        this.descriptor = blockCodec;
        this.cipher = key;
        // initialize reads sizes and key settings from the Reader and uses the cipher, so both
        // must be assigned before it runs.
        this.initialize();
        return;
    }

    @Override
    public int getBlockSize() {
        return this.blockSize;
    }

    @Override
    public synchronized void setBlockSize(int blockSize) {
        // The cache and blockSize change together; later misses go through loadBlock's translation
        // between blockSize and sourceBlockSize.
        this.cache.setBlockSize(blockSize);
        this.blockSize = blockSize;
        return;
    }

    private void initialize() throws ServerException, InvalidArgumentException {
        this.sourceBlockSize = this.descriptor.getBlockSize();
        this.blockSize = this.sourceBlockSize;
        // BlockIo is built from the source block size, the Reader's key length and flags, and the
        // optional cipher.
        this.blockIo = new BlockIo(this.blockSize, 1, this.descriptor.getKeyLength(), this.descriptor.getFlags(),
                this.cipher);
        this.keyData = this.blockIo.getData();
        this.workBuffer = this.blockIo.getBuffer();
        this.sequence = 0;
        // Long.getLong falls back to 0x800000 (8388608) when the property is unset or is not a
        // valid long.
        this.cacheSize = Long.getLong(FileSystemStream.strings[15], 0x800000L);
        this.cache = new BlockCache(this.blockSize, this.cacheSize);
        this.buffer = new Block();
        this.request = new BlockRecord();
        this.context = new BlockInfo();
        this.state = new BlockAddress();
        return;
    }

    private byte[] getCachedBlock(long off) {
        return (byte[]) this.cache.get(off);
    }

    private byte[] loadBlock(long off) throws IOException {
        // Read once into a local. When it is set, both translation paths end in an IOException
        // instead of caching and returning the block; the equal-size path ignores it.
        boolean halted = BlockSourceFlags.halted;
        byte[] block = new byte[this.blockSize];
        long sourceBlock;
        // Sizes that differ must divide evenly, or an IOException reports both sizes.
        if (this.blockSize != this.sourceBlockSize) {
            if (FileSystemStream.log.isDebugEnabled()) {
                FileSystemStream.log.debug(FileSystemStream.strings[9] + this.blockSize + FileSystemStream.strings[11]
                        + this.sourceBlockSize + FileSystemStream.strings[10]);
            }
            if (this.blockSize < this.sourceBlockSize) {
                if (this.sourceBlockSize % this.blockSize == 0) {
                    // Several requested blocks fit into one source block: copy out the matching slice.
                    sourceBlock = off / (this.sourceBlockSize / this.blockSize);
                    // Example: blockSize 1024 and sourceBlockSize 4096 give 4 blocks per source
                    // block, so off 10 reads source block 2 and copies from byte 2048.
                    int offset = (int) (this.blockSize * (off % (this.sourceBlockSize / this.blockSize)));
                    System.arraycopy(this.readFromLayer(sourceBlock), offset, block, 0, this.blockSize);
                    if (!halted) {
                        this.cache.put(off, block);
                        return block;
                    }
                }
                throw new IOException(FileSystemStream.strings[8] + this.blockSize + FileSystemStream.strings[12]
                        + this.sourceBlockSize + "");
            }
            if (this.blockSize > this.sourceBlockSize) {
                if (this.blockSize % this.sourceBlockSize == 0) {
                    // One requested block spans several source blocks: concatenate them.
                    sourceBlock = off * (this.blockSize / this.sourceBlockSize);
                    // Example: blockSize 8192 and sourceBlockSize 4096 give count 2, so off 3
                    // reads source blocks 6 and 7 into bytes 0 and 4096.
                    int count = this.blockSize / this.sourceBlockSize;
                    int index = 0;
                    while (index < count) {
                        System.arraycopy(this.readFromLayer(sourceBlock + index), 0, block,
                                index * this.sourceBlockSize, this.sourceBlockSize);
                        index++;
                        // When halted, the loop stops after the first copy and the partly filled
                        // array is dropped by the throw below.
                        if (halted) {
                            break;
                        }
                    }
                    if (!halted) {
                        this.cache.put(off, block);
                        return block;
                    }
                }
                throw new IOException(FileSystemStream.strings[8] + this.blockSize + FileSystemStream.strings[12]
                        + this.sourceBlockSize + "");
            }
            throw new IOException(FileSystemStream.strings[8] + this.blockSize + FileSystemStream.strings[12]
                    + this.sourceBlockSize + "");
        }
        // With equal sizes the requested number is the source number, and the block is cached
        // under it.
        sourceBlock = off;
        System.arraycopy(this.readFromLayer(sourceBlock), 0, block, 0, this.blockSize);
        this.cache.put(sourceBlock, block);
        return block;
    }

    private byte[] readFromLayer(long blockNum) throws IOException {
        // Both are reset first because every call reuses the same BlockIo and Block.
        this.blockIo.clear();
        this.buffer.reset();
        try {
            // A missing record yields a zero-filled array of the source size instead of an error,
            // so an absent block reads as zeros.
            if (!this.layer.readRecord(blockNum, this.request)) {
                return new byte[this.sourceBlockSize];
            }
        } catch (FileLayerException e) {
            FileSystemStream.log.error(FileSystemStream.strings[1], e);
            throw new IOException(FileSystemStream.strings[1]);
        }
        try {
            // Layer errors and dirty state end the read with an IOException, while a corrupt block
            // is logged as a warning and read as zeros, like a missing record.
            this.blockReader.resolve(this.request, this.context, this.state);
        } catch (FileLayerException e) {
            FileSystemStream.log.error(FileSystemStream.strings[7], e);
            throw new IOException(FileSystemStream.strings[7]);
        } catch (DirtyException e) {
            FileSystemStream.log.error(FileSystemStream.strings[6]);
            throw new IOException(FileSystemStream.strings[1]);
        } catch (CorruptBlockException e) {
            FileSystemStream.log.warn(FileSystemStream.strings[0] + blockNum + FileSystemStream.strings[5]);
            return new byte[this.sourceBlockSize];
        }
        // buffer gets the resolved block info, then the key data, work buffer and sequence, before
        // the Reader and BlockIo run.
        this.context.copyInto(this.buffer);
        this.buffer.setKeyData(this.keyData);
        this.buffer.setBuffer(this.workBuffer);
        this.buffer.setSequence(this.sequence);
        try {
            // The Reader gets the resolved address, the record, the key data, the sequence and the
            // payload; its errors end the read with an IOException.
            this.descriptor.encode(this.state, this.request, true, this.keyData, this.sequence,
                    this.context.getPayload());
        } catch (FileLayerException e) {
            FileSystemStream.log.warn(FileSystemStream.strings[3], e);
            throw new IOException(FileSystemStream.strings[3]);
        } catch (DirtyException e) {
            FileSystemStream.log.error(FileSystemStream.strings[6]);
            throw new IOException(FileSystemStream.strings[1]);
        }
        try {
            // decodeBlock runs before the debug dump and encodeBlock after it; the result is what
            // buffer holds after both.
            this.blockIo.decodeBlock(this.buffer);
            if (FileSystemStream.log.isDebugEnabled()) {
                FileSystemStream.log.debug(FileSystemStream.strings[2] + this.buffer.toString());
            }
            this.blockIo.encodeBlock(this.buffer);
        } catch (FileLayerException e) {
            FileSystemStream.log.error(FileSystemStream.strings[4], e);
            throw new IOException(FileSystemStream.strings[4]);
        }
        // This array belongs to the shared buffer; loadBlock copies it into a fresh array on every
        // path before the next read reuses it.
        return this.buffer.getData();
    }

    @Override
    public synchronized byte[] readBlock(long off) throws IOException {
        byte[] v0_1;
        // A hit returns the stored array without touching the layer; a miss goes through
        // loadBlock, which caches its result unless it throws.
        v0_1 = this.getCachedBlock(off);
        if (v0_1 == null) {
            v0_1 = this.loadBlock(off);
        }
        return v0_1;
    }

    @Override
    public void close() throws IOException {
        // BlockIo is released before the cache is closed, so it is released even if closing the
        // cache fails.
        this.blockIo.release();
        try {
            this.cache.close();
            return;
        } catch (Exception e) {
            String message = e.getMessage();
            // A null message is replaced by the exception's class name, so the IOException text
            // still names the cause.
            if (message == null) {
                message = e.getClass().getName();
            }
            FileSystemStream.log.error(FileSystemStream.strings[13], e);
            throw new IOException(FileSystemStream.strings[14] + message);
        }
    }

    // Reverses the XOR encoding of the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by character position, so index 7 uses the case 2
            // key.
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Results are interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // The table and logger are set when the class initializes, before any constructor or log
        // call runs.
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
        FileSystemStream.log = Logger.getLogger(FileSystemStream.class.getName());
    }
}
