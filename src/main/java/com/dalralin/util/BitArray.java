package com.dalralin.util;

/**
 * A row of bits kept in 64-bit words; bit i is bit (i mod 64) of word
 * (i / 64). Setting a bit past the end makes the array grow.
 */
public class BitArray implements Cloneable {

	/** The bits, 64 to a word. */
	protected long[] words;

	/** The number of bits the array holds. */
	private int bits;

	/**
	 * An empty array; it grows as bits are set.
	 */
	public BitArray() {
		this.words = new long[0];
		this.bits = 0;
	}

	/**
	 * An array of the given number of bits, all clear.
	 */
	public BitArray(int bits) {
		this.words = new long[wordCount(bits)];
		this.bits = bits;
	}

	/**
	 * The number of words that hold the given number of bits.
	 */
	public static int wordCount(int bits) {
		return ((bits - 1) >> 6) + 1;
	}

	/**
	 * The index of the word that holds the given bit.
	 */
	protected int rankWord(long index) {
		return (int) (index >> 6);
	}

	/**
	 * The number of bits the array holds.
	 */
	public int size() {
		return bits;
	}

	/**
	 * Makes the array hold at least the given number of bits.
	 */
	public void ensureCapacity(int bits) {
		if (bits > this.bits) {
			int needed = wordCount(bits);
			if (needed > words.length) {
				long[] grown = new long[Math.max(needed, words.length * 2)];
				System.arraycopy(words, 0, grown, 0, words.length);
				words = grown;
			}
			this.bits = bits;
		}
	}

	public boolean get(long index) {
		int word = rankWord(index);
		if (index < 0 || word >= words.length) {
			return false;
		}
		return (words[word] & (1L << (index & 0x3f))) != 0;
	}

	public boolean isClear(long index) {
		return !get(index);
	}

	public void set(long index) {
		ensureCapacity((int) index + 1);
		words[rankWord(index)] |= 1L << (index & 0x3f);
	}

	public void clear(long index) {
		int word = rankWord(index);
		if (word < words.length) {
			words[word] &= ~(1L << (index & 0x3f));
		}
	}

	/**
	 * Clears every bit.
	 */
	public void clear() {
		java.util.Arrays.fill(words, 0L);
	}

	/**
	 * Sets the bits from first to last, both included.
	 */
	public void setRange(long first, long last) {
		if (last < first) {
			return;
		}
		ensureCapacity((int) last + 1);
		for (long i = first; i <= last; i++) {
			words[rankWord(i)] |= 1L << (i & 0x3f);
		}
	}

	/**
	 * Clears the bits from first to last, both included.
	 */
	public void clearRange(long first, long last) {
		for (long i = first; i <= last; i++) {
			clear(i);
		}
	}

	/**
	 * The bits as '0' and '1' characters, 64 to a line, the lines joined by the
	 * given separator.
	 */
	public String format(String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bits; i++) {
			if (i > 0 && (i & 0x3f) == 0) {
				sb.append(separator);
			}
			sb.append(get(i) ? '1' : '0');
		}
		return sb.toString();
	}

	@Override
	public Object clone() {
		try {
			BitArray copy = (BitArray) super.clone();
			copy.words = words.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
