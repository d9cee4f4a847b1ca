package com.dalralin.backup.server.fs.header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.blockstore.BlockStoreReader;
import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.fs.DataNode;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.fs.block.RandomAccessBlockReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads ext2 and ext4 images made with e2fsprogs' {@code mke2fs -d}; skipped
 * where mke2fs is not installed.
 */
public class BlockFileSystemTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String mke2fs;
	private static String debugfs;
	private static File source;
	private static byte[] big;
	private static byte[] sparse;
	private static String longTarget;
	private static File ext2;
	private static File ext4;

	private final List<RandomAccessFile> open = new ArrayList<>();

	@BeforeClass
	public static void makeImages() throws Exception {
		mke2fs = tool("mke2fs");
		debugfs = tool("debugfs");
		Assume.assumeTrue("mke2fs not installed", mke2fs != null && debugfs != null);
		source = tmp.newFolder("src");
		Files.write(new File(source, "a.txt").toPath(), "hello ext\n".getBytes(StandardCharsets.US_ASCII));
		big = new byte[300000];
		new Random(7).nextBytes(big);
		Files.write(new File(source, "big.bin").toPath(), big);
		sparse = new byte[200000];
		sparse[150000] = 'x';
		try (RandomAccessFile f = new RandomAccessFile(new File(source, "sparse.bin"), "rw")) {
			f.setLength(sparse.length);
			f.seek(150000);
			f.write('x');
		}
		new File(source, "sub").mkdir();
		Files.write(new File(source, "sub/inner.txt").toPath(), new byte[] { 1, 2, 3 });
		Files.createSymbolicLink(new File(source, "link").toPath(), new File("a.txt").toPath());
		char[] chars = new char[100];
		Arrays.fill(chars, 'l');
		longTarget = new String(chars);
		Files.createSymbolicLink(new File(source, "longlink").toPath(), new File(longTarget).toPath());
		run("mkfifo", new File(source, "fifo").getPath());
		try (ServerSocketChannel socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			socket.bind(UnixDomainSocketAddress.of(new File(source, "socket").toPath()));
		}
		ext2 = image("ext2", "16M", "-b", "1024");
		ext4 = image("ext4", "16M", "-b", "4096", "-O", "^64bit");
	}

	@After
	public void closeImages() throws IOException {
		for (RandomAccessFile f : this.open) {
			f.close();
		}
	}

	private static String tool(String name) {
		for (String dir : (System.getenv("PATH") + ":/sbin:/usr/sbin").split(":")) {
			File f = new File(dir, name);
			if (f.canExecute()) {
				return f.getPath();
			}
		}
		return null;
	}

	private static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static File image(String type, String size, String... options) throws Exception {
		File img = tmp.newFile(type + System.nanoTime() + ".img");
		List<String> command = new ArrayList<>(Arrays.asList(mke2fs, "-q", "-F", "-t", type));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("-d", source.getPath(), img.getPath(), size));
		run(command.toArray(new String[0]));
		return img;
	}

	private BlockFileSystem open(File img) throws IOException {
		RandomAccessFile f = new RandomAccessFile(img, "r");
		this.open.add(f);
		BlockFileSystem fs = new BlockFileSystem();
		fs.init(new RandomAccessBlockReader(f, 1024));
		return fs;
	}

	private static long inodeOf(File img, String path) throws Exception {
		Matcher m = Pattern.compile("Inode: (\\d+)").matcher(run(debugfs, "-R", "stat " + path, img.getPath()));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	private static Inode inode(BlockFileSystem fs, File img, String path) throws Exception {
		return fs.getHandle(fs.newId(inodeOf(img, path)));
	}

	private static byte[] readAll(Node2 in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[5000];
		int n;
		while ((n = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** A revision of a block store holding an image in 4096-byte blocks. */
	private BlockStoreReader storeOf(File img) throws IOException {
		RandomAccessFile f = new RandomAccessFile(img, "r");
		this.open.add(f);
		return new BlockStoreReader() {
			@Override
			public long getBlockCount() {
				try {
					return f.length() / 4096;
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public byte[] readBlock(long blockNumber) {
				byte[] b = new byte[4096];
				try {
					f.seek(blockNumber * 4096);
					f.readFully(b);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				return b;
			}

			@Override
			public void close() {
			}
		};
	}

	@Test
	public void detectsAPartitionAndIteratesItsUsedBlocks() throws Exception {
		FileSystem fs = AbstractFileSystem.open(storeOf(ext2));
		assertTrue(fs instanceof BlockFileSystem);
		assertEquals(0, fs.getBlockIterator().nextBlock(-1));
		try {
			AbstractFileSystem.open(storeOf(tmp.newFile()));
			fail();
		} catch (FsException expected) {
		}
	}

	@Test
	public void detectsExt2AndExt4() throws Exception {
		BlockFileSystem fs2 = open(ext2);
		VolumeHeader h2 = (VolumeHeader) fs2.init(fs2.getStorage());
		assertEquals(1024, h2.getBlockSize());
		BlockFileSystem fs4 = open(ext4);
		VolumeHeader h4 = (VolumeHeader) fs4.init(fs4.getStorage());
		assertEquals(4096, h4.getBlockSize());
		assertEquals(VolumeHeader.MAGIC_VALUE, h4.getMagic());
	}

	@Test
	public void rejectsOtherDataAndUnknownFeatures() throws Exception {
		File zeros = tmp.newFile();
		try (RandomAccessFile f = new RandomAccessFile(zeros, "rw")) {
			f.setLength(8192);
		}
		try {
			open(zeros);
			fail();
		} catch (FsException expected) {
		}
		// 64-bit block numbers are an incompatible feature the reader does not know
		try {
			open(image("ext4", "16M", "-b", "4096", "-O", "64bit"));
			fail();
		} catch (FsException expected) {
		}
	}

	@Test
	public void listsUsedBlocks() throws Exception {
		for (File img : new File[] { ext2, ext4 }) {
			BlockFileSystem fs = open(img);
			VolumeHeader header = (VolumeHeader) fs.init(fs.getStorage());
			BlockIterator blocks = fs.getBlockIterator();
			long count = 0;
			long last = -1;
			long block;
			while ((block = blocks.nextBlock(last)) != -1) {
				assertTrue(block > last);
				last = block;
				count++;
			}
			assertEquals(header.getAt4() - header.getAt12(), count);
			assertTrue(last < header.getAt4());
		}
	}

	@Test
	public void readsFilesBack() throws Exception {
		for (File img : new File[] { ext2, ext4 }) {
			BlockFileSystem fs = open(img);
			assertArrayEquals(big, readAll(((DataNode) fs.getItem(inode(fs, img, "/big.bin"))).getNode2()));
			assertArrayEquals(sparse, readAll(((DataNode) fs.getItem(inode(fs, img, "/sparse.bin"))).getNode2()));
			Inode small = inode(fs, img, "/a.txt");
			assertEquals(10, small.getSize());
			assertEquals("hello ext\n", new String(readAll(((DataNode) fs.getItem(small)).getNode2()), StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void readsLinksAndFileTypes() throws Exception {
		for (File img : new File[] { ext2, ext4 }) {
			BlockFileSystem fs = open(img);
			Inode link = inode(fs, img, "/link");
			assertEquals(0xA000, FileModes.extractType(link));
			assertEquals("a.txt", ((FileEntry) fs.getItem(link)).getLinkTarget());
			assertTrue(FileModes.formatEntry("link", link, fs).endsWith("a.txt"));
			assertEquals(longTarget, ((FileEntry) fs.getItem(inode(fs, img, "/longlink"))).getLinkTarget());
			Inode fifo = inode(fs, img, "/fifo");
			assertEquals(0x1000, FileModes.extractType(fifo));
			assertTrue(fs.getItem(fifo) instanceof FifoNode);
			Inode socket = inode(fs, img, "/socket");
			assertEquals(0xC000, FileModes.extractType(socket));
			assertTrue(fs.getItem(socket) instanceof SocketNode);
			assertEquals(0x8000, FileModes.extractType(inode(fs, img, "/a.txt")));
			Inode dir = inode(fs, img, "/sub");
			assertEquals(0x4000, FileModes.extractType(dir));
			assertNotNull(FileModes.formatEntry("sub", dir, fs));
		}
	}

	/**
	 * Directory names are decoded with a charset whose name is hidden (blank),
	 * so reading a directory stops at the first name.
	 */
	@Test
	public void readingADirectoryStopsAtTheBlankCharset() throws Exception {
		for (File img : new File[] { ext2, ext4 }) {
			BlockFileSystem fs = open(img);
			try {
				fs.getItem(fs.getHandle(fs.getRoot()));
				fail();
			} catch (FsException e) {
				assertTrue(e.getCause() instanceof UnsupportedEncodingException);
			}
		}
	}
}
