package com.dalralin.backup.server.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.Test;

/**
 * Archives a few entries as the archive task does (writer made from its type,
 * fields filled by option name) and reads them back with ant or the JDK.
 */
public class FileArchiveTypeTest {

	private static final byte[] TEXT = "some file content\n".getBytes(StandardCharsets.US_ASCII);
	private static final long MTIME = 1262304000L; // 2010-01-01 00:00:00 UTC

	/** A minimal inode: mode, size, owner and modification time. */
	static Inode inode(int mode, long size) {
		return new Inode() {
			int m = mode;
			public int getMode() { return m; }
			public void setMode(int mode) { m = mode; }
			public long getSize() { return size; }
			public long getModifiedTime() { return MTIME; }
			public long getAccessTime() { return MTIME; }
			public long getCreationTime() { return MTIME; }
			public long getUid() { return 501; }
			public long getGid() { return 20; }
		};
	}

	/** Makes the writer of a type and sets each of its options from a form value. */
	static FileArchiveOutputStreamWrapper open(FileArchiveType type, String optionValue, ByteArrayOutputStream out)
			throws Exception {
		FileArchiveOutputStreamWrapper w = type.getOutputStreamClass().getConstructor().newInstance();
		for (UIInputOption option : type.getInputOptions()) {
			Field f = w.getClass().getDeclaredField(option.getParamName());
			f.setAccessible(true);
			f.set(w, option.validate(optionValue));
		}
		w.open(out);
		return w;
	}

	/** Writes a directory, a file, a symbolic link and a socket (which no format keeps). */
	static void writeEntries(FileArchiveOutputStreamWrapper w, String dirName) throws Exception {
		w.write(dirName, inode(040755, 4096), null, null);
		w.write("dir/a.txt", inode(0100644, TEXT.length), null, new Node2(TEXT));
		FileEntry link = () -> "a.txt";
		w.write("dir/link", inode(0120777, 5), link, null);
		w.write("dir/sock", inode(0140755, 0), null, null);
		w.close();
	}

	@Test
	public void tarKeepsTypesModesOwnersTimesContentAndLinkTargets() throws Exception {
		for (String compressed : new String[] { "", "on" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeEntries(open(FileArchiveType.TAR, compressed, out), "dir");
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			TarInputStream tar = new TarInputStream(compressed.isEmpty() ? in : new GZIPInputStream(in));

			TarEntry e = tar.getNextEntry();
			assertEquals("dir/", e.getName());
			assertTrue(e.isDirectory());

			e = tar.getNextEntry();
			assertEquals("dir/a.txt", e.getName());
			assertEquals(0644, e.getMode() & 07777);
			assertEquals(501, e.getLongUserId());
			assertEquals(20, e.getLongGroupId());
			assertEquals(MTIME * 1000L, e.getModTime().getTime());
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			tar.copyEntryContents(content);
			assertArrayEquals(TEXT, content.toByteArray());

			e = tar.getNextEntry();
			assertEquals("dir/link", e.getName());
			assertTrue(e.isSymbolicLink());
			assertEquals("a.txt", e.getLinkName());
			assertEquals(0, e.getSize());

			assertNull(tar.getNextEntry());
			tar.close();
		}
	}

	@Test
	public void zipStoresWithChecksumsOrDeflatesAndKeepsOnlyFilesAndDirectories() throws Exception {
		for (String level : new String[] { "", "9" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeEntries(open(FileArchiveType.ZIP, level, out), "dir/");
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
			int method = level.isEmpty() ? ZipEntry.STORED : ZipEntry.DEFLATED;

			ZipEntry e = zip.getNextEntry();
			assertEquals("dir/", e.getName());
			assertTrue(e.isDirectory());
			assertEquals(method, e.getMethod());

			e = zip.getNextEntry();
			assertEquals("dir/a.txt", e.getName());
			assertEquals(method, e.getMethod());
			assertArrayEquals(TEXT, zip.readAllBytes());
			CRC32 crc = new CRC32();
			crc.update(TEXT);
			assertEquals(crc.getValue(), e.getCrc());
			assertEquals(MTIME * 1000L, e.getTime(), 2000L);

			assertNull(zip.getNextEntry());
			zip.close();
		}
	}

	@Test
	public void contentShorterThanTheInodeSizeFailsTheEntry() throws Exception {
		for (FileArchiveType type : FileArchiveType.values()) {
			FileArchiveOutputStreamWrapper w = open(type, "", new ByteArrayOutputStream());
			try {
				w.write("short.txt", inode(0100644, TEXT.length + 10), null, new Node2(TEXT));
				fail(type + " took a short file");
			} catch (ServerException expected) {
				// the size check refuses the entry
			}
		}
	}
}
