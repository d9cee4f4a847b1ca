/*
 * Leaf node of the tree that, once loaded, holds the item headers read from its block and turns a
 * matching header into a typed entry. findEntry scans the headers in stored order for the first
 * whose key compares at or below the search key. createEntry then picks the entry class by that
 * key's type, 0 to 3, and throws for any other type.
 */
package com.dalralin.backup.server.fs.btree;

public class IndexNode extends Node {
    protected ItemHeader[] children;

    public IndexNode(FileHeader tree, int blockNumber) {
        super(tree, blockNumber);
    }

    public ItemHeader[] getChildren() {
        return children;
    }

    public void setChildren(ItemHeader[] children) {
        this.children = children;
    }

    /**
     * Returns null when no header matches, including when the node has no children; children must
     * be set or loaded before this is called.
     */
    public Entry findEntry(byte[] b, int start, Key key) throws com.dalralin.backup.server.fs.FsException {
        for (int i = 0; i < children.length; i++) {
            ItemHeader ref = children[i];
            if (ref.getKey().compare(key) <= 0) {
                return createEntry(b, start, ref);
            }
        }

        return null;
    }

    public Entry createEntry(byte[] b, int start, ItemHeader ref) throws com.dalralin.backup.server.fs.FsException {
        switch (ref.getKey().getType()) {
            case 0:
                return InodeEntry.create(b, start, this, ref);
            case 1:
                return new ExtentEntry(b, start, this, ref);
            case 2:
                return new DataEntry(b, start, this, ref);
            case 3:
                return new DirectoryEntry(b, start, this, ref);
        }
        throw new com.dalralin.backup.server.fs.FsException(messages + ref.getKey().getType());
    }

    @Override
    public void load(byte[] image, int start) throws com.dalralin.backup.server.fs.FsException {
        // The superclass load must run first because the entry count and header size used below
        // come from it.
        super.load(image, start);

        children = new ItemHeader[getEntryCount()];

        // Throwaway header used only to learn the fixed size of one item header, which is the
        // stride between consecutive headers after the node header.
        ItemHeader ref = new ItemHeader();
        int len = ref.getSize();
        start += getHeaderSize();

        for (int i = 0; i < getEntryCount(); i++) {
            ref = new ItemHeader();
            // Every item header shares this node's header object and is read at start + headerSize
            // + len * i.
            ref.setHeader(this.header);
            ref.setOffset(entryOffset(getHeaderSize(), ref.getSize()));
            ref.load(image, start + len * i);

            children[i] = ref;
        }
    }

    private static final String messages;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 14 : i % 5 == 1 ? 31 : i % 5 == 2 ? 119 : i % 5 == 3 ? 8 : 86));
        messages = new String(chars).intern();
    }

}
