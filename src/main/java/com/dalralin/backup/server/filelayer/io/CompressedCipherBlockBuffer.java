/*
 * Adds compression, decompression, encryption and decryption of single blocks to the block buffer,
 * using a zlib stream, a JDK Inflater and, in mode 1, a Cipher. Each transform writes into a
 * buffer the object owns, workBuffer for zlib output and cipherBuffer for cipher output, starting
 * at workPos or cipherPos; it then points the output Block at that region and advances the
 * position, so results sit side by side until clear resets them. The compressing flag decides how
 * the zlib stream and cipher are set up and which public transforms may run; each checks it first
 * and throws FileLayerException otherwise.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.web.screens.BackupStats;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.crypto.CryptoUtils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public abstract class CompressedCipherBlockBuffer extends BlockBuffer {
	private static Logger logger2 = Logger.getLogger(CompressedCipherBlockBuffer.class.getName());

	/**
	 * inflateBlock and encryptBlock require this false, inflateBlockJdk and decryptBlock require
	 * it true.
	 */
	protected boolean compressing;
	/**
	 * Sized blockSize * blockCount; transforms append here at workPos.
	 */
	protected byte[] workBuffer;
	protected ByteBuffer workByteBuffer;

	/**
	 * Only allocated in mode 1, so rewind and clear test for null before touching it.
	 */
	protected byte[] cipherBuffer;
	protected ByteBuffer cipherByteBuffer;

	protected int workPos;
	protected int cipherPos;
	/**
	 * Room one block needs after encryption: blockSize plus the padding CryptoUtils reports.
	 */
	protected int cipherBlockSize;
	protected int protocolVersion;
	protected int compressionLevel;

	protected CryptoKey key;

	protected Block tempBlock;
	protected Block tempBlock2;
	protected Block tempBlock3;

	protected Cipher cipher;
	protected com.jcraft.jzlib.Rl zStream;
	protected Inflater inflater;

	/**
	 * The superclass allocates its arrays first; protocolVersion and the mode/key pairing are then
	 * checked through ProtocolConstants before any stream or cipher is created.
	 */
	public CompressedCipherBlockBuffer(int vBlockSize, int vBlockCount, int vProtocolVersion,
			int vCompressionLevel, int vMode, CryptoKey vKey, boolean vCompressing)
			throws ServerException, InvalidArgumentException {
		super(vBlockSize, vBlockCount, vMode);

		compressing = vCompressing;
		protocolVersion = vProtocolVersion;
		compressionLevel = vCompressionLevel;
		ProtocolConstants.checkFlag(protocolVersion);
		key = vKey;
		ProtocolConstants.checkFlagAgainst(mode, key);

		int padding = CryptoUtils.getBlockPadding(1);
		cipherBlockSize = blockSize + padding;

		initStreams();
	}

	/**
	 * When compressing the zlib stream is set up with Ra, otherwise with Rc(compressionLevel);
	 * each result passes through checkZlibResult, so a nonzero code aborts construction.
	 */
	private void initStreams() throws ServerException {
		zStream = new com.jcraft.jzlib.Rl();
		if (compressing) {
			checkZlibResult(zStream.Ra());
			if (BufferFlags.debug) {
				checkZlibResult(zStream.Rc(compressionLevel));
			}
		} else {
			checkZlibResult(zStream.Rc(compressionLevel));
		}
		inflater = new Inflater();

		this.workBuffer = new byte[blockSize * blockCount];
		this.workByteBuffer = ByteBuffer.wrap(this.workBuffer);
		this.workPos = 0;

		// Eight blocks of 4096 bytes with padding p give a cipher buffer of 8 * (4096 + p) bytes.
		if (this.mode == 1) {
			this.cipherBuffer = new byte[cipherBlockSize * blockCount];
			this.cipherByteBuffer = ByteBuffer.wrap(this.cipherBuffer);
			this.cipherPos = 0;
			try {
				// The cipher receives !compressing; a CryptoException is rethrown wrapped in
				// ServerException.
				this.cipher = CryptoUtils.createCipher(key, !compressing);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
		}

		this.tempBlock = new Block();
		this.tempBlock2 = new Block();
		this.tempBlock3 = new Block();
	}

	@Override
	public void rewind() {
		super.rewind();
		// rewind leaves workPos and cipherPos alone, so later transforms keep appending after
		// earlier output; only clear resets them.
		if (this.cipherByteBuffer != null) {
			this.cipherByteBuffer.rewind();
		}
		this.workByteBuffer.rewind();
	}

	@Override
	public void clear() {
		super.clear();
		if (this.cipherByteBuffer != null) {
			this.cipherPos = 0;
			this.cipherByteBuffer.clear();
		}
		this.workPos = 0;
		this.workByteBuffer.clear();
	}

	@Override
	public void release() {
		super.release();
		// Rf is called on the zlib stream before the reference is dropped.
		if (this.zStream != null) {
			this.zStream.Rf();
			this.zStream = null;
		}
		if (this.cipher != null) {
			this.cipher = null;
		}
		if (this.workBuffer != null) {
			this.workBuffer = null;
		}
		if (this.workByteBuffer != null) {
			this.workByteBuffer = null;
		}
		if (this.cipherBuffer != null) {
			this.cipherBuffer = null;
		}
		if (this.cipherByteBuffer != null) {
			this.cipherByteBuffer = null;
		}
	}

	/**
	 * Any nonzero code throws; the stream's Rz text is added to the message when it is non-null,
	 * otherwise a fixed text is used.
	 */
	protected void checkZlibResult(int result) throws FileLayerException {
		if (result != 0) {
			if (this.zStream.Rz != null) {
				throw new FileLayerException(arr[13] + this.zStream.Rz + arr[5]);
			}
			throw new FileLayerException(arr[14]);
		}
	}

	/**
	 * Points the stream's input at the input block's data range and its output at the free tail of
	 * workBuffer, runs Rd(4), then reinitialises the stream with Rc so the next block starts
	 * fresh. With a 32768-byte work buffer, workPos 4096 and 27000 left in Rx after the call,
	 * availableSpace is 28672 and bytesInflated is 1672.
	 */
	protected void inflateBlock(Block input, Block output) throws FileLayerException {
		boolean reuseBlock = BufferFlags.debug;
		if (this.compressing) {
			throw new FileLayerException(arr[4]);
		}
		input.copyFrom(output);

		int availableSpace = this.workBuffer.length - this.workPos;

		this.zStream.Rr = input.data;
		this.zStream.Rs = input.offset;
		this.zStream.Rt = input.length;

		this.zStream.Rv = this.workBuffer;
		this.zStream.Rw = this.workPos;
		this.zStream.Rx = availableSpace;

		int zResult = this.zStream.Rd(4);

		int bytesInflated = availableSpace - this.zStream.Rx;

		// Any result other than 1 is logged and thrown, with text chosen by the code.
		if (zResult != 1) {
			StringBuffer message = new StringBuffer();
			// Breaking out of the label skips the remaining appends, so without the debug flag a
			// result of -2 gets only its own text.
			errorText: {
				if (zResult == -2) {
					message.append(arr[1]);
					if (!reuseBlock) {
						break errorText;
					}
					BackupStats.counter++;
				}
				if (zResult == -5) {
					message.append(arr[2]);
					if (reuseBlock) {
						message.append(arr[3]);
					}
				} else {
					message.append(arr[3]);
				}
			}
			if (this.zStream.Rz != null) {
				message.append(arr[0]).append(this.zStream.Rz).append(arr[5]);
				if (reuseBlock)
					message.append("");
			} else {
				message.append("");
			}
			logger2.error(arr[6] + message.toString());
			throw new FileLayerException(message.toString());
		}

		// The output block is pointed at the new bytes and marked partial only when fewer bytes
		// came out than went in; otherwise it keeps what copyFrom left in it and workPos does not
		// move.
		if (bytesInflated < input.length) {
			output.partial = true;
			output.data = this.workBuffer;
			output.byteBuffer = this.workByteBuffer;
			output.offset = this.workPos;
			output.length = bytesInflated;

			this.workPos += output.length;
		}
		checkZlibResult(this.zStream.Rc(this.compressionLevel));
	}

	/**
	 * Allowed only while compressing; decoding is done by the JDK Inflater instead of the zlib
	 * stream.
	 */
	protected void inflateBlockJdk(Block input, Block output) throws FileLayerException {
		if (!this.compressing) {
			throw new FileLayerException(arr[12]);
		}
		inflateJdk(input, output);
	}

	private void inflateJdk(Block input, Block output) throws FileLayerException {
		input.copyFrom(output);

		int availableSpace = this.workBuffer.length - this.workPos;

		// Resetting for every call decodes each block independently of the ones before it.
		this.inflater.reset();
		this.inflater.setInput(input.data, input.offset, input.length);
		int size = 0;
		try {
			// At most availableSpace bytes are written; a DataFormatException becomes
			// FileLayerException.
			size = this.inflater.inflate(this.workBuffer, this.workPos, availableSpace);
		} catch (DataFormatException e) {
			throw new FileLayerException(arr[9], e);
		}
		// The output is always marked complete and workPos advances by the bytes produced, so a
		// result of 0 leaves the position unchanged.
		output.partial = false;
		output.data = this.workBuffer;
		output.byteBuffer = this.workByteBuffer;
		output.offset = this.workPos;
		output.length = size;

		this.workPos += output.length;
	}

	/**
	 * Same field layout as inflateBlock but runs Rb(4); on success the output always points at the
	 * new bytes, and Ra then resets the stream for the next block.
	 */
	private void deflateBlock(Block input, Block output) throws FileLayerException {
		boolean reuseBlock = BufferFlags.debug;
		input.copyFrom(output);

		int availableSpace = this.workBuffer.length - this.workPos;

		this.zStream.Rr = input.data;
		this.zStream.Rs = input.offset;
		this.zStream.Rt = input.length;

		this.zStream.Rv = this.workBuffer;
		this.zStream.Rw = this.workPos;
		this.zStream.Rx = availableSpace;

		int zResult = this.zStream.Rb(4);
		int bytesDeflated = availableSpace - this.zStream.Rx;

		if (zResult != 1) {
			StringBuffer message = new StringBuffer();
			errorText: {
				if (zResult == -2) {
					message.append(arr[21]);
					if (!reuseBlock) {
						break errorText;
					}
				}
				if (zResult == -3) {
					message.append(arr[20]);
					if (!reuseBlock) {
						break errorText;
					}
				}
				if (zResult == -4) {
					message.append(arr[18]);
					if (!reuseBlock) {
						break errorText;
					}
				}
				// For -5 the message carries workBuffer length, workPos, availableSpace and
				// bytesDeflated to show how much room was left.
				if (zResult == -5) {
					message.append(arr[16] + this.workBuffer.length + arr[23] + this.workPos
							+ arr[17] + availableSpace + arr[19] + bytesDeflated + "");
					if (reuseBlock) {
						message.append(arr[22]);
					}
				} else {
					message.append(arr[22]);
				}
			}

			if (this.zStream.Rz != null) {
				message.append(arr[0]).append(this.zStream.Rz).append(arr[5]);
				if (reuseBlock)
					message.append("");
			} else {
				message.append("");
			}
			logger2.error(arr[15] + message.toString());
			throw new FileLayerException(message.toString());
		}

		output.partial = false;
		output.data = this.workBuffer;
		output.byteBuffer = this.workByteBuffer;
		output.offset = this.workPos;
		output.length = bytesDeflated;

		this.workPos += output.length;

		checkZlibResult(this.zStream.Ra());
	}

	/**
	 * Only when not compressing, and only in mode 1, since the cipher and cipherBuffer exist only
	 * then. doFinal treats each block as one complete cipher operation, writing at cipherPos; the
	 * partial flag is carried over from the input.
	 */
	protected void encryptBlock(Block input, Block output) throws FileLayerException {
		if (this.compressing) {
			throw new FileLayerException(arr[8]);
		}
		input.copyFrom(output);
		int finalSize = 0;
		try {
			finalSize = this.cipher.doFinal(input.data, input.offset, input.length,
					this.cipherBuffer, this.cipherPos);
		} catch (GeneralSecurityException e) {
			logger2.error(arr[7], e);
			throw new FileLayerException(arr[7], e);
		}
		output.data = this.cipherBuffer;
		output.offset = this.cipherPos;
		output.byteBuffer = this.cipherByteBuffer;
		output.length = finalSize;
		output.partial = input.partial;

		this.cipherPos += output.length;
	}

	/**
	 * The mirror of encryptBlock, allowed only while compressing; the result also lands in
	 * cipherBuffer at cipherPos, which then advances by its length.
	 */
	protected void decryptBlock(Block input, Block output) throws FileLayerException {
		if (!this.compressing) {
			throw new FileLayerException(arr[11]);
		}
		input.copyFrom(output);

		int cipherSize = 0;
		try {
			cipherSize = this.cipher.doFinal(input.data, input.offset, input.length,
					this.cipherBuffer, this.cipherPos);
		} catch (GeneralSecurityException e) {
			logger2.error(arr[10], e);
			throw new FileLayerException(arr[10], e);
		}
		output.data = this.cipherBuffer;
		output.offset = this.cipherPos;
		output.byteBuffer = this.cipherByteBuffer;
		output.length = cipherSize;
		output.partial = input.partial;
		this.cipherPos += output.length;
	}

	/**
	 * This class's own 24-entry message table; the base class's arr is private and not visible
	 * here.
	 */
	private static final String[] arr;

	static {
		// message texts are stored encoded; each character is XORed with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 61;
					break;
				case 3:
					mask = 47;
					break;
				default:
					mask = 19;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			decoded[index] = new String(chars).intern();
		}
		arr = decoded;
	}
}
