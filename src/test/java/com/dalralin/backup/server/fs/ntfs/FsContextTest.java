package com.dalralin.backup.server.fs.ntfs;

import static com.dalralin.backup.server.fs.LittleEndian.put16;
import static com.dalralin.backup.server.fs.LittleEndian.put32;
import static com.dalralin.backup.server.fs.LittleEndian.put64;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.alternate.AlternateFileSystem;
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
 * NTFS structures built byte by byte (no mkntfs here).
 */
public class FsContextTest {
	private static final int CLUSTER = 1024;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static FormatSpec spec() {
		FormatSpec spec = new FormatSpec();
		spec.setVolume(new ByteCodec());
		spec.setBytesPerSector(512);
		spec.setSectorsPerBlock(2);
		spec.setClusterCount(-10);
		return spec;
	}

	/**
	 * A 1024-byte file record: $STANDARD_INFORMATION, then a non-resident
	 * $DATA of 3172 bytes over clusters 3-4, a sparse cluster and cluster 2.
	 * The last two bytes of each sector are moved into the update sequence
	 * array.
	 */
	private static byte[] record() {
		byte[] r = new byte[1024];
		put32(r, 0, 0x454C4946L);
		put16(r, 4, 48);
		put16(r, 6, 3);
		put16(r, 20, 56);
		put16(r, 22, 1);
		put32(r, 24, 216);
		put32(r, 28, 1024);
		int at = 56;
		put32(r, at, 0x10);
		put32(r, at + 4, 72);
		put16(r, at + 10, 24);
		put32(r, at + 16, 48);
		put16(r, at + 20, 24);
		put64(r, at + 24 + 8, 131000000000000000L);
		put32(r, at + 24 + 32, 0x20);
		at = 128;
		put32(r, at, 0x80);
		put32(r, at + 4, 80);
		r[at + 8] = 1;
		put16(r, at + 10, 64);
		put16(r, at + 14, 1);
		put64(r, at + 24, 3);
		put16(r, at + 32, 64);
		put64(r, at + 40, 4 * CLUSTER);
		put64(r, at + 48, 3 * CLUSTER + 100);
		put64(r, at + 56, 3 * CLUSTER + 100);
		byte[] runs = { 0x11, 2, 3, 0x01, 1, 0x11, 1, (byte) 0xFF, 0 };
		System.arraycopy(runs, 0, r, at + 64, runs.length);
		put32(r, 208, 0xFFFFFFFFL);
		r[510] = (byte) 0xAB;
		r[511] = (byte) 0xCD;
		put16(r, 48, 7);
		for (int sector = 1; sector <= 2; sector++) {
			int end = sector * 512 - 2;
			r[48 + sector * 2] = r[end];
			r[49 + sector * 2] = r[end + 1];
			put16(r, end, 7);
		}
		return r;
	}

	@Test
	public void readsAFileRecordAndItsRuns() throws Exception {
		File img = this.tmp.newFile();
		byte[] clusters = new byte[5 * CLUSTER];
		for (int i = 0; i < clusters.length; i++) {
			clusters[i] = (byte) (i / CLUSTER * 16 + i % 13);
		}
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.write(clusters);
		}
		try (RandomAccessFile f = new RandomAccessFile(img, "r")) {
			FsContext context = new FsContext(spec(), new RandomAccessBlockReader(f, CLUSTER), 42);
			context.setRecord(new ByteCodec());
			context.parse(record(), 0);
			assertEquals((byte) 0xAB, context.getBuffer()[510]);
			FsNodeAttributes inode = new FsNodeAttributes(context);
			assertEquals(0x8000 | 0x92 | 0x100 | 0x20, inode.getMode());
			assertEquals(3 * CLUSTER + 100, inode.getSize());
			// 100 ns units since 1601 come back as seconds since 1970
			assertEquals(131000000000000000L / 10000000L - 11644473600L, inode.getModifiedTime());
			Node2 in = context.findAttribute(128, "").getNode2();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[700];
			int n;
			while ((n = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, n);
			}
			byte[] expected = new byte[3 * CLUSTER + 100];
			System.arraycopy(clusters, 3 * CLUSTER, expected, 0, 2 * CLUSTER);
			System.arraycopy(clusters, 2 * CLUSTER, expected, 3 * CLUSTER, 100);
			assertArrayEquals(expected, out.toByteArray());
		}
	}

	@Test
	public void rejectsATornRecord() throws Exception {
		byte[] r = record();
		r[1022] = 8;
		FsContext context = new FsContext(spec(), null, 42);
		context.setRecord(new ByteCodec());
		try {
			context.parse(r, 0);
			fail();
		} catch (FsException expected) {
		}
	}

	@Test
	public void readsIndexEntries() throws Exception {
		byte[] v = new byte[152];
		put32(v, 0, 0x30);
		put32(v, 8, 4096);
		put32(v, 16, 16);
		put32(v, 20, 16 + 88 + 16);
		put32(v, 24, 16 + 88 + 16);
		int at = 32;
		put64(v, at, 64 | (1L << 48));
		put16(v, at + 8, 88);
		put16(v, at + 10, 68);
		put64(v, at + 16, 5);
		v[at + 16 + 64] = 1;
		v[at + 16 + 65] = 1;
		System.arraycopy("a".getBytes(StandardCharsets.UTF_16LE), 0, v, at + 16 + 66, 2);
		at += 88;
		put16(v, at + 8, 16);
		put16(v, at + 12, RecordHeader.FLAG_HAS_PAYLOAD);
		AttributeReader reader = new AttributeReader();
		reader.setRecord(new ByteCodec());
		reader.load(new Node2(v));
		assertEquals(4096, reader.getIndexBlockSize());
		assertEquals(0, reader.getHeader().getFlags());
		assertEquals(2, reader.getRecords().size());
		RecordHeader entry = (RecordHeader) reader.getRecords().get(0);
		assertTrue(entry.isValid());
		assertEquals(64, entry.getOffset());
		assertEquals("a", entry.getPayload().getName());
		assertEquals(5, entry.getPayload().getParent());
	}

	/** An index entry with the 8-byte extra field and no padding. */
	@Test
	public void anEntryWithTheExtraFieldIsValid() throws Exception {
		byte[] b = new byte[32];
		put16(b, 8, 32);
		put16(b, 10, 8);
		put16(b, 12, RecordHeader.FLAG_HAS_EXTRA | RecordHeader.FLAG_HAS_PAYLOAD);
		put64(b, 24, 77);
		RecordHeader entry = new RecordHeader();
		entry.parse(b, 0);
		assertEquals(77, entry.getExtraSize());
		assertTrue(entry.isValid());
		entry.setType(40);
		assertFalse(entry.isValid());
	}

	/**
	 * The boot sector's name is decoded with a charset whose name is hidden
	 * (blank), so an NTFS volume is never recognised.
	 */
	@Test
	public void bootSectorStopsAtTheBlankCharset() throws Exception {
		byte[] boot = new byte[512];
		System.arraycopy("NTFS    ".getBytes(StandardCharsets.US_ASCII), 0, boot, 3, 8);
		put16(boot, 11, 512);
		boot[13] = 8;
		File img = this.tmp.newFile();
		try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
			f.write(boot);
		}
		try (RandomAccessFile f = new RandomAccessFile(img, "r")) {
			new AlternateFileSystem().init(new RandomAccessBlockReader(f, 512));
			fail();
		} catch (FsException e) {
			assertTrue(e.getCause() instanceof UnsupportedEncodingException);
		}
	}
}
