/*
 * Reads fixed-size blocks from a RandomAccessFile, where block n starts at baseOffset plus n times
 * blockSize, and keeps each block read in a BlockCache so that repeated reads of the same number
 * skip the file. readBlock checks the cache first and on a miss calls readFromFile, which seeks,
 * reads one full block and caches it.
 */
package com.dalralin.backup.server.fs.block;

import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessBlockReader implements BlockSource {
    protected RandomAccessFile file;
    protected int blockSize;
    protected BlockCache cache;
    /**
     * Byte position of block 0 in the file; the two-argument constructor passes 0.
     */
    protected long baseOffset;
    /**
     * Capacity passed to the BlockCache.
     */
    private static final int CACHE_SIZE = 1048576;
    private static final String closeError;

    public RandomAccessBlockReader(RandomAccessFile randomAccess, int blockSize) {
        this(randomAccess, blockSize, 0L);
        return;
    }

    public RandomAccessBlockReader(RandomAccessFile randomAccess, int blockSize, long offset) {
        this.file = randomAccess;
        this.blockSize = blockSize;
        this.baseOffset = offset;
        this.cache = new BlockCache(blockSize, CACHE_SIZE);
        return;
    }

    @Override
    public int getBlockSize() {
        return this.blockSize;
    }

    @Override
    public synchronized void setBlockSize(int blockSize) {
        this.cache.setBlockSize(blockSize);
        this.blockSize = blockSize;
        return;
    }

    private byte[] getCachedBlock(long off) {
        return (byte[]) this.cache.get(off);
    }

    private byte[] readFromFile(long blockNum) throws IOException {
        byte[] v0 = new byte[this.blockSize];
        // Example: blockSize 512, baseOffset 100 and block 3 seek to 1636; the product is computed
        // as a long, so large block numbers do not wrap.
        this.file.seek((blockNum * ((long) this.blockSize)) + this.baseOffset);
        // readFully throws EOFException if the file ends before a full block, and nothing is
        // cached in that case.
        this.file.readFully(v0);
        this.cache.put(blockNum, v0);
        return v0;
    }

    @Override
    public synchronized byte[] readBlock(long blockNum) throws IOException {
        byte[] v0 = this.getCachedBlock(blockNum);
        if (v0 == null) {
            v0 = this.readFromFile(blockNum);
        }
        return v0;
    }

    @Override
    public void close() throws IOException {
        // The file is closed before the cache, so it stays closed even if closing the cache fails;
        // that failure becomes an IOException with the closeError text.
        this.file.close();
        try {
            this.cache.close();
            return;
        } catch (Exception e) {
            throw new IOException(RandomAccessBlockReader.closeError);
        }
    }

    // Reverses the XOR encoding of the stored string.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Five keys cycle by character position, so index 5 uses the case 0 key.
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        closeError = decode("");
    }
}
