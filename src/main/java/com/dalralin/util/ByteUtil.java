package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Static helpers that read and write numbers in byte arrays, in network byte
 * order (big-endian), as the agent protocol and the file layer's headers store
 * them; plus a few small helpers the tools share.
 * <p>
 * The writers return the number of bytes they wrote. A field that does not fit
 * in the array at the given offset raises {@link UtilException}.
 */
public class ByteUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private ByteUtil() {
	}

	private static void checkRange(byte[] bytes, int offset, int length) throws UtilException {
		if (bytes == null) {
			throw new UtilException("no byte array");
		}
		if (offset < 0 || offset > bytes.length - length) {
			throw new UtilException("a field of " + length + " bytes at offset " + offset
					+ " does not fit in " + bytes.length + " bytes");
		}
	}

	/**
	 * Writes the low byte of a value.
	 */
	public static int putByte(byte[] bytes, int offset, int value) throws UtilException {
		checkRange(bytes, offset, 1);
		bytes[offset] = (byte) value;
		return 1;
	}

	/**
	 * Reads one byte as an unsigned value (0 to 255).
	 */
	public static int readByte(byte[] bytes, int offset) throws UtilException {
		checkRange(bytes, offset, 1);
		return bytes[offset] & 0xFF;
	}

	/**
	 * Writes a boolean as one byte, 1 for true and 0 for false.
	 */
	public static int putBoolean(byte[] bytes, int offset, boolean value) throws UtilException {
		return putByte(bytes, offset, value ? 1 : 0);
	}

	/**
	 * Reads one byte as a boolean: any value but 0 is true.
	 */
	public static boolean getBoolean(byte[] bytes, int offset) throws UtilException {
		return readByte(bytes, offset) != 0;
	}

	/**
	 * Writes the low 16 bits of a value.
	 */
	public static int writeShort(byte[] bytes, int offset, int value) throws UtilException {
		checkRange(bytes, offset, 2);
		bytes[offset] = (byte) (value >>> 8);
		bytes[offset + 1] = (byte) value;
		return 2;
	}

	/**
	 * Reads 16 bits as an unsigned value (0 to 65535).
	 */
	public static int getUnsignedShort(byte[] bytes, int offset) throws UtilException {
		checkRange(bytes, offset, 2);
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}

	/**
	 * Writes the low 32 bits of a value; signed and unsigned ints give the same
	 * bytes.
	 */
	public static int putUnsignedInt(byte[] bytes, int offset, long value) throws UtilException {
		checkRange(bytes, offset, 4);
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
		return 4;
	}

	/**
	 * Reads 32 bits as an unsigned value (0 to 4294967295).
	 */
	public static long getUnsignedInt(byte[] bytes, int offset) throws UtilException {
		checkRange(bytes, offset, 4);
		return ((long) (bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	/**
	 * Writes a 64-bit value.
	 */
	public static int putLong(byte[] bytes, int offset, long value) throws UtilException {
		checkRange(bytes, offset, 8);
		for (int i = 7; i >= 0; i--) {
			bytes[offset + i] = (byte) value;
			value >>>= 8;
		}
		return 8;
	}

	/**
	 * Reads a 64-bit value.
	 */
	public static long getLong(byte[] bytes, int offset) throws UtilException {
		checkRange(bytes, offset, 8);
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * The bytes as lower-case hexadecimal digits, two per byte; "null" for no
	 * array.
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return String.valueOf((Object) null);
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/**
	 * Closes a stream, ignoring a null stream and any error on closing.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do: the stream is given up either way
		}
	}

	/**
	 * Checks a parsed command line and hands its options on as system
	 * properties named after the options: each flag option given is set to
	 * "true", each value option given to its value. At least one of the flag
	 * options must be given, and each value option given must carry its value;
	 * otherwise the usage is printed and a {@link UtilException} is thrown.
	 * 
	 * @param commandLine the parsed command line
	 * @param options the options, for the usage text
	 * @param flagOptions the names of the options that choose what to do
	 * @param valueOptions the names of the options that carry a value
	 * @param programName the program's name, for the usage text
	 * @throws UtilException if no flag option or a value option without its
	 *             value is given
	 */
	public static void checkOptions(CommandLine commandLine, Options options, String[] flagOptions,
			String[] valueOptions, String programName) throws UtilException {
		boolean chosen = false;
		for (String name : flagOptions) {
			if (commandLine.hasOption(name)) {
				System.setProperty(name, Boolean.TRUE.toString());
				chosen = true;
			}
		}
		for (String name : valueOptions) {
			if (commandLine.hasOption(name)) {
				String value = commandLine.getOptionValue(name);
				if (value == null) {
					new HelpFormatter().printHelp(programName, options);
					throw new UtilException("option " + name + " needs a value");
				}
				System.setProperty(name, value);
			}
		}
		if (!chosen) {
			new HelpFormatter().printHelp(programName, options);
			throw new UtilException("no operation given");
		}
	}
}
