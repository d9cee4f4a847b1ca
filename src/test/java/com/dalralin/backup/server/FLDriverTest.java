package com.dalralin.backup.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BlockFailedChecksumException;
import com.dalralin.backup.server.task.test.BackupTask;
import com.dalralin.backup.server.task.test.RestoreTask;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.Digest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FL tool's jobs on a real FL file: the task classes as FLDriver builds
 * them, and FLDriver's own methods where no blank property key stops them.
 */
public class FLDriverTest {

	/** FLDriver's defaults: block data bytes and blocks per work buffer. */
	private static final int BUFFER_SIZE = 4096;
	private static final int BLOCK_COUNT = 256;
	/** Part file header, record signature and pointer bytes. */
	private static final int RECORD_DATA_START = 36 + 4 + 8;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final FLDriver driver = new FLDriver();
	private PrintStream savedOut;
	private ByteArrayOutputStream out;
	private byte[] source;
	private File sourceFile;

	@Before
	public void setUp() throws Exception {
		savedOut = System.out;
		out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// two compressible blocks and a short random last block
		source = new byte[2 * BUFFER_SIZE + 1500];
		for (int i = 0; i < 2 * BUFFER_SIZE; i++) {
			source[i] = (byte) ("abcdefgh".charAt(i % 8) + i / 1000);
		}
		byte[] noise = new byte[1500];
		new Random(7).nextBytes(noise);
		System.arraycopy(noise, 0, source, 2 * BUFFER_SIZE, noise.length);
		sourceFile = folder.newFile("source.bin");
		Files.write(sourceFile.toPath(), source);
	}

	@After
	public void tearDown() {
		System.setOut(savedOut);
	}

	private File backup(String name, int threads, int compress, CryptoKey key)
			throws Exception {
		File fl = new File(folder.getRoot(), name);
		new BackupTask(BUFFER_SIZE, BLOCK_COUNT, sourceFile, fl.getParentFile(),
				fl.getName(), 1, threads, compress, key).execute();
		return fl;
	}

	private byte[] restore(File fl, CryptoKey key) throws Exception {
		File target = folder.newFile();
		new RestoreTask(BLOCK_COUNT, target, fl.getParentFile(), fl.getName(),
				key).execute();
		return Files.readAllBytes(target.toPath());
	}

