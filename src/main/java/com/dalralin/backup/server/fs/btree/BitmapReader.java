/*
 * Answers whether a block is allocated by reading an on-disk bitmap with one bit per block, packed
 * into 32-bit words and decoded with the header's codec. Each bitmap block covers blockSize block
 * numbers. isAllocated finds the bitmap block that holds a number's bit, reads it and tests that
 * bit. nextIndex and length bound iteration by the header's record id.
 */
package com.dalralin.backup.server.fs.btree;

import java.io.EOFException;
import java.io.IOException;

public class BitmapReader extends com.dalralin.backup.server.fs.AllocationMap {
    protected FileHeader tree;
    protected com.dalralin.backup.server.fs.block.BlockSource source;
    protected com.dalralin.backup.server.fs.ByteCodec bits;
    protected int blockSize;

    public BitmapReader(FileHeader tree,
                        com.dalralin.backup.server.fs.block.BlockSource source) {
        this.tree = tree;
        this.source = source;
        this.bits = tree.getMetadata();
        // Number of bits in one block of getOwner() bytes, at eight per byte; with 4096-byte
        // blocks one bitmap block covers 32768 block numbers.
        this.blockSize = tree.getOwner() << 3;
    }

    @Override
    public boolean isAllocated(long b) throws IOException {
        long aligned = alignedBlock(b);
        if (aligned == -1) {
            throw new EOFException(messages);
        }
        byte[] data = source.readBlock(aligned);
        int index = (int) (b % blockSize);
        // The word offset is the index divided by 32, times 4 bytes. For b = 40000 with blockSize
        // 32768 the index is 7232, which gives word offset 904 and bit 0.
        return ((bits.readUnsignedInt(data, (index / (Integer.SIZE)) * 4) & (1 << (index % (Integer.SIZE)))) != 0);
    }

    @Override
    public long nextIndex(long block) {
        long b = block + 1;
        return b == tree.getRecordId() ? -1 : b;
    }

    @Override
    public long length() throws IOException {
        return tree.getRecordId();
    }

    private long alignedBlock(long b) {
        // Rounds down to the first block number of the group; group zero's bitmap is instead read
        // from the block after the volume's start block.
        long aligned = b / blockSize * blockSize;
        return aligned == 0 ? tree.getVolume().getBlock() + 1 : aligned;
    }

    private static final String messages;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 4 : i % 5 == 1 ? 13 : i % 5 == 2 ? 74 : i % 5 == 3 ? 127 : 75));
        messages = new String(chars).intern();
    }
}
