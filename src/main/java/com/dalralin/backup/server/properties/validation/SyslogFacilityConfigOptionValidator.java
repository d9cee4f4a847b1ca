/*
 * Holds a fixed list of selectable values and returns it to the inherited predefined-string
 * validation, and reports option type 7. Each value is stored masked and unmasked once by prepare
 * then decode while the class initializes.
 */
package com.dalralin.backup.server.properties.validation;

public class SyslogFacilityConfigOptionValidator extends PredefinedStringConfigOptionValidator {
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_FACILITY = decode(prepare(""));
	
	/**
	 * Static fields initialize top-down, so DEFAULT_FACILITY is already set here; it sits at
	 * zero-based index 17.
	 */
	public static final String[] FACILITIES = {
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
		decode(prepare("")), DEFAULT_FACILITY, decode(prepare("")), decode(prepare(""))
	};

	@Override
	public int getConfigOptionType() {
		return 7;
	}

	@Override
	public String[] getPossibleDisplayValues() {
		// Returns the shared static array, not a copy.
		return FACILITIES;
	}

	/**
	 * Converts a masked literal to characters, unmasking a single-character literal.
	 */
	private static char[] prepare(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			// Only single-character input gets this extra XOR before decode applies its own mask,
			// so index 0 ends up XORed with 0x12 ^ 73 = 91.
			chars[0] ^= 0x12;
		}
		return chars;
	}

	/**
	 * Unmasks the characters of a masked literal.
	 */
	private static String decode(char[] chars) {
		// The early return matters because the do-while would otherwise touch chars[0] on an empty
		// array and throw.
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int mask;
			// The mask depends on the index modulo 5; for example, index 7 gives 7 % 5 = 2, so the
			// mask is 29.
			switch (i % 5) {
			case 0:
				mask = 73;
				break;
			case 1:
				mask = 96;
				break;
			case 2:
				mask = 29;
				break;
			case 3:
				mask = 95;
				break;
			default:
				mask = 18;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		// Interning makes equal unmasked results share one String instance.
		return new String(chars).intern();
	}
}
