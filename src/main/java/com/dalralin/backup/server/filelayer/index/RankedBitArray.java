/*
 * Keeps a bit array of 64-bit words together with a table in which entry i holds the number of set
 * bits in words 0 through i, so rank needs one table read plus the popcount of one masked word. An
 * array is either created empty from a bit count and then filled in ascending word order through
 * setBytes, or loaded from a byte array or a BackupFile. The serialized layout is: header magic,
 * word count, rank count, index magic, the words as longs, table magic, then the ranks as unsigned
 * ints. save writes that same layout, and getSerializedSize reports its byte length. Popcounts
 * come from a 65536-entry table built once when the class loads.
 */
package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.io.CursorReader;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.util.BitArray;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RankedBitArray extends BitArray {
	
	private static Logger log = Logger.getLogger(RankedBitArray.class.getName());
	private static final int BUFFER_SIZE = 4096;

	/**
	 * The three magic values mark the start of the header, the end of the preamble and the start
	 * of the rank table; checkMagic compares each one on load.
	 */
	private static final long INDEX_MAGIC = 4092453619L;
	private static final long HEADER_MAGIC = 4092457965L;
	private static final long TABLE_MAGIC = 4092453603L;

	private static final int BLOCK_SIZE = 4096;

	public static final int MAX_SIZE = Integer.MAX_VALUE;

	/**
	 * This is the word count needed for MAX_SIZE bits, rounded up: ((2147483647 - 1) >> 6) + 1 =
	 * 33554432. toCount rejects any larger count read from storage.
	 */
	private static final int MAX_WORDS = ((MAX_SIZE - 1) >> 6) + 1;

	private static final int LONG_BYTES = 8;
	private static final int INT_BYTES = 4;

	// header magic, word count, rank count and index magic
	private static final int PREAMBLE_BYTES = 16;
	// table magic preceding the rank table
	private static final int TABLE_HEADER_BYTES = 4;

	/**
	 * The table holds one popcount per 16-bit value, so popCount splits a long into four lookups.
	 */
	private static final int POP_TABLE_SIZE = 65536;
	private static int[] popCounts = new int[POP_TABLE_SIZE];

	static {
		initPopCounts();
	}

	/**
	 * ranks[i] is the cumulative number of set bits in words 0 through i; setWord keeps it current
	 * and rank reads entry i - 1.
	 */
	private int[] ranks;
    private int pendingIndex;
    private int lastIndex;
    private int serializedSize;

	public RankedBitArray(byte[] bytes, int offset) throws FileLayerException {
		long[] words;
		try {
			FileLayer.checkMagic(HEADER_MAGIC, ByteUtil.getUnsignedInt(bytes, offset));
			int n_words = toCount(ByteUtil.getUnsignedInt(bytes, offset + INT_BYTES));
			int n_ranks = toCount(ByteUtil.getUnsignedInt(bytes, offset + 2 * INT_BYTES));
			FileLayer.checkMagic(INDEX_MAGIC, ByteUtil.getUnsignedInt(bytes, offset + 3 * INT_BYTES));
			// The end offset is computed in long arithmetic, so a large count from corrupt input
			// cannot overflow int and slip past the length check before the arrays are allocated.
			long end = (long) offset + PREAMBLE_BYTES + (long) LONG_BYTES * n_words
					+ TABLE_HEADER_BYTES + (long) INT_BYTES * n_ranks;
			if (end > bytes.length) {
				throw new FileLayerException(strings[3]);
			}
			int pos = offset + PREAMBLE_BYTES;

			serializedSize = computeSize(n_words);

			words = new long[n_words];
			ranks = new int[n_ranks];

			for (int i = 0; i < n_words; i++) {
				words[i] = ByteUtil.getLong(bytes, pos);
				pos += LONG_BYTES;
			}

			FileLayer.checkMagic(TABLE_MAGIC, ByteUtil.getUnsignedInt(bytes, pos));
			pos += INT_BYTES;

			for (int i = 0; i < n_ranks; i++) {
				ranks[i] = (int) ByteUtil.getUnsignedInt(bytes, pos);
				pos += INT_BYTES;
			}
		} catch (UtilException e) {
			throw new FileLayerException(strings[3], e);
		}
		this.words = words;
	}

	public RankedBitArray(BackupFile file, long offset) throws FileLayerException {

		loadStreamed(file, offset);

	}

	/**
	 * Reads the same layout as loadStreamed, using a 4-byte buffer for each magic or count and a
	 * BLOCK_SIZE buffer for the words and ranks.
	 */
	private void loadChunked(BackupFile file, long offset) throws FileLayerException {
		ByteBuffer bb4;
		{
			byte[] buffer = new byte[4];
			java.util.Arrays.fill(buffer, (byte) 0);
			bb4 = ByteBuffer.wrap(buffer);
		}
		ByteBuffer bb8;
		{
			byte[] buffer = new byte[8];
			java.util.Arrays.fill(buffer, (byte) 0);
			bb8 = ByteBuffer.wrap(buffer);
		}
		ByteBuffer bbIO;
		{
			byte[] buffer = new byte[BLOCK_SIZE];
			java.util.Arrays.fill(buffer, (byte) 0);
			bbIO = ByteBuffer.wrap(buffer);
		}

		try {
			file.read(bb4, offset);
			FileLayer.checkMagic(HEADER_MAGIC, ByteUtil.getUnsignedInt(bb4.array(), 0));
			offset += INT_BYTES;
			
			file.read(bb4, offset);
			int n_words = toCount(ByteUtil.getUnsignedInt(bb4.array(), 0));
			offset += INT_BYTES;
			
			file.read(bb4, offset);
			int n_ranks = toCount(ByteUtil.getUnsignedInt(bb4.array(), 0));
			offset += INT_BYTES;
			
			file.read(bb4, offset);
			FileLayer.checkMagic(INDEX_MAGIC, ByteUtil.getUnsignedInt(bb4.array(), 0));
			offset += INT_BYTES;
			
			serializedSize = computeSize(n_words);

			words = new long[n_words];
			long[] words = this.words;
			ranks = new int[n_ranks];
			
			// Starting bbOffset at the buffer length forces a read before the first word; offset
			// always points at the next unread file position, so each refill resumes exactly
			// there.
			int bbOffset = bbIO.array().length;
			for (int i = 0; i < n_words; i++) {
				if (bbOffset + LONG_BYTES > bbIO.array().length) {
					file.read(bbIO, offset);
					bbOffset = 0;
				}
				words[i] = ByteUtil.getLong(bbIO.array(), bbOffset);
				bbOffset += LONG_BYTES;
				offset += LONG_BYTES;
				
			}
			file.read(bb4, offset);
			FileLayer.checkMagic(TABLE_MAGIC, ByteUtil.getUnsignedInt(bb4.array(), 0));
			offset += INT_BYTES;
			
			java.util.Arrays.fill(bbIO.array(), (byte) 0);
			bbOffset = bbIO.array().length;
			for (int i = 0; i < n_ranks; i++) {

				if (bbOffset + INT_BYTES > bbIO.array().length) {
					int read = file.read(bbIO, offset);
					bbOffset = 0;
					if (read == -1) {
						throw new FileLayerException(strings[11]);
					}
				}
				ranks[i] = (int) ByteUtil.getUnsignedInt(bbIO.array(), bbOffset);
				bbOffset += INT_BYTES;
				offset += INT_BYTES;
			}

		} catch (UtilException e) {
			throw new FileLayerException(strings[3], e);
		} catch (IOException e) {
			throw new FileLayerException(strings[3], e);
		}
	}

	/**
	 * Reads the layout sequentially through a CursorReader, checking each magic before the section
	 * that follows it.
	 */
	private void loadStreamed(BackupFile file, long offset) throws FileLayerException {
		CursorReader input = new CursorReader(file, BUFFER_SIZE);
		try {
			input.seek(offset);
			FileLayer.checkMagic(HEADER_MAGIC, input.readUInt());
			int n_words = toCount(input.readUInt());
			int n_ranks = toCount(input.readUInt());

			FileLayer.checkMagic(INDEX_MAGIC, input.readUInt());
			serializedSize = computeSize(n_words);

			words = new long[n_words];
			// The local copy shadows the field only after the field has been assigned, so the
			// writes below land in this.words.
			long[] words = this.words;

			for (int i = 0; i < n_words; i++) {
				words[i] = input.readLong();
			}

			FileLayer.checkMagic(TABLE_MAGIC, input.readUInt());
			ranks = new int[n_ranks];
			for (int i = 0; i < n_ranks; i++) {
				ranks[i] = (int) input.readUInt();
			}

		} catch (UtilException e) {
			throw new FileLayerException(strings[3], e);
		}
	}

	public RankedBitArray(int num_bits) throws UtilException {
		super(num_bits);

		if (num_bits > MAX_SIZE || num_bits < 0) {
			throw new UtilException(strings[0] + num_bits + strings[1]);
		}
		pendingIndex = -1;
		lastIndex = 0;

		// There is one rank entry per word, all starting at zero, and lastIndex 0 lets setWord
		// begin at word 0.
		ranks = new int[words.length];
		Arrays.fill(ranks, 0);

		serializedSize = computeSize(words.length);
	}

	/**
	 * Packs bytes little-endian into words: bytes {0x01, 0x02} give word 0x0201. With n_bytes 10,
	 * word 1 takes only bytes 8 and 9 and its upper bytes stay zero. Returns the total number of
	 * set bits.
	 */
	public int setBytes(byte[] bytes, int n_bytes) throws FileLayerException {
		int size = 0;
		int n_words = (n_bytes + LONG_BYTES - 1) / LONG_BYTES;
		for (int j = 0; j < n_words; j++) {
			long word = 0;
			for (int i = 0; i < LONG_BYTES && j * LONG_BYTES + i < n_bytes; i++) {
				word |= ((bytes[(j * LONG_BYTES) + i] & 0xFFL) << (i * 8));
			}
			size += setWord(j, word);
		}

		return size;
	}

	/**
	 * Counts the set bits at positions below index. For index 70, bit is 6, so only bits 0 to 5 of
	 * the word are kept and ranks[word_index - 1] adds the bits of all earlier words. When bit is
	 * 0, the mask clears the whole word.
	 */
	public int rank(long index) throws FileLayerException {
		final long bit = index & 0x3f;
		final int word_index = rankWord(index);
		if (word_index >= words.length) {
			throw new FileLayerException(strings[2]);
		}
		long word = words[word_index] & ~(0xffffffffffffffffL << bit);
		if (word_index > 0) {
			return popCount(word) + ranks[word_index - 1];
		} else {
			return popCount(word) + 0;
		}
	}

	/**
	 * Words must arrive in non-decreasing index order, because each new rank entry starts from
	 * ranks[lastIndex]. An index lower than lastIndex throws.
	 */
	private int setWord(int word_index, long word) throws FileLayerException {

        if (word_index >= words.length) {
            throw new FileLayerException(strings[8] + word_index + strings[4] + words.length + strings[5]);
        }

        if (lastIndex != word_index) {
            if (word_index >= lastIndex) {
                ranks[word_index] = ranks[lastIndex];
            } else {
                throw new FileLayerException(strings[6] + word_index + strings[7]
						+ lastIndex + strings[1]);
            }

            // When indexes are skipped, the entry just before word_index is also given the running
            // total, so that rank(word_index) finds it.
            if (lastIndex + 1 != word_index) {
                ranks[word_index - 1] = ranks[lastIndex];
            }

            lastIndex = word_index;
        }

        final int pop_count = popCount(word);
        ranks[word_index] += pop_count;
        words[word_index] = word;

		return pop_count;
	}

	/**
	 * The word count is written twice, once as the word count and once as the rank count, matching
	 * computeSize, which sizes the rank table as one int per word.
	 */
	public void save(BackupFile file, long offset) throws FileLayerException {

		BufferedFileWriter output = new BufferedFileWriter(file, BUFFER_SIZE, null);

		try {
			output.seek(offset);
			output.writeUInt(HEADER_MAGIC);
			output.writeUInt(words.length);
			output.writeUInt(words.length);

			output.writeUInt(INDEX_MAGIC);
			for (long word : words) {
				output.writeLong(word);
				if (log.isTraceEnabled()) {
					log.trace(strings[10] + word + strings[1]);
				}
			}

			output.writeUInt(TABLE_MAGIC);
			for (int n : ranks) {
				output.writeUInt(n);
			}
			output.flush();

		} catch (UtilException e) {
			throw new FileLayerException(strings[9], e);
		} catch (FileLayerException e) {
			throw new FileLayerException(strings[9], e);
		}

	}

	public int getSerializedSize() {
		return serializedSize;
	}

	/**
	 * Rejects counts outside 0..MAX_WORDS before they are used as array lengths.
	 */
	private static int toCount(long count) throws FileLayerException {
		if (count < 0 || count > MAX_WORDS) {
			throw new FileLayerException(strings[3]);
		}
		return (int) count;
	}

	/**
	 * Example: 2 words give 16 + 16 + 4 + 8 = 44 bytes.
	 */
	private static int computeSize(int n_words) {
		return PREAMBLE_BYTES + (LONG_BYTES * n_words) + TABLE_HEADER_BYTES
				+ (INT_BYTES * n_words);
	}

	/**
	 * The bit count is rounded up to whole words: 100 bits give ((99) >> 6) + 1 = 2 words.
	 */
	public static int computeSizeForBits(int n_bits) {
		return computeSize(((n_bits - 1) >> 6) + 1);
	}

	/**
	 * Only called with values 0 to 65535, so the arithmetic shift always reaches zero.
	 */
	private static int bitCount(int word) {
		int n = 0;
		while (word != 0) {
			n += (word & 1);
			word = word >> 1;
		}

		return n;
	}

	private static void initPopCounts() {
		for (int i = 0; i < POP_TABLE_SIZE; i++) {
			popCounts[i] = bitCount(i);
		}
	}

	private int popCount(long word) {
		// Each 16-bit slice is masked after the shift, so sign extension from >> does not affect
		// the lookup.
		return popCounts[(int) (word & 0xFFFF)]
				+ popCounts[(int) ((word >> 16) & 0xFFFF)]
				+ popCounts[(int) ((word >> 32) & 0xFFFF)]
				+ popCounts[(int) ((word >> 48) & 0xFFFF)];
	}

    /**
     * These are the exception and log message texts, looked up by index throughout the class.
     */
    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    // Reverses the XOR obfuscation applied to the message literals
    private static String decode(String s) {
        // Each character is XORed with a key cycling through five values by position, and the
        // result is interned.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
              case 0:
                key = 32;
                break;
              case 1:
                key = 17;
                break;
              case 2:
                key = 3;
                break;
              case 3:
                key = 47;
                break;
              default:
                key = 66;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
