/*
 * Reads a tree-structured file system from a block source. init decodes the volume header and sets
 * up a node cache and an allocation bitmap, and later calls walk the tree by key. Lookups descend
 * from the root block through internal nodes to a leaf, recording parent links along the way, and
 * fall back to the next leaf when the first has no match. The file, directory and link readers
 * build keys from an inode's high and low parts and repeat lookups to gather extents, data items
 * or directory entries, and getItem chooses among them by the mode's file-type bits.
 */
package com.dalralin.backup.server.fs.btree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeFileSystem extends com.dalralin.backup.server.fs.AbstractFileSystem implements com.dalralin.backup.server.fs.FileSystem {
    private com.dalralin.backup.server.fs.block.BlockSource source;
    private FileHeader tree;
    private com.dalralin.backup.server.fs.block.BlockCache cache;
    private com.dalralin.backup.server.fs.ByteCodec bitmap;
    private com.dalralin.backup.server.fs.BlockIterator freeSpace;
    public static final String EMPTY = "";


    @Override
    public com.dalralin.backup.server.fs.FsRecord init(com.dalralin.backup.server.fs.block.BlockSource source) throws com.dalralin.backup.server.fs.FsException, IOException {

        com.dalralin.backup.server.fs.block.BlockDescriptor volume = new com.dalralin.backup.server.fs.block.BlockDescriptor();

        this.source = source;
        cache = new com.dalralin.backup.server.fs.block.BlockCache(4096, 20 << 12);

        // The header is read at a fixed 4096-byte block size, before the volume's own block size
        // is known.
        source.setBlockSize(4096);

        // construct volume
        bitmap = new com.dalralin.backup.server.fs.ByteCodec();
        // The little-endian codec is shared through the header, so BitmapReader and the nodes
        // decode with the same byte order.
        bitmap.setBigEndian(false);
        tree = new FileHeader();
        tree.setMetadata(bitmap);

        // Block 16 at 4096 bytes per block is byte 65536, where the header is parsed.
        tree.parse(source.readBlock(4 << 2), 0);

        // Expresses that same byte 65536 in the volume's own block units; with 1024-byte blocks
        // this is block 64.
        volume.setBlock((65536 / tree.getOwner()));
        volume.setOffset(0);
        volume.setLength(tree.getFormat());
        volume.setBlockSize(tree.getOwner());

        tree.setVolume(volume);

        // From here on, block numbers given to source count in the volume's block size. This must
        // come after the header read and before the bitmap reader is built.
        source.setBlockSize(tree.getOwner());

        freeSpace = new BitmapReader(tree, source);

        return tree;
    }

    @Override
    public com.dalralin.backup.server.fs.block.BlockSource getStorage() {
        return source;
    }

    public com.dalralin.backup.server.fs.ByteCodec getBitmap() {
        return bitmap;
    }

    @Override
    public com.dalralin.backup.server.fs.BlockIterator getBlockIterator() {
        return freeSpace;
    }

    @Override
    public void init() throws IOException {
        // Closes the block source that every read in this class goes through.
        source.close();
    }

    @Override
    public com.dalralin.backup.server.fs.InodePointer getRoot() {
        // Fixed key with high 1 and low 2; offset 0 and kind 0 match what parseId and newId give
        // inode keys.
        FileKey handle = new FileKey();
        handle.setHigh(1);
        handle.setLow(2);
        handle.setOffset(0);
        handle.setKind(0);

        return handle;
    }

    protected Node readNode(int block) throws IOException, com.dalralin.backup.server.fs.FsException {
        // Nodes are cached by block number, so repeated descents share one Node object per block,
        // and each descent overwrites that object's parent link.
        Node node = (Node) cache.get(block);
        if (node == null) {
            byte[] data = source.readBlock(block);
            node = Node.parse(tree, block, data, 0);
            cache.put(block, node);
        }
        // Checked on every call, cached or not, so a node whose stored block number differs from
        // where it was read is rejected.
        if (node.getBlockNumber() != block) {
            throw new com.dalralin.backup.server.fs.FsException(messages[1]);
        }
        return node;
    }

    @Override
    public String getName() {
        return EMPTY;
    }

    @Override
    public com.dalralin.backup.server.fs.Inode getHandle(com.dalralin.backup.server.fs.InodePointer handle) throws com.dalralin.backup.server.fs.FsException, IOException {
        // A null lookup result passes through the cast as null, while a non-inode entry fails the
        // cast.
        return (InodeEntry) lookup((Key) handle);
    }

    public IndexNode findLeaf(Key key) throws com.dalralin.backup.server.fs.FsException, IOException {
        // The root block number comes from the header's getCreatedTime value.
        Node node = readNode((int) tree.getCreatedTime());
        while ((node instanceof InternalNode)) {
            ChildRef c = ((InternalNode) node).lookupChild(key);
            int block = (int) c.getBlock();
            Node child = readNode(block);
            // nextSibling climbs these parent links later, so leaves must be reached through
            // findLeaf or findChild.
            child.setParent(node);
            node = child;
        }
        return (IndexNode) node;
    }


    /**
     * Descends from block always through the first child entry, returning the leftmost leaf under
     * it with parent links set along the way.
     */
    public IndexNode findChild(Node parent, int block) throws com.dalralin.backup.server.fs.FsException, IOException {
        Node node = readNode(block);
        node.setParent(parent);
        while ((node instanceof InternalNode)) {
            InternalNode n = (InternalNode) node;
            ChildRef c = n.getEntries()[0];
            block = (int) c.getBlock();
            Node child = readNode(block);
            child.setParent(node);
            node = child;
        }
        return (IndexNode) node;
    }

    public IndexNode nextSibling(IndexNode n) throws com.dalralin.backup.server.fs.FsException, IOException {
        int block = n.getBlockNumber();
        InternalNode parent = (InternalNode) n.getParent();
        if (parent == null) {
            return null;
        }
        /* find next child */

        ChildRef[] children;
        // Climbs while the current block is its parent's last child; reaching the root this way
        // means n was the rightmost leaf, so null is returned.
        do {
            children = parent.getEntries();
            if (block == (int) children[children.length - 1].getBlock()) {
                block = parent.getBlockNumber();
                parent = (InternalNode) parent.getParent();
                if (parent == null) {
                    return null;
                }
            } else {
                break;
            }
        } while (true);

        // At this level the block is known not to be last, so children[i + 1] exists, and its
        // leftmost leaf is the next leaf in key order.
        for (int i = 0; i < children.length; i++) {
            ChildRef child = children[i];
            if (block == (int) child.getBlock()) {
                ChildRef sibling = children[i + 1];
                block = (int) sibling.getBlock();
                return findChild(parent, block);
            }
        }

        // Reached only when the block is not listed among its parent's children.
        throw new com.dalralin.backup.server.fs.FsException(messages[4]);
    }

    public Entry lookup(Key key) throws com.dalralin.backup.server.fs.FsException, IOException {
        IndexNode node = findLeaf(key);
        // Entries are decoded from a fresh read of the leaf's block, not from the cached node.
        Entry e = node.findEntry(source.readBlock(node.getBlockNumber()), 0, key);
        if (e == null) {
            // Only one following leaf is tried; if it is absent the result is null, otherwise its
            // findEntry result, which may itself be null.
            node = nextSibling(node);
            if (node == null) {
                return null;
            }

            e = node.findEntry(source.readBlock(node.getBlockNumber()), 0, key);
        }

        return e;
    }

    public com.dalralin.backup.server.fs.FileEntry openFile(InodeEntry inode) throws com.dalralin.backup.server.fs.FsException, IOException {
        return new ContentReader((FileData) readFile(inode));
    }

    public com.dalralin.backup.server.fs.DataNode readFile(InodeEntry inode) throws com.dalralin.backup.server.fs.FsException, IOException {
        // i.   create file data node
        // ii.  pull DataBlock entries and add them to file data node
        // iii. pull Extent entries and add them to file data node

        Key search = new FileKey();
        // The search key reuses the inode's high and low parts with kind 1 and offset 0, the first
        // byte of content.
        search.setHigh(inode.getHeader().getKey().getHigh());
        search.setLow(inode.getHeader().getKey().getLow());
        search.setOffset(0);
        search.setKind(1);
        long fileSize = inode.getSize();
        long remain = fileSize;

        FileData data = new FileData(remain, source);
        while (remain > 0) {
            Entry e = lookup(search);
            // A result with a different low part belongs to another object, meaning the file's
            // items ended before its size was covered.
            if (e.getHeader().getKey().getLow() != search.getLow()) {
                throw new com.dalralin.backup.server.fs.FsException(messages[2]);
            }

            int block = 0;
            if (e instanceof ExtentEntry) {
                ExtentEntry x = (ExtentEntry) e;
                block = x.getRunCount();
                data.addExtent(x);
                // Extents count whole blocks. With size 10000 and 4096-byte blocks, a 2-run extent
                // leaves remain at 1808, and the next search offset becomes 8192.
                remain -= tree.getOwner() * block;
            }

            if (e instanceof DataEntry) {
                DataEntry x = (DataEntry) e;
                data.addData(x);
                remain -= e.getHeader().getItemLength();
            }

            // The next lookup's offset is the number of bytes already accounted for.
            search.setOffset(fileSize - remain);
        }

        return data;
    }

    public com.dalralin.backup.server.fs.FsDirectory readDirectory(InodeEntry dir) throws com.dalralin.backup.server.fs.FsException, IOException {
        Key key = new FileKey();
        key.setHigh(dir.getHeader().getKey().getHigh());
        key.setLow(dir.getHeader().getKey().getLow());
        // Directory items use kind 3 starting at offset 1, and the loop stops once their item
        // lengths add up to the directory's size.
        key.setOffset(1);
        key.setKind(3);

        long len = dir.getSize();
        DirectoryList directory = new DirectoryList(source);
        while (len > 0) {
            DirectoryEntry e = (DirectoryEntry) lookup(key);
            directory.add(e);
            len -= e.getHeader().getItemLength();
            try {
                // The found key is cloned so that advancing the offset does not change the key
                // held by the entry just added.
                key = (Key) e.getHeader().getKey().clone();
            } catch (CloneNotSupportedException exc) {
                throw new com.dalralin.backup.server.fs.FsException(messages[3]);
            }
            key.setOffset(key.getPosition() + 1);
        }

        return directory;
    }

    public com.dalralin.backup.server.fs.BlockStore openLink(InodeEntry inode) throws com.dalralin.backup.server.fs.FsException, IOException {
        return new BlockStoreImpl(inode);
    }

    @Override
    public com.dalralin.backup.server.fs.InodePointer parseId(String handle) throws com.dalralin.backup.server.fs.FsException, IOException {
        FileKey key = new FileKey();
        // The first two fields of the split handle become high and low, parsed as decimal longs;
        // fewer fields or non-numeric text throw.
        String[] ids = handle.split(EMPTY);
        key.setHigh(Long.parseLong(ids[0]));
        key.setLow(Long.parseLong(ids[1]));
        key.setOffset(0);
        key.setKind(0);

        return key;
    }

    @Override
    public Iterator entryIterator() {
        return new NodeIterator(this);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List listChildren(com.dalralin.backup.server.fs.Inode inode) throws com.dalralin.backup.server.fs.FsException, IOException {
        List list = new ArrayList();

        // The returned list holds the item itself when it is an FsEntry and is empty otherwise.
        com.dalralin.backup.server.fs.FileObject item = getItem(inode);

        if (item instanceof com.dalralin.backup.server.fs.FsEntry) {
            list.add((com.dalralin.backup.server.fs.FsEntry) item);
        }

        return list;
    }

    @Override
    public com.dalralin.backup.server.fs.FileObject getItem(com.dalralin.backup.server.fs.Inode inode) throws com.dalralin.backup.server.fs.FsException, IOException {
        InodeEntry entry = (InodeEntry) inode;
        int mode = inode.getMode();

        // file type bits of the mode
        switch (mode & 0xf000) {
            // These are the POSIX file-type codes: 0x6000 block and 0x2000 character devices,
            // 0x4000 directory, 0x1000 FIFO, 0xA000 symbolic link, 0x8000 regular file, 0xC000
            // socket. Link content comes back through ContentReader, while a regular file comes
            // back as the bare data node.
            case 24576:
            case 8192:
                return openLink(entry);
            case 16384:
                return readDirectory(entry);
            case 4096:
                return new FifoEntry();
            case 40960:
                return openFile(entry);
            case 32768:
                return readFile(entry);
            case 49152:
                return new SocketEntry();
        }

        throw new com.dalralin.backup.server.fs.FsException(messages[0] + (mode & 0xf000));
    }


    @Override
    public void setOptions(Map bo) {
    }

    @Override
    public com.dalralin.backup.server.fs.InodePointer newId(long handle) {
        // High is the upper 32 bits taken by an arithmetic shift, so a negative handle gives a
        // negative high, and low is the lower 32 bits; 0x500000007 gives high 5 and low 7.
        long high = new Long(handle >> (Integer.SIZE));
        long low = new Long(handle & 0xffffffffl);
        FileKey key = new FileKey();
        key.setHigh(high);
        key.setLow(low);
        key.setOffset(0);
        key.setKind(0);
        return key;
    }

    private static final String[] messages;

    static {
        int i = 0;
        String[] strings = new String[5];

        char[] chars;
        strings[i++] = "";
        strings[i++] = "";
        strings[i++] = "";
        strings[i++] = "";
        strings[i++] = "";

        for (i = 0; i < strings.length; i++) {
            for (int k = 0, n = (chars = strings[i].toCharArray()).length; k < n; k++)
                chars[k] = (char) (chars[k] ^ (k % 5 == 0 ? 79 : k % 5 == 1 ? 79 : k % 5 == 2 ? 59 : k % 5 == 3 ? 26 : 88));
            strings[i] = new String(chars).intern();
        }

        messages = strings;
    }
}