	private static boolean holds(File file, byte[] bytes) throws Exception {
		return new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.ISO_8859_1).contains(new String(bytes,
				StandardCharsets.ISO_8859_1));
	}

	private String[] lines() {
		return out.toString().trim().split("\\R");
	}

	@Test
	public void backupAndRestoreHonourCompressAndEncrypt() throws Exception {
		File plain = backup("plain.fl", 1, 0, null);
		assertArrayEquals(source, restore(plain, null));

		assertTrue(holds(plain, Arrays.copyOfRange(source, 0, 32)));

		File compressed = backup("compressed.fl", 2, 1, null);
		assertArrayEquals(source, restore(compressed, null));
		assertFalse(holds(compressed, Arrays.copyOfRange(source, 0, 32)));

		CryptoKey key = new CryptoKey(CryptoKey.AES, 64);
		File encrypted = backup("encrypted.fl", 3, 0, key);
		assertArrayEquals(source, restore(encrypted, key));
		assertFalse(holds(encrypted, Arrays.copyOfRange(source, 0, 32)));
		assertFalse(holds(encrypted, Arrays.copyOfRange(source, 2 * BUFFER_SIZE,
				2 * BUFFER_SIZE + 32)));
		try {
			restore(encrypted, null);
			fail();
		} catch (ServerException expected) {
		}
	}

	@Test
	public void verifyChecksEveryBlockInTheRange() throws Exception {
		File fl = backup("verify.fl", 1, 1, new CryptoKey(CryptoKey.AES, 64));
		driver.verifyFile(fl.getPath());

		// corrupt the stored bytes of block 0
		try (RandomAccessFile raf = new RandomAccessFile(fl, "rw")) {
			long at = RECORD_DATA_START + 5 + Digest.LENGTH + 3;
			raf.seek(at);
			int b = raf.read();
			raf.seek(at);
			raf.write(b ^ 0x40);
		}
		driver.verifyFileWithRange(fl.getPath(), BUFFER_SIZE, -1, false);
		try {
			driver.verifyFile(fl.getPath());
			fail();
		} catch (BlockFailedChecksumException expected) {
		}
	}

	@Test
	public void checkAndInfoReadTheWholeFile() throws Exception {
		File fl = backup("info.fl", 1, 1, null);
		driver.runCheckTask(fl.getPath());
		driver.printFileInfo(fl.getPath());
		String[] lines = lines();
		// blocks, compressed, encrypted: the random last block stays raw
		assertTrue(Arrays.asList(lines).toString(), Arrays.asList(lines)
				.stream().anyMatch(l -> l.startsWith("3\t2\t0\t")));

		// a file whose header keeps the dirty mark was not closed
		try (RandomAccessFile raf = new RandomAccessFile(fl, "rw")) {
			raf.seek(14);
			raf.writeShort(1);
		}
		try {
			driver.runCheckTask(fl.getPath());
			fail();
		} catch (FileLayerException expected) {
			assertEquals(fl.getPath(), expected.getMessage());
		}
	}

	/** A file that ends inside its last record is refused, not read with the record before's bytes. */
	@Test
	public void checkAndRestoreRefuseACutFile() throws Exception {
		File fl = backup("cut.fl", 1, 0, null);
		// cut just after the pointer of the last of its three records
		try (RandomAccessFile raf = new RandomAccessFile(fl, "rw")) {
			long record = (raf.length() - 36) / 3;
			raf.setLength(raf.length() - record + 4 + 8);
		}
		try {
			driver.runCheckTask(fl.getPath());
			fail();
		} catch (FileLayerException expected) {
		}
		try {
			restore(fl, null);
			fail();
		} catch (FileLayerException expected) {
		}
	}

	@Test
	public void blockDumpPrintsTheAskedBlocksPerLine() throws Exception {
		File fl = backup("block.fl", 1, 0, null);
		driver.runBlockTask(1, 5, 2, fl.getPath());
		String[] lines = lines();
		// blocks 1 and 2 on one line, then the timing line
		assertEquals(2, lines.length);
		String[] blocks = lines[0].split("\t");
		assertEquals(2, blocks.length);
		Digest digest = new Digest();
		digest.update(source, 2 * BUFFER_SIZE, 1500);
		assertEquals("2:0:1500:" + ByteUtil.toHex(digest.digest()), blocks[1]);
	}

	@Test
	public void rangeReadsTheBytesAcrossBlocks() throws Exception {
		File fl = backup("range.fl", 1, 1, null);
		driver.runRangeTaskWithBounds(fl.getPath(), BUFFER_SIZE - 4, BUFFER_SIZE + 6);
		String[] lines = lines();
		assertEquals(ByteUtil.toHex(Arrays.copyOfRange(source, BUFFER_SIZE - 4,
				BUFFER_SIZE)), lines[0]);
		assertEquals(ByteUtil.toHex(Arrays.copyOfRange(source, BUFFER_SIZE,
				BUFFER_SIZE + 6)), lines[1]);
	}

	@Test
	public void blockSizeTable() throws Exception {
		driver.printBlockChecksums("1", "1");
		String text = out.toString();
		assertTrue(text.contains("\n528\n"));
		assertTrue(text.contains("\n4112\n"));
		try {
			driver.printBlockChecksums("2", "0");
			fail();
		} catch (InvalidArgumentException expected) {
		}
	}

	@Test
	public void keyFilesRoundTrip() throws Exception {
		File pem = new File(folder.getRoot(), "private.pem");
		driver.generateKeyPair(pem.getPath(), 1024);
		String text = new String(Files.readAllBytes(pem.toPath()),
				StandardCharsets.US_ASCII);
		KeyPair pair = CryptoUtils.parseKeyPair(text);

		File sealed = new File(folder.getRoot(), "private.enc");
		driver.encryptFile(pem.getPath(), sealed.getPath(), "secret");
		assertFalse(Arrays.equals(Files.readAllBytes(pem.toPath()),
				Files.readAllBytes(sealed.toPath())));

		File again = new File(folder.getRoot(), "again.pem");
		driver.decryptFile(sealed.getPath(), again.getPath(), "secret");
		assertEquals(text, new String(Files.readAllBytes(again.toPath()),
				StandardCharsets.US_ASCII));
		assertArrayEquals(pair.getPrivate().getEncoded(), CryptoUtils
				.parseKeyPair(text).getPrivate().getEncoded());

		try {
			driver.decryptFile(sealed.getPath(), again.getPath(), "wrong");
			fail();
		} catch (ServerException expected) {
		}
	}
}
