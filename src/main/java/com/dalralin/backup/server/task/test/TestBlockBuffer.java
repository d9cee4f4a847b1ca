package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.CompressedCipherBlockBuffer;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.util.zip.Deflater;

/**
 * The block buffer of the test tasks: turns a block of a source file into
 * the bytes stored in an FL file record, and back.
 */
class TestBlockBuffer extends CompressedCipherBlockBuffer {

	private final boolean compress;

	/**
	 * @param blockSize the data bytes of a block
	 * @param blockCount the blocks the work buffers hold
	 * @param compress 1 to compress blocks when writing, else 0
	 * @param key the key blocks are encrypted with, or null
	 * @param reading true to decode stored blocks, false to encode
	 */
	TestBlockBuffer(int blockSize, int blockCount, int compress,
			CryptoKey key, boolean reading) throws ServerException,
			InvalidArgumentException {
		super(blockSize, blockCount, compress,
				Deflater.DEFAULT_COMPRESSION, key == null ? 0 : 1, key,
				reading);
		this.compress = compress == 1;
	}

	/** True when blocks are encrypted. */
	boolean isEncrypting() {
		return mode == 1;
	}

	/**
	 * Compresses the block when compression is on and that makes it smaller
	 * (the output is then partial), encrypts it when a key is set, and
	 * computes the checksum of the stored bytes.
	 */
	void encode(Block input, Block output) throws FileLayerException {
		clear();
		Block current = input;
		if (compress) {
			inflateBlock(current, tempBlock);
			current = tempBlock;
		}
		if (mode == 1) {
			encryptBlock(current, tempBlock2);
			current = tempBlock2;
		}
		current.copyFrom(output);
		updateChecksum(output);
	}

	/**
	 * Checks the stored bytes against their checksum, then decrypts them
	 * when encrypted and inflates them when partial.
	 * 
	 * @param encrypted true when the stored bytes are encrypted
	 */
	void decode(Block input, Block output, boolean encrypted)
			throws FileLayerException {
		clear();
		verifyChecksum(input);
		Block current = input;
		if (encrypted) {
			if (mode != 1) {
				throw new FileLayerException(String.valueOf(input.number));
			}
			decryptBlock(current, tempBlock);
			current = tempBlock;
		}
		if (current.partial) {
			inflateBlockJdk(current, tempBlock2);
			current = tempBlock2;
		}
		current.copyFrom(output);
	}
}
