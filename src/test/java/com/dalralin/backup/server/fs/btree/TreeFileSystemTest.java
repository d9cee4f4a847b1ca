package com.dalralin.backup.server.fs.btree;

import static com.dalralin.backup.server.fs.LittleEndian.put16;
import static com.dalralin.backup.server.fs.LittleEndian.put32;
import static com.dalralin.backup.server.fs.LittleEndian.put64;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.block.RandomAccessBlockReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReiserFS 3 structures built byte by byte (no mkreiserfs here).
 */
public class TreeFileSystemTest {
	private static final int BLOCK = 4096;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a 3.6 key. */
	private static void key(byte[] b, int at, long dir, long object, long offset, int type) {
		put32(b, at, dir);
		put32(b, at + 4, object);
		put64(b, at + 8, offset | ((long) type << 60));
	}

	private static Key key(long dir, long object, long offset, int type) {
		Key k = new Key();
		k.setHigh(dir);
		k.setLow(object);
		k.setOffset(offset);
		k.setKind(type);
		return k;
	}

	private static FileHeader header() {
		FileHeader h = new FileHeader();
		h.setMetadata(new ByteCodec());
		return h;
	}

	/** Adds item i of a leaf: header, then body at the given location. */
	private static void item(byte[] leaf, int i, long dir, long object, long offset, int type, int location, byte[] body) {
		int at = 24 + i * 24;
		key(leaf, at, dir, object, offset, type);
		put16(leaf, at + 18, body.length);
		put16(leaf, at + 20, location);
		put16(leaf, at + 22, 1);
		System.arraycopy(body, 0, leaf, location, body.length);
	}

	@Test
	public void readsBothKeyFormatsInTreeOrder() {
		byte[] b = new byte[32];
		key(b, 0, 1, 5, 4097, 2);
		put32(b, 16, 1);
		put32(b, 20, 5);
		put32(b, 24, 4097);
		put32(b, 28, 0xFFFFFFFFL); // 3.5 "uniqueness" of a direct item
		Key v2 = new Key();
		v2.load(new ByteCodec(), b, 0);
		Key v1 = new Key();
		v1.load(new ByteCodec(), b, 16);
		assertEquals(2, v1.getType());
		assertEquals(4097, v1.getPosition());
		assertEquals(0, v1.compare(v2));
		assertTrue(key(1, 5, 0, 0).compare(key(1, 5, 1, 1)) > 0);
		assertTrue(key(1, 5, 1, 1).compare(key(1, 4, 9, 3)) < 0);
		assertTrue(key(2, 0, 0, 0).compare(key(1, 9, 9, 3)) < 0);
	}

	@Test
	public void findsItemsOfALeafAndReadsAFile() throws Exception {
		byte[] leaf = new byte[BLOCK];
		put16(leaf, 0, 1);
		put16(leaf, 2, 3);
		byte[] stat = new byte[44];
		put16(stat, 0, 0x81A4);
		put64(stat, 8, BLOCK + 10);
		put32(stat, 16, 1000);
		put32(stat, 20, 100);
		put32(stat, 28, 1234);
		byte[] pointers = new byte[4];
		put32(pointers, 0, 2);
		byte[] tail = "0123456789\0\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII);
		item(leaf, 0, 1, 5, 0, 0, 4000, stat);
		item(leaf, 1, 1, 5, 1, 1, 3990, pointers);
		item(leaf, 2, 1, 5, BLOCK + 1, 2, 3970, tail);
		byte[] body = new byte[BLOCK];
		for (int i = 0; i < BLOCK; i++) {
			body[i] = (byte) (i * 7);
		}
		File img = this.tmp.newFile();
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.write(new byte[BLOCK]);
			f.write(leaf);
			f.write(body);
		}
		IndexNode node = (IndexNode) Node.parse(header(), 1, leaf, 0);
		InodeEntry inode = (InodeEntry) node.findEntry(leaf, 0, key(1, 5, 0, 0));
		assertEquals(0x81A4, inode.getMode());
		assertEquals(BLOCK + 10, inode.getSize());
		assertEquals(1000, inode.getUid());
		assertEquals(1234, inode.getModifiedTime());
		// the first item at or after the key
		ExtentEntry extent = (ExtentEntry) node.findEntry(leaf, 0, key(1, 5, 0, 1));
		DataEntry direct = (DataEntry) node.findEntry(leaf, 0, key(1, 5, BLOCK, 1));
		assertNull(node.findEntry(leaf, 0, key(1, 6, 0, 0)));
		try (RandomAccessFile f = new RandomAccessFile(img, "r")) {
			FileData data = new FileData(inode.getSize(), new RandomAccessBlockReader(f, BLOCK));
			data.addExtent(extent);
			data.addData(direct);
			Node2 in = data.getNode2();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1000];
			int n;
			while ((n = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, n);
			}
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.write(body);
			expected.write("0123456789".getBytes(StandardCharsets.US_ASCII));
			assertArrayEquals(expected.toByteArray(), out.toByteArray());
		}
	}

	@Test
	public void internalNodesRouteKeysToChildren() throws Exception {
		byte[] block = new byte[BLOCK];
		put16(block, 0, 2);
		put16(block, 2, 1);
		key(block, 24, 1, 5, 0, 0);
		put32(block, 40, 7);
		put32(block, 48, 8);
		InternalNode node = (InternalNode) Node.parse(header(), 3, block, 0);
		assertEquals(7, node.lookupChild(key(1, 4, 100, 2)).getBlock());
		assertEquals(8, node.lookupChild(key(1, 5, 0, 0)).getBlock());
		assertEquals(8, node.lookupChild(key(2, 1, 0, 0)).getBlock());
		put16(block, 0, 0);
		try {
			Node.parse(header(), 3, block, 0);
			fail();
		} catch (FsException expected) {
		}
	}

	/**
	 * The super block's magic is decoded with a charset whose name is hidden
	 * (blank), so a ReiserFS volume is never recognised.
	 */
	@Test
	public void superBlockStopsAtTheBlankCharset() throws Exception {
		byte[] sb = new byte[BLOCK];
		put32(sb, 0, 32768);
		put32(sb, 8, 8211);
		put16(sb, 44, BLOCK);
		System.arraycopy("ReIsEr2Fs".getBytes(StandardCharsets.US_ASCII), 0, sb, 52, 9);
		put16(sb, 72, 2);
		File img = this.tmp.newFile();
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.seek(16 * BLOCK);
			f.write(sb);
		}
		try (RandomAccessFile f = new RandomAccessFile(img, "r")) {
			new TreeFileSystem().init(new RandomAccessBlockReader(f, BLOCK));
			fail();
		} catch (FsException e) {
			assertTrue(e.getCause() instanceof UnsupportedEncodingException);
		}
	}
}
