package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.util.zip.Deflater;

/**
 * The block buffer of the restore read path: turns the stored bytes of a
 * block back into its data, decrypting them when the set is encrypted and
 * inflating them when they were stored compressed.
 */
public class BlockIo extends CompressedCipherBlockBuffer {

	/**
	 * @param blockSize the data bytes of a block
	 * @param blockCount the blocks the buffers hold
	 * @param compressionType 1 when blocks are stored compressed, else 0
	 * @param encryptionType 1 when blocks are stored encrypted, else 0
	 * @param key the key of an encrypted set, or null
	 */
	public BlockIo(int blockSize, int blockCount, int compressionType, int encryptionType, CryptoKey key)
			throws ServerException, InvalidArgumentException {
		super(blockSize, blockCount, compressionType, Deflater.DEFAULT_COMPRESSION, encryptionType, key, true);
	}

	/** Decrypts the block in place when blocks are encrypted. */
	public void decodeBlock(Block block) throws FileLayerException {
		if (this.mode == 1) {
			decryptBlock(block, this.tempBlock);
			this.tempBlock.copyFrom(block);
		}
	}

	/**
	 * Inflates the block in place when it holds fewer bytes than a full
	 * block: a stored block shorter than the block size was compressed.
	 */
	public void encodeBlock(Block block) throws FileLayerException {
		if (block.length < this.blockSize) {
			inflateBlockJdk(block, this.tempBlock2);
			this.tempBlock2.copyFrom(block);
		}
	}
}
