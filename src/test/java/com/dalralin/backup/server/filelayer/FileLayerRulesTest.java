package com.dalralin.backup.server.filelayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.extent.BlockAddress;
import com.dalralin.backup.server.filelayer.index.RankedBitArray;
import com.dalralin.backup.server.filelayer.io.BlockBuffer;
import com.dalralin.backup.server.filelayer.io.BlockFailedChecksumException;
import com.dalralin.backup.server.filelayer.io.BufferFullException;
import com.dalralin.backup.server.filelayer.part.PartFileLayer;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layer's rules: block addresses, the ranked bit array, the part file's
 * header and record layout, and block checksums.
 */
public class FileLayerRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void blockAddressPacksIntoSixBytes() throws Exception {
		BlockAddress address = new BlockAddress(7, 0x0A0B0C, 0x0102);
		byte[] bytes = new byte[BlockAddress.ADDRESS_SIZE];
		address.writeTo(bytes);
		assertArrayEquals(new byte[] { 7, 0x0A, 0x0B, 0x0C, 1, 2 }, bytes);
		BlockAddress read = new BlockAddress();
		read.readFrom(bytes);
		assertTrue(read.sameAs(address));

		// the page number field holds more than the pages allowed
		try {
			new BlockAddress(0, BlockAddress.PAGE_LIMIT, 0);
			fail();
		} catch (FileLayerException expected) {
		}
		try {
			read.readFrom(new byte[BlockAddress.ADDRESS_SIZE - 1]);
			fail();
		} catch (FileLayerException expected) {
		}
		assertFalse(BlockAddress.isValidFileNumber(BlockAddress.MAX_FILE_NUMBER + 1));
	}

	@Test
	public void rankedBitArrayCountsSetBitsBeforeAnIndex() throws Exception {
		RankedBitArray bits = new RankedBitArray(256);
		byte[] bytes = new byte[32];
		bytes[0] = (byte) 0x81; // bits 0 and 7
		bytes[9] = 0x01; // bit 72
		bytes[31] = (byte) 0x80; // bit 255
		assertEquals(4, bits.setBytes(bytes, bytes.length));
		assertEquals(0, bits.rank(0));
		assertEquals(1, bits.rank(7));
		assertEquals(2, bits.rank(72));
		assertEquals(3, bits.rank(255));
		try {
			bits.rank(256);
			fail();
		} catch (FileLayerException expected) {
		}

		// saved to a file and read back, streamed and from bytes
		File file = folder.newFile();
		BackupFile backupFile = new BackupFile(file, "rw", false);
		bits.save(backupFile, 10);
		RankedBitArray loaded = new RankedBitArray(backupFile, 10);
		backupFile.close();
		assertEquals(3, loaded.rank(255));
		assertEquals(RankedBitArray.computeSizeForBits(256), loaded.getSerializedSize());
		byte[] stored = Files.readAllBytes(file.toPath());
		assertEquals(2, new RankedBitArray(stored, 10).rank(72));

		// a damaged magic number is refused
		stored[10] ^= 1;
		try {
			new RankedBitArray(stored, 10);
			fail();
		} catch (FileLayerException expected) {
		}
	}

	@Test
	public void partFileHeaderAndRecordLayout() throws Exception {
		File file = folder.newFile();
		BackupFile backupFile = new BackupFile(file, "rw", false);
		PartFileLayer layer = new PartFileLayer(backupFile);
		layer.create(3, 512, 16, 2, new QuotaTracker(null, null, true));
		SectorBuffer sector = new SectorBuffer(16);
		sector.getBytes()[0] = 42;
		sector.setPointer(99);
		layer.writeRecord(1, sector, new QuotaTracker(null, null, true));
		layer.save();
		backupFile.close();

		// header of 36 bytes, then records of signature, pointer and data
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals(36 + 2 * (4 + 8 + 16), bytes.length);
		int record1 = 36 + 4 + 8 + 16;
		assertEquals(99, ByteUtil.getLong(bytes, record1 + 4));
		assertEquals(42, bytes[record1 + 12]);
		assertEquals(0, ByteUtil.getUnsignedShort(bytes, 14)); // clean

		backupFile = new BackupFile(file, "r", true);
		layer = new PartFileLayer(backupFile);
		layer.reload();
		assertEquals(512, layer.getDataOffset());
		assertEquals(16, layer.getBufferSize());
		assertEquals(2, layer.getMaxSize());
		SectorBuffer read = new SectorBuffer(16);
		layer.readRecord(1, read);
		assertEquals(99, read.getPointer());
		assertEquals(42, read.getBytes()[0]);
		// record 0 was never written: no record signature
		try {
			layer.readRecord(0, read);
			fail();
		} catch (FileLayerException expected) {
		}
		backupFile.close();

		// a file that is not a part file is refused
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.write(0);
		}
		backupFile = new BackupFile(file, "r", true);
		try {
			new PartFileLayer(backupFile).reload();
			fail();
		} catch (FileLayerException expected) {
		} finally {
			backupFile.close();
		}
	}

	@Test
	public void blockBufferQueuesBlocksAndChecksThem() throws Exception {
		BlockBuffer buffer = new BlockBuffer(64, 2, 0);
		Block block = new Block();
		block.data = new byte[64];
		block.length = 64;
		block.number = 5;
		buffer.writeBlock(block);
		buffer.writeBlock(block);
		try {
			buffer.writeBlock(block);
			fail();
		} catch (BufferFullException expected) {
		}
		Block read = new Block();
		buffer.readBlock(read);
		assertEquals(5, read.number);

		// a checksum that does not match the bytes fails the block
		com.dalralin.util.Digest digest = new com.dalralin.util.Digest();
		digest.update(block.data, 0, 64);
		block.checksum = digest.digest();
		buffer.verifyChecksum(block);
		block.data[10] = 1;
		try {
			buffer.verifyChecksum(block);
			fail();
		} catch (BlockFailedChecksumException expected) {
		}
	}
}
