/*
 * Holds the owner, group, modification time, mode, type and name of one record, and decodes them
 * from a byte image through a codec. The fixed fields sit in 16-byte slots selected by offset,
 * while the name is decoded as a separate string from the same image.
 */
package com.dalralin.backup.server.fs.btree;

public class RecordHeader {
    protected long uid, gid, mtime;
    protected int mode, type;
    protected String name;
    /**
     * Width of one fixed slot: uid at 0, gid at 4, mtime at 8, mode at 12 and type at 14, all
     * relative to start + offset * 16. With offset 2 the slot starts 32 bytes past start.
     */
    private int entrySize = 16;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void load(com.dalralin.backup.server.fs.ByteCodec bitmap, byte[] data, int start, int offset, int len) throws com.dalralin.backup.server.fs.FsException {
        setUid(bitmap.readUnsignedInt(data, start + offset * entrySize + 0));
        setGid(bitmap.readUnsignedInt(data, start + offset * entrySize + 4));
        setMtime(bitmap.readUnsignedInt(data, start + offset * entrySize + 8));
        setMode(bitmap.readUnsignedShort(data, start + offset * entrySize + 12));
        // 16 - 2 places the two-byte type right after the mode, at slot offset 14.
        setType(bitmap.readUnsignedShort(data, start + offset * entrySize + (4 << 2) - (Integer.SIZE >> 4)));

        try {
            // The name starts getMode() bytes past start, not past the slot, and spans len -
            // getMode() bytes, so the mode must already be set by the lines above.
            name = new String(data, start + getMode(), len - getMode(), messages[1]);

            // cut the name at the first zero character
            int index = name.indexOf('\000');
            // A zero character at position 0 is left in place, since only a positive index
            // triggers the cut.
            if (index > 0) {
                name = name.substring(0, index);
            }
        } catch (Exception e) {
            // Any decoding failure, such as a range outside data or an unsupported charset, is
            // rethrown as an FsException that keeps the original as its cause.
            com.dalralin.backup.server.fs.FsException x = new com.dalralin.backup.server.fs.FsException(messages[0]);
            x.initCause(e);
            throw x;
        }
    }

    private static final String[] messages;

    static {
        int i = 0;
        String[] strings = new String[2];

        char[] chars;
        strings[i++] = "";
        strings[i++] = "";

        for (i = 0; i < strings.length; i++) {
            for (int k = 0, n = (chars = strings[i].toCharArray()).length; k < n; k++)
                chars[k] = (char) (chars[k] ^ (k % 5 == 0 ? 5 : k % 5 == 1 ? 113 : k % 5 == 2 ? 77 : k % 5 == 3 ? 120 : 16));
            strings[i] = new String(chars).intern();
        }

        messages = strings;
    }

}
