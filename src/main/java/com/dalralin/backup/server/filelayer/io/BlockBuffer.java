/*
 * Holds a fixed number of Block slots and one byte array sized for them, handing slots out through
 * separate write and read cursors. writeBlock pairs the caller's block with the slot at writeIndex
 * and advances it until blockCount is reached; readBlock pairs the caller's block with the slot at
 * readIndex and fails once it catches up with writeIndex. rewind resets only the read cursor,
 * clear resets both, and release drops the arrays. One Digest field is reset and reused for every
 * checksum computed or verified.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.Digest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class BlockBuffer implements BlockStore, BlockBufferView {
	private static Logger logger = Logger.getLogger(BlockBuffer.class.getName());

	/**
	 * One slot per block, indexed 0 to blockCount-1 by both cursors.
	 */
	protected Block[] blocks;
	protected byte[] data;
	protected ByteBuffer buffer;

	/**
	 * Cursors keep 0 <= readIndex <= writeIndex <= blockCount; only writeBlock, readBlock, rewind
	 * and clear move them.
	 */
	protected int readIndex;
	protected int writeIndex;

	protected int blockSize;
	protected int blockCount;
	/**
	 * A mode of 1 makes allocate reserve padding bytes per block in data.
	 */
	protected int mode;

	protected Digest checksum;

	public BlockBuffer(int vBlockSize, int vBlockCount, int vMode)
			throws ServerException, InvalidArgumentException {
		blockCount = vBlockCount;
		blockSize = vBlockSize;
		mode = vMode;

		allocate();
	}

	/**
	 * With mode 1 each block gets blockSize plus padding bytes, so blockSize 4096, a padding of 16
	 * and blockCount 8 would give 8 * 4112 = 32896 bytes; other modes get exactly blockSize *
	 * blockCount.
	 */
	private void allocate() throws ServerException, InvalidArgumentException {

		readIndex = 0;
		writeIndex = 0;
		final int padding = CryptoUtils.getBlockPadding(1);
		final int blockSizeWithDigest = blockSize + padding;

		if (this.mode == 1) {
			this.data = new byte[blockSizeWithDigest * blockCount];
			if (BufferFlags.debug)
				this.data = new byte[blockSize * blockCount];
		} else {
			this.data = new byte[blockSize * blockCount];
		}
		// The ByteBuffer wraps the same array, so writes through either are seen by both.
		this.buffer = ByteBuffer.wrap(data);

		blocks = new Block[blockCount];

		for (int i = 0; i < blockCount; ++i) {
			blocks[i] = new Block();
			if (BufferFlags.debug)
				break;
		}
		checksum = new Digest();
	}

	@Override
	public void rewind() {
		readIndex = 0;
		buffer.rewind();
	}

	@Override
	public void clear() {
		// Both cursors return to 0, so the next writeBlock reuses slot 0 and earlier contents
		// count as unread no longer.
		readIndex = 0;
		writeIndex = 0;
		buffer.clear();
	}

	@Override
	public int writeBlock(Block block) throws FileLayerException,
			BufferFullException {
		// Full is signalled by exception, not a return value: with blockCount 4, the fifth write
		// since the last clear throws.
		if (writeIndex == blockCount) {
			throw new BufferFullException();
		}
		// The slot index used is returned, taken before the cursor moves.
		int writeIndexCopy = writeIndex;

		block.copyFrom(blocks[writeIndex]);
		writeIndex++;
		return writeIndexCopy;
	}

	@Override
	public void readBlock(Block block) throws FileLayerException,
			BlockNotFoundException {
		// Equal cursors mean every written slot has been read, or nothing was written.
		if (readIndex == writeIndex) {
			throw new BlockNotFoundException();
		}
		blocks[readIndex].copyFrom(block);
		readIndex++;
	}

	@Override
	public boolean hasUnread() {
		return (readIndex == writeIndex) ? false : true;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public int getBlockCount() {
		return blockCount;
	}

	@Override
	public int getReadIndex() {
		return readIndex;
	}

	@Override
	public int getWriteIndex() {
		return writeIndex;
	}

	/**
	 * Afterwards rewind and clear would dereference a null buffer, so the object must not be
	 * reused.
	 */
	public void release() {
		if (blocks != null) {
			blocks = null;
		}
		if (data != null) {
			data = null;
		}
		if (buffer != null) {
			buffer = null;
		}
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Recomputes the digest over the block's data range and compares it byte for byte with
	 * block.checksum; a mismatch throws with both values in hex and the block number, a match only
	 * logs them at debug level.
	 */
	public void verifyChecksum(Block block)
			throws BlockFailedChecksumException {
		checksum.reset();
		checksum.update(block.data, block.offset, block.length);
		byte[] temp = checksum.digest();
		if (!Arrays.equals(temp, block.checksum)) {
			StringBuilder sb = new StringBuilder();
			sb.append(arr[4] + block.number + arr[2]);
			sb.append(arr[1]);
			sb.append(ByteUtil.toHex(temp)).append(arr[3] + ByteUtil.toHex(block.checksum));
			sb.append(arr[5]);
			throw new BlockFailedChecksumException(sb.toString());
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(arr[4] + block.number
						+ arr[0]
						+ ByteUtil.toHex(temp) + arr[3]
						+ ByteUtil.toHex(block.checksum) + arr[5]);
			}
		}
	}

	/**
	 * Stores the digest of the block's current data range in block.checksum, which is the value
	 * verifyChecksum later compares against.
	 */
	protected void updateChecksum(Block block) {
		this.checksum.reset();
		this.checksum.update(block.data, block.offset, block.length);
		block.checksum = this.checksum.digest();
	}

	/**
	 * Message fragments picked by index in verifyChecksum; this table is private, so the subclass
	 * keeps its own.
	 */
	private static final String[] arr;

	static {
		// message texts are stored encoded; each character is XORed with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// Positions 0, 5, 10 and so on use the first mask, positions 1, 6, 11 the second,
				// and so on around the five values.
				switch (pos % 5) {
				case 0:
					mask = 36;
					break;
				case 1:
					mask = 96;
					break;
				case 2:
					mask = 103;
					break;
				case 3:
					mask = 67;
					break;
				default:
					mask = 100;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[index] = new String(chars).intern();
		}
		arr = decoded;
	}
}
