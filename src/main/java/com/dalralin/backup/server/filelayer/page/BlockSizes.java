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
}
