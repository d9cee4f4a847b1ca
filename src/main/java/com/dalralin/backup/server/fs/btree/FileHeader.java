/*
 * Holds the decoded fields of a fixed 116-byte binary file header and fills them from a byte array
 * in parse. parse relies on the ByteCodec set through setMetadata, so that must be called first.
 * parse picks the byte order, reads unsigned 16- and 32-bit values at fixed offsets, copies the
 * nonce, key and iv byte runs, and then checks the nonce prefix and the version. The other members
 * are plain getters and setters, and the volume descriptor is only stored for callers.
 */
package com.dalralin.backup.server.fs.btree;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.block.BlockDescriptor;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsRecord;

public class FileHeader implements FsRecord {
    /**
     * These long fields, through checksum, take values read as 32-bit words at offsets 0 to 40;
     * long leaves room for the full unsigned range.
     */
    protected long recordId;
    protected long parentId;
    protected long createdTime;
    protected long modifiedTime;
    protected long accessedTime;
    protected long mode;
    protected long size;
    protected long blockCount;
    protected long flags;
    protected long inode;
    protected long checksum;
    /**
     * Owner, group, permissions and attributes come from 16-bit words at offsets 44 to 50; type,
     * level, version and revision come from offsets 68 to 74.
     */
    protected int owner;
    protected int group;
    protected int permissions;
    protected int attributes;
    /**
     * Twelve bytes from header offset 52, which parse decodes as text to check the prefix.
     */
    protected byte[] nonce;
    protected long totalLength;
    protected int type;
    protected int level;
    protected int version;
    protected int revision;
    /**
     * Read from header offsets 76 and 80; this is a header field, not the offset parameter of
     * parse.
     */
    protected long offset;
    protected long length;
    /**
     * Key and iv are sixteen bytes each, copied from offsets 84 and 100; the iv ends at byte 115,
     * which is why parse requires 116 bytes.
     */
    protected byte[] key;
    protected byte[] iv;

    /**
     * parse dereferences this at once, so it must be set beforehand; any byte-order toggle parse
     * makes stays on this shared codec.
     */
    private ByteCodec metadata;
    /**
     * parse never reads this; it is only kept for callers.
     */
    private BlockDescriptor volume;

    public void setMetadata(ByteCodec metadata) {
        this.metadata = metadata;
    }

    public ByteCodec getMetadata() {
        return metadata;
    }

    public BlockDescriptor getVolume() {
        return volume;
    }

    public void setVolume(BlockDescriptor volume) {
        this.volume = volume;
    }

    @Override
    public int getFormat() {
        return 204;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getAccessedTime() {
        return accessedTime;
    }

    public void setAccessedTime(long accessedTime) {
        this.accessedTime = accessedTime;
    }

    public long getMode() {
        return mode;
    }

    public void setMode(long mode) {
        this.mode = mode;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(long blockCount) {
        this.blockCount = blockCount;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public long getInode() {
        return inode;
    }

    public void setInode(long inode) {
        this.inode = inode;
    }

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public int getOwner() {
        return owner;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public int getAttributes() {
        return attributes;
    }

    public void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    private static final String strings[];

    static {
        String values[] = new String[8];
        values[0] = "";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = "";
        values[5] = "";
        values[6] = "";
        values[7] = "";

        // each entry is masked with a repeating five-value XOR key
        for (int n = 0; n < values.length; n++) {
            char chars[] = values[n].toCharArray();
            // The mask cycles with the index mod 5, so index 6 takes the second mask (6 % 5 = 1).
            // parse uses the entries as messages, a charset name and nonce prefixes.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            values[n] = new String(chars).intern();
        }
        strings = values;
    }

    @Override
    public void parse(byte[] header, int offset)
            throws FsException {
        // Every field lies within 116 bytes of offset, so for offset 10 the array needs at least
        // 126 bytes; shorter input fails before any field or the codec changes.
        if (header.length < offset + 116) {
            throw new FsException(strings[1]);
        }

        // a version field above 255 means the header uses the other byte order
        if (metadata.readUInt16(header, offset + 72) > 255) {
            // For example, a version of 2 stored in the other order reads as 512 (0x0200), which
            // is above 255, so the order is toggled and the read at 438 then yields 2.
            metadata.setBigEndian(!metadata.isBigEndian());
        }

        // Every read uses the codec's current order, so the toggle above has to come first or
        // every multi-byte field would come out byte-swapped.
        setRecordId(metadata.readUInt32(header, offset + 0));
        setParentId(metadata.readUInt32(header, offset + 4));
        setCreatedTime(metadata.readUInt32(header, offset + 8));
        setModifiedTime(metadata.readUInt32(header, offset + 12));
        setAccessedTime(metadata.readUInt32(header, offset + 16));
        setMode(metadata.readUInt32(header, offset + 20));
        setSize(metadata.readUInt32(header, offset + 24));
        setBlockCount(metadata.readUInt32(header, offset + 28));
        setFlags(metadata.readUInt32(header, offset + 32));
        setInode(metadata.readUInt32(header, offset + 36));
        setChecksum(metadata.readUInt32(header, offset + 40));
        setOwner(metadata.readUInt16(header, offset + 44));
        setGroup(metadata.readUInt16(header, offset + 46));
        setPermissions(metadata.readUInt16(header, offset + 48));
        setAttributes(metadata.readUInt16(header, offset + 50));
        // New arrays are allocated on each parse, so arrays returned earlier by getNonce, getKey
        // or getIv are not overwritten.
        nonce = new byte[12];
        System.arraycopy(header, offset + 52, nonce, 0, 12);
        setTotalLength(metadata.readUInt32(header, offset + 64));
        setType(metadata.readUInt16(header, offset + 68));
        setLevel(metadata.readUInt16(header, offset + 70));
        setVersion(metadata.readUInt16(header, offset + 72));
        setRevision(metadata.readUInt16(header, offset + 74));
        setOffset(metadata.readUInt32(header, offset + 76));
        setLength(metadata.readUInt32(header, offset + 80));
        key = new byte[16];
        System.arraycopy(header, offset + 84, key, 0, 16);
        iv = new byte[16];
        System.arraycopy(header, offset + 100, iv, 0, 16);

        // Any exception in this block is caught below, including the FsException for a bad prefix
        // or version and an unsupported charset. It is rethrown as one FsException with the
        // strings[6] message, so callers must inspect the cause for the detail.
        try {
            String nonceValue = new String(nonce, strings[3]);
            // The nonce passes if it starts with any of three accepted prefixes; all fields are
            // already assigned at this point, so a rejected header still leaves them overwritten.
            if (!nonceValue.startsWith(strings[5]) &&
                    !nonceValue.startsWith(strings[4]) &&
                    !nonceValue.startsWith(strings[0])) {
                throw new FsException(strings[2] + nonceValue);
            }
            // Only versions 0, 1 and 2 are accepted.
            if (version > 2 || version < 0) {
                throw new FsException(strings[7] + version);
            }
        } catch (Exception e) {
            FsException e2 = new FsException(strings[6]);
            e2.initCause(e);
            throw e2;
        }
    }

}
