/*
 * Keeps a sorted map from string keys to typed values (strings, signed and unsigned integers of 8
 * to 64 bits, and booleans) and converts it to and from a flat byte layout. Each value type is an
 * inner subclass of ValueStruct that knows its own size and how to write its 4-byte type code plus
 * payload, and how to read the payload back. The Add methods fill lookupTable but never change the
 * type already held by a key. serializedLength sizes the output; serialize writes a 4-byte entry
 * count, then a length-prefixed key and a typed value for each entry in key order; deserialize
 * rebuilds the table from that layout. All reads and writes go through the ByteBuffer's backing
 * array at absolute offsets.
 */
package com.dalralin.backup.server.util;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class KeyValueMap {

	/** Opaque flag read by XMLElement; false unless set. */
	public static boolean loopGuard;

	/**
	 * Type codes written as the first 4 bytes of every serialized value. ValueStruct accepts 0
	 * through VALUE_TYPE_BOOL, so VALUE_TYPE_MAX is one past the last valid code.
	 * DeserializeValueStruct rejects VALUE_TYPE_NONE, and GetValueType returns it for a missing
	 * key.
	 */
	public static final int VALUE_TYPE_NONE = 0, VALUE_TYPE_STRING = 1,
			VALUE_TYPE_U8 = 2, VALUE_TYPE_S8 = 3, VALUE_TYPE_U16 = 4,
			VALUE_TYPE_S16 = 5, VALUE_TYPE_U32 = 6, VALUE_TYPE_S32 = 7,
			VALUE_TYPE_U64 = 8, VALUE_TYPE_S64 = 9, VALUE_TYPE_BOOL = 10,
			VALUE_TYPE_MAX = 11;

	// log message parts (0..2) and the charset name (3), stored encoded
	private static final String[] STRINGS = {
			decode("", 44, 58, 64, 19, 20),
			decode("", 44, 58, 64, 19, 20),
			decode("", 44, 58, 64, 19, 20),
			decode("", 44, 58, 64, 19, 20) };

	/**
	 * Maps String keys to ValueStruct entries, using natural String ordering. Every Add method,
	 * serialize, deserialize and serializedLength share this table, so serialize always emits
	 * entries in ascending key order.
	 */
	private TreeMap lookupTable = new TreeMap();

	// XORs each character with a key repeating every five characters
	private static String decode(String encoded, int key0, int key1,
			int key2, int key3, int key4) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the character position. For example, index 7 uses key2 because 7
			// % 5 = 2.
			switch (i % 5) {
			case 0:
				key = key0;
				break;
			case 1:
				key = key1;
				break;
			case 2:
				key = key2;
				break;
			case 3:
				key = key3;
				break;
			default:
				key = key4;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static void main(String[] args) {
	}

	/**
	 * Serialized as a type code (4 bytes), a byte length (4 bytes), then the value encoded with
	 * charsetName, which is why serializedLength adds 8. The value must be non-null before it is
	 * sized or written, because both call getBytes on it.
	 */
	private class StringValueStruct extends ValueStruct {
		private final String charsetName = decode("", 61, 90, 106, 99, 87);
		public String value;

		public StringValueStruct() {
			super(VALUE_TYPE_STRING);
		}

		public StringValueStruct(String value) {
			super(VALUE_TYPE_STRING);
			this.value = value;
		}

		public String toString() {
			return value;
		}

		public int serializedLength() {
			try {
				// If charsetName is not supported, the length is reported as 0.
				return 8 + value.getBytes(charsetName).length;
			} catch (UnsupportedEncodingException ex) {
				return 0;
			}
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;
				ByteUtil.putUnsignedInt(buffer.array(), offset, type);
				idx += 4;

				idx += writeString(buffer.array(), offset + idx, value);

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}

		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = readString(buffer.array(), offset);
				// The offset already points past the type code, so the bytes consumed are the
				// length prefix plus the string, which is serializedLength minus 4. For example, a
				// 3-byte encoded value gives 8 + 3 - 4 = 7.
				return serializedLength() - 4;
			} catch (Exception ex) {
				throw new ServerException(ex);
			}
		}

	}

	/**
	 * The payload is one byte after the type code, 5 bytes in all. The field is a Java byte, so a
	 * raw 200 reads back and prints as -56.
	 */
	private class U8ValueStruct extends ValueStruct {
		public byte value;

		public U8ValueStruct() {
			super(VALUE_TYPE_U8);
		}

		public U8ValueStruct(byte value) {
			super(VALUE_TYPE_U8);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 5;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type); // type
				idx += 4;

				// value
				ByteUtil.putByte(buffer.array(), offset + idx, value);
				idx++;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = (byte) ByteUtil.readByte(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * Held in a char but written and read as a single byte after the type code, 5 bytes in all.
	 */
	private class S8ValueStruct extends ValueStruct {
		public char value;

		public S8ValueStruct() {
			super(VALUE_TYPE_S8);
		}

		public S8ValueStruct(char value) {
			super(VALUE_TYPE_S8);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 5;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type); // type
				idx += 4;

				// value
				ByteUtil.putByte(buffer.array(), offset + idx, value);
				idx++;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = (char) ByteUtil.readByte(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * An int carrying 0..65535, written as a 2-byte payload after the type code, 6 bytes in all.
	 */
	private class U16ValueStruct extends ValueStruct {
		public int value;

		public U16ValueStruct() {
			super(VALUE_TYPE_U16);
		}

		public U16ValueStruct(int value) {
			super(VALUE_TYPE_U16);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 6;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type); // type
				idx += 4;

				// value
				ByteUtil.writeShort(buffer.array(), offset + idx, value);
				idx += 2;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = ByteUtil.getUnsignedShort(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	private class S16ValueStruct extends ValueStruct {
		public short value;

		public S16ValueStruct() {
			super(VALUE_TYPE_S16);
		}

		public S16ValueStruct(short value) {
			super(VALUE_TYPE_S16);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 6;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type); // type
				idx += 4;

				// value
				ByteUtil.writeShort(buffer.array(), offset + idx, value);
				idx += 2;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				// The 16 bits are read as unsigned and then narrowed, which restores the sign. For
				// example, 0xFFFF becomes -1.
				value = (short) ByteUtil.getUnsignedShort(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * Held in a long so the full unsigned 32-bit range fits. The payload is 4 bytes after the type
	 * code, 8 bytes in all.
	 */
	private class U32ValueStruct extends ValueStruct {
		public long value;

		public U32ValueStruct() {
			super(VALUE_TYPE_U32);
		}

		public U32ValueStruct(long value) {
			super(VALUE_TYPE_U32);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 8;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;
				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type); // type
				idx += 4;

				// value
				ByteUtil.putUnsignedInt(buffer.array(), offset + idx, value);
				idx += 4;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = ByteUtil.getUnsignedInt(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	private class S32ValueStruct extends ValueStruct {
		public int value;

		public S32ValueStruct() {
			super(VALUE_TYPE_S32);
		}

		public S32ValueStruct(int value) {
			super(VALUE_TYPE_S32);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 8;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type);
				idx += 4;

				// value
				ByteUtil.putUnsignedInt(buffer.array(), offset + idx, value);
				idx += 4;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				// getUnsignedInt yields a long, and the int cast turns the top bit back into the
				// sign. For example, 0xFFFFFFFF becomes -1.
				value = (int) ByteUtil.getUnsignedInt(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * The payload is 8 bytes written by putLong, 12 bytes in all. Because a Java long is signed,
	 * unsigned values above Long.MAX_VALUE appear negative in toString.
	 */
	private class U64ValueStruct extends ValueStruct {
		public long value;

		public U64ValueStruct() {
			super(VALUE_TYPE_U64);
		}

		public U64ValueStruct(long value) {
			super(VALUE_TYPE_U64);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 12;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type);
				idx += 4;

				// value
				ByteUtil.putLong(buffer.array(), offset + idx, value);
				idx += 8;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}

		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = ByteUtil.getLong(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * Same 12-byte layout as U64ValueStruct; only the type code differs.
	 */
	private class S64ValueStruct extends ValueStruct {
		public long value;

		public S64ValueStruct() {
			super(VALUE_TYPE_S64);
		}

		public S64ValueStruct(long value) {
			super(VALUE_TYPE_S64);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 12;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type);
				idx += 4;

				// value
				ByteUtil.putLong(buffer.array(), offset + idx, value);
				idx += 8;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = ByteUtil.getLong(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * One payload byte written by putBoolean after the type code, 5 bytes in all.
	 */
	private class BoolValueStruct extends ValueStruct {
		public boolean value;

		public BoolValueStruct() {
			super(VALUE_TYPE_BOOL);
		}

		public BoolValueStruct(boolean value) {
			super(VALUE_TYPE_BOOL);
			this.value = value;
		}

		public String toString() {
			return String.valueOf(value);
		}

		public int serializedLength() {
			return 5;
		}

		public int serialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				int idx = 0;

				// type
				ByteUtil.putUnsignedInt(buffer.array(), offset, type); // type
				idx += 4;

				// value
				ByteUtil.putBoolean(buffer.array(), offset + idx, value);
				idx++;

				return idx;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}

		public int deserialize(ByteBuffer buffer, int offset)
				throws ServerException {
			try {
				value = ByteUtil.getBoolean(buffer.array(), offset);
				return serializedLength() - 4;
			} catch (UtilException ex) {
				throw new ServerException(ex);
			}
		}
	}

	/**
	 * In every numeric and boolean subclass, serialize writes the type code then the payload and
	 * returns exactly serializedLength bytes. The type code is fixed by the subclass constructor.
	 */
	private abstract class ValueStruct {
		protected int type;

		public abstract int serializedLength();

		public abstract int serialize(ByteBuffer buffer, int offset)
				throws ServerException;

		/**
		 * Called with the offset just past the type code, which the caller has already read. Each
		 * subclass returns the payload bytes consumed, serializedLength() - 4.
		 * DeserializeValueStruct ignores that result, and map-level code advances by
		 * serializedLength instead.
		 */
		public abstract int deserialize(ByteBuffer buffer, int offset)
				throws ServerException;

		public ValueStruct(int type) {
			// Any code outside 0..VALUE_TYPE_BOOL throws InvalidParameterException before the
			// object is usable.
			if (type >= 0 && type <= VALUE_TYPE_BOOL) {
				this.type = type;
			} else {
				throw new InvalidParameterException();
			}
		}
	}

	public KeyValueMap() {

	}

	/**
	 * If the key already holds another type, returns false and leaves the entry as it is.
	 * Otherwise creates the entry or overwrites its value in place and returns true. Every other
	 * Add method follows the same rule for its own type. A null key throws NullPointerException
	 * from the TreeMap lookup.
	 */
	public boolean AddUnsigned8(String key, byte b) {
		U8ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);

		if (w != null && w.type != VALUE_TYPE_U8)
			return false;
		if (w == null) {
			v = new U8ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}

		// The type check above means w is a U8ValueStruct, because each subclass sets a distinct
		// type code in its constructor.
		v = (U8ValueStruct) w;

		v.value = b;
		return true;
	}

	public boolean AddSigned8(String key, char b) {
		S8ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_S8)
			return false;
		if (w == null) {
			v = new S8ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (S8ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddUnsigned16(String key, int b) {
		U16ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_U16)
			return false;
		if (w == null) {
			v = new U16ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (U16ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddSigned16(String key, short b) {
		S16ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_S16)
			return false;
		if (w == null) {
			v = new S16ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (S16ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddUnsigned32(String key, long b) {
		U32ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_U32)
			return false;
		if (w == null) {
			v = new U32ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (U32ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddSigned32(String key, int b) {
		S32ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_S32)
			return false;
		if (w == null) {
			v = new S32ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (S32ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddUnsigned64(String key, long b) {
		U64ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_U64)
			return false;
		if (w == null) {
			v = new U64ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (U64ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddSigned64(String key, long b) {
		S64ValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_S64)
			return false;
		if (w == null) {
			v = new S64ValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (S64ValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddBoolean(String key, boolean b) {
		BoolValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_BOOL)
			return false;
		if (w == null) {
			v = new BoolValueStruct(b);
			lookupTable.put(key, v);
			return true;
		}
		v = (BoolValueStruct) w;
		v.value = b;
		return true;
	}

	public boolean AddString(String key, String value) {
		StringValueStruct v;
		ValueStruct w;

		w = (ValueStruct) lookupTable.get(key);
		if (w != null && w.type != VALUE_TYPE_STRING)
			return false;
		if (w == null) {
			v = new StringValueStruct(value);
			lookupTable.put(key, v);
			return true;
		}
		v = (StringValueStruct) w;
		v.value = value;
		return true;
	}

	/**
	 * Returns VALUE_TYPE_NONE (0) when the key is absent, otherwise the stored type code.
	 */
	public int GetValueType(String key) {
		ValueStruct w;
		w = (ValueStruct) lookupTable.get(key);
		if (w == null)
			return 0;
		return w.type;
	}

	/**
	 * Writes a 4-byte length followed by the encoded bytes and returns 4 + n. For example, 5
	 * encoded bytes return 9. The array needs room for all of it; any failure, including running
	 * past the end of x, is rethrown as ServerException.
	 */
	private int writeString(byte x[], int offset, String value)
			throws ServerException {
		int idx = 0;
		try {
			byte a[] = value.getBytes(STRINGS[3]);
			ByteUtil.putUnsignedInt(x, offset, a.length);
			idx += 4;
			System.arraycopy(a, 0, x, offset + idx, a.length);
			idx += a.length;
			return idx;
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Reads the 4-byte length, then decodes exactly that many bytes starting right after it. Only
	 * the string is returned, so callers recompute how many bytes were consumed by encoding the
	 * result again.
	 */
	private String readString(byte[] raw, int offset) throws UtilException,
			UnsupportedEncodingException {
		int i;
		String ret = null;

		i = (int) ByteUtil.getUnsignedInt(raw, offset);
		offset += 4;

		ret = new String(raw, offset, i, STRINGS[3]);

		return ret;
	}

	/**
	 * Reads the 4-byte type code, builds the matching empty subclass, and lets it read the payload
	 * that follows. Code 0 or an unknown code throws InvalidParameterException. That exception is
	 * not a UtilException, so it passes through here unwrapped, and deserialize's catch-all turns
	 * it into ServerException.
	 */
	private ValueStruct DeserializeValueStruct(ByteBuffer buffer, int offset)
			throws ServerException {
		try {
			ValueStruct ret;
			int type = (int) ByteUtil.getUnsignedInt(buffer.array(), offset); // type
			offset += 4;

			switch (type) {
			case KeyValueMap.VALUE_TYPE_STRING:
				ret = new StringValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_U8:
				ret = new U8ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_S8:
				ret = new S8ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_U16:
				ret = new U16ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_S16:
				ret = new S16ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_U32:
				ret = new U32ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_S32:
				ret = new S32ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_U64:
				ret = new U64ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_S64:
				ret = new S64ValueStruct();
				break;
			case KeyValueMap.VALUE_TYPE_BOOL:
				ret = new BoolValueStruct();
				break;
			default:
				throw new InvalidParameterException();
			}

			// The result is discarded; the caller advances by serializedLength, which also covers
			// the 4 type bytes read above.
			ret.deserialize(buffer, offset);

			return ret;
		} catch (UtilException ex) {
			throw new ServerException(ex);
		}
	}

	/**
	 * Clears the table first, so if an exception occurs partway, the table holds only the entries
	 * read before the failure. Returns the total bytes consumed from offset.
	 */
	public int deserialize(ByteBuffer buffer, int offset)
			throws ServerException {
		lookupTable.clear();
		try {
			int idx = 0;
			// The entry count is read as unsigned and then cast to int.
			int i = (int) ByteUtil.getUnsignedInt(buffer.array(), offset + idx);
			idx += 4;

			String key;

			for (int j = 0; j < i; j++) {
				// read keys
				key = readString(buffer.array(), offset + idx);
				// Advances past the key's length prefix and its re-encoded byte length, which is
				// where the value's type code begins.
				idx += 4 + key.getBytes(STRINGS[3]).length;

				// read value
				ValueStruct v = DeserializeValueStruct(buffer, offset + idx);
				// For example, a key of 2 encoded bytes followed by an S32 value moves idx by 4 +
				// 2 + 8 = 14. A map holding only that entry consumes 18 bytes, counting the
				// leading count field.
				idx += v.serializedLength();

				// insert the value into our table
				lookupTable.put(key, v);

				// Prints each entry to standard output as it is read.
				System.out.println(STRINGS[0] + key + STRINGS[2] + v.toString()
						+ STRINGS[1]);
			}

			return idx;
		} catch (Exception ex) {
			throw new ServerException(ex);
		}
	}

	/**
	 * Despite its name, length is the starting offset in the backing array. The array needs
	 * serializedLength() bytes from that offset. The ByteBuffer's position and limit are neither
	 * used nor moved.
	 */
	public int serialize(ByteBuffer buffer, int length)
			throws ServerException {
		int curLength = 0;
		Set entrySet = lookupTable.entrySet();
		Iterator it = entrySet.iterator();
		ValueStruct v;
		Map.Entry e;
		try {
			// length
			ByteUtil.putUnsignedInt(buffer.array(), length, lookupTable.size());
			curLength += 4;

			while (it.hasNext()) {
				// write key
				e = (Map.Entry) it.next();
				curLength += writeString(buffer.array(), length + curLength,
						((String) e.getKey()));

				// write value
				v = (ValueStruct) e.getValue();
				// Each value's serialize returns the bytes it wrote, including its 4-byte type
				// code.
				curLength += v.serialize(buffer, length + curLength);
			}

			return curLength;
		} catch (UtilException ex) {
			throw new ServerException(ex);
		}
	}

	/**
	 * Follows the same layout as serialize: 4 bytes for the count, then for each entry a 4-byte
	 * key length, the key bytes and the value's own serializedLength. An empty map gives 4; one
	 * key of 1 encoded byte holding a boolean gives 4 + 4 + 1 + 5 = 14.
	 */
	public int serializedLength() {
		int curLength = 0;
		Set entrySet = lookupTable.entrySet();
		Iterator it = entrySet.iterator();
		ValueStruct v;
		Map.Entry e;
		curLength += 4;// for map size
		while (it.hasNext()) {
			try {
				e = (Map.Entry) it.next();
				curLength += 4;// key length
				curLength += ((String) e.getKey()).getBytes(STRINGS[3]).length;
				v = (ValueStruct) e.getValue();
				curLength += v.serializedLength();
			} catch (UnsupportedEncodingException ex) {
			}
		}
		return curLength;
	}

	/**
	 * Removes every entry. deserialize does the same before it reads.
	 */
	public void clear() {
		lookupTable.clear();
	}

	public int count() {
		return lookupTable.size();
	}

}
