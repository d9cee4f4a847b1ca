package com.dalralin.backup.server.filelayer.page;

import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The sizes in which blocks are stored. An uncompressed block is stored at
 * full size; compressed blocks are stored in size classes from
 * {@link #SMALLEST_SIZE} up to the full size in steps of {@link #SIZE_STEP},
 * each page holding blocks of one class. Encryption adds the cipher padding to
 * every size.
 */
public class BlockSizes {

	/** The data bytes of a full block. */
	public static final int BLOCK_SIZE = 4096;
	/** The smallest size class of compressed blocks. */
	public static final int SMALLEST_SIZE = 512;
	/** The step between size classes. */
	public static final int SIZE_STEP = 256;

	/**
	 * The stored block sizes, smallest first.
	 * 
	 * @param compressionType 1 when blocks are compressed, else 0
	 * @param encryptionType 1 when blocks are encrypted, else 0
	 * @throws InvalidArgumentException if a type is neither 0 nor 1
	 */
	public static int[] getSizes(int compressionType, int encryptionType)
			throws InvalidArgumentException {
		ProtocolConstants.checkFlag(compressionType);
		ProtocolConstants.checkFlag(encryptionType);
		int padding = encryptionType == 1 ? CryptoUtils.getBlockPadding(1) : 0;
		if (compressionType == 0) {
			return new int[] { BLOCK_SIZE + padding };
		}
		int[] sizes = new int[(BLOCK_SIZE - SMALLEST_SIZE) / SIZE_STEP + 1];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = SMALLEST_SIZE + i * SIZE_STEP + padding;
		}
		return sizes;
	}

	/**
	 * Maps each stored size to the number of its size class.
	 * 
	 * @param compressionType 1 when blocks are compressed, else 0
	 * @param encryptionType 1 when blocks are encrypted, else 0
	 * @param sizes the sizes from {@link #getSizes(int, int)}
	 * @throws InvalidArgumentException if a type is neither 0 nor 1
	 */
	public static Map<Integer, Integer> getSizeMap(int compressionType,
			int encryptionType, int[] sizes) throws InvalidArgumentException {
		ProtocolConstants.checkFlag(compressionType);
		ProtocolConstants.checkFlag(encryptionType);
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < sizes.length; i++) {
			map.put(Integer.valueOf(sizes[i]), Integer.valueOf(i));
		}
		return map;
	}

	/** The full-size records a data page holds. */
	public static final int ENTRIES_PER_PAGE = 64;

	/** The header of a data page, as {@link RecordFileLayer#getHeaderLength()} gives it. */
	private static final int PAGE_HEADER_LENGTH = 22;

	/** The link kept for each record slot of a data page ({@link BlockLocator#SIZE}). */
	private static final int LINK_LENGTH = 8;

	/**
	 * The record sizes of a data file below its full block size: the size
	 * classes of its partly filled pages, smallest first.
	 * 
	 * @param blockSize the full stored size of a block
	 * @param encryptionType 1 when blocks are encrypted, else 0
	 */
	public static int[] getLevels(int blockSize, int encryptionType)
			throws InvalidArgumentException {
		int[] sizes = getSizes(1, encryptionType);
		int n = 0;
		while (n < sizes.length && sizes[n] < blockSize) {
			n++;
		}
		int[] levels = new int[n];
		System.arraycopy(sizes, 0, levels, 0, n);
		return levels;
	}

	/** The full-size records a data page holds. */
	public static int getEntriesPerPage(int blockSize, int encryptionType)
			throws InvalidArgumentException {
		ProtocolConstants.checkFlag(encryptionType);
		return ENTRIES_PER_PAGE;
	}

	/**
	 * The stored size of a whole block: the block size, with the cipher
	 * padding when blocks are encrypted.
	 */
	public static int getBlockRecordSize(int blockSize, int encryptionType)
			throws InvalidArgumentException {
		ProtocolConstants.checkFlag(encryptionType);
		return blockSize + (encryptionType == 1 ? CryptoUtils.getBlockPadding(1) : 0);
	}

	/** The bytes of records a data page holds. */
	public static int getDataBytesPerPage(int blockSize, int encryptionType)
			throws InvalidArgumentException {
		return getEntriesPerPage(blockSize, encryptionType) * getBlockRecordSize(blockSize, encryptionType);
	}

	/** The bytes held by a data page full of full-size records. */
	public static int getFullRecordSize(int blockSize, int encryptionType)
			throws InvalidArgumentException {
		return getDataBytesPerPage(blockSize, encryptionType);
	}

	/**
	 * Maps each record size of a data file (its levels and the stored size
	 * of a whole block) to the number of records of that size a page holds.
	 */
	public static Map<Integer, Integer> createIndexMap(int blockSize,
			int encryptionType) throws InvalidArgumentException {
		int data = getDataBytesPerPage(blockSize, encryptionType);
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		int[] levels = getLevels(blockSize, encryptionType);
		for (int i = 0; i < levels.length; i++) {
			map.put(Integer.valueOf(levels[i]), Integer.valueOf(data / levels[i]));
		}
		int whole = getBlockRecordSize(blockSize, encryptionType);
		map.put(Integer.valueOf(whole), Integer.valueOf(data / whole));
		return map;
	}

	/**
	 * The length of a data page: the page header and link table for the most
	 * records a page can hold, and the records' bytes.
	 */
	public static int getPageLength(int blockSize, int encryptionType)
			throws InvalidArgumentException {
		int data = getDataBytesPerPage(blockSize, encryptionType);
		int most = data / getBlockRecordSize(blockSize, encryptionType);
		int[] levels = getLevels(blockSize, encryptionType);
		if (levels.length > 0) {
			most = data / levels[0];
		}
		return PAGE_HEADER_LENGTH + most * LINK_LENGTH + data;
	}
}
