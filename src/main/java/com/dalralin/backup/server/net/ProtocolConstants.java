package com.dalralin.backup.server.net;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.crypto.CryptoKey;

/** Values used by the socket protocol */
abstract public class ProtocolConstants {

	/** On/off flag values. */
	public static final int modeOff = 0;
	public static final int modeOn = 1;
	
	/** Protocol variant codes */
	public static final int codeA65568 = 65568;
	public static final int codeB65568 = 65568;

	//
	// Command request/response member codes
	//
	public static final long code3790071280 = 3790071280L;
	public static final long code3790071281 = 3790071281L;
	public static final long code3790071283 = 3790071283L;
	public static final long code3790071284 = 3790071284L;
	public static final long code3790071285 = 3790071285L;
	public static final long code3790071286 = 3790071286L;
	public static final long code3790071287 = 3790071287L;
	public static final long code3790071288 = 3790071288L;
	public static final long code3790071289 = 3790071289L;
	public static final long code3790071290 = 3790071290L;
	public static final long code3790071294 = 3790071294L;
	public static final long code3790071295 = 3790071295L;
	public static final long code3790071296 = 3790071296L;
	public static final long code3790071297 = 3790071297L;
	public static final long code3790071298 = 3790071298L;
	public static final long code3790071299 = 3790071299L;
	public static final long code3790071300 = 3790071300L;
	public static final long code3790071301 = 3790071301L;
	public static final long code3790071302 = 3790071302L;
	public static final long code3790071303 = 3790071303L;
	public static final long code3790071304 = 3790071304L;
	public static final long code3790071305 = 3790071305L;
	public static final long code3790071306 = 3790071306L;
	public static final long code3790071307 = 3790071307L;
	public static final long code3790071308 = 3790071308L;
	public static final long code3790071309 = 3790071309L;
	public static final long code3790071310 = 3790071310L;
	public static final long code3790071311 = 3790071311L;
	public static final long code3790071312 = 3790071312L;
	public static final long code3790071313 = 3790071313L;
	public static final long code3790071358 = 3790071358L;
	public static final long code3790071359 = 3790071359L;
	public static final long code3790071534 = 3790071534L;
	public static final long code3790071535 = 3790071535L;
	public static final long code3790071536 = 3790071536L;
	public static final long code3790071537 = 3790071537L;
	public static final long code3790071538 = 3790071538L;
	public static final long code3790071539 = 3790071539L;
	public static final long code3790071540 = 3790071540L;
	public static final long code3790072046 = 3790072046L;
	public static final long code3790072047 = 3790072047L;
	public static final long code3790072048 = 3790072048L;
	public static final long code3790072049 = 3790072049L;
	public static final long code3790072050 = 3790072050L;
	public static final long code3790072051 = 3790072051L;
	public static final long code3790072052 = 3790072052L;
	public static final long code3790072053 = 3790072053L;
	public static final long code3790072126 = 3790072126L;
	public static final long code3790072127 = 3790072127L;
	public static final long code3790072128 = 3790072128L;
	public static final long code3790072129 = 3790072129L;
	public static final long code3790072130 = 3790072130L;
	public static final long code3790072131 = 3790072131L;
	public static final long code3790072132 = 3790072132L;
	public static final long code3790071678 = 3790071678L;
	public static final long code3790071679 = 3790071679L;
	public static final long code3790071695 = 3790071695L;
	public static final long code3790071681 = 3790071681L;
	public static final long code3790072558 = 3790072558L;
	public static final long code3790072559 = 3790072559L;
	public static final long code3790072560 = 3790072560L;
	public static final long code3790072561 = 3790072561L;
	public static final long code3790072814 = 3790072814L;
	public static final long code3790073070 = 3790073070L;
	public static final long code3790073071 = 3790073071L;
	public static final long code3790073072 = 3790073072L;
	public static final long code3790073073 = 3790073073L;
	public static final long code3790073058 = 3790073058L;
	public static final long code3790073059 = 3790073059L;
	public static final long code3790073060 = 3790073060L;
	public static final long code3790073086 = 3790073086L;
	public static final long code3790073087 = 3790073087L;
	public static final long code3790072832 = 3790072832L;
	public static final long code3790072833 = 3790072833L;
	public static final long code3790072834 = 3790072834L;
	public static final long code3790072835 = 3790072835L;
	public static final long code3790072836 = 3790072836L;
	public static final long code3790073326 = 3790073326L;
	public static final long code3790073327 = 3790073327L;
	public static final long code3790073328 = 3790073328L;
	public static final long code3790073329 = 3790073329L;
	public static final long code3790073330 = 3790073330L;
	public static final long code3790073331 = 3790073331L;
	public static final long code3790073332 = 3790073332L;
	public static final long code3790073333 = 3790073333L;
	public static final long code3790073334 = 3790073334L;
	public static final long code3790073335 = 3790073335L;
	public static final long code3790073336 = 3790073336L;
	public static final long code3790073337 = 3790073337L;
	public static final long code3790073582 = 3790073582L;
	public static final long code3790073583 = 3790073583L;
	public static final long code3790073584 = 3790073584L;
	public static final long code3790073585 = 3790073585L;
	public static final long code3790073838 = 3790073838L;
	public static final long code3790073839 = 3790073839L;
	public static final long code3790073840 = 3790073840L;
	public static final long code3790073841 = 3790073841L;
	public static final long code3790074094 = 3790074094L;
	public static final long code3790074350 = 3790074350L;
	public static final long code3790074351 = 3790074351L;
	public static final long code3790074352 = 3790074352L;
	public static final long code3790074353 = 3790074353L;
	public static final long code3790074453 = 3790074453L;
	public static final long code3790074454 = 3790074454L;

	/** Encoded message texts, decoded once at class load. */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Removes the XOR mask from an encoded message text.
	 * @param s the encoded text
	 * @return the decoded text
	 */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 105; break;
			case 1: mask = 48; break;
			case 2: mask = 42; break;
			case 3: mask = 7; break;
			default: mask = 115; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
	
	/**
	 * Tests a and generates an exception if it is not a "mode" value 
	 * @param a the value to check 
	 * @throws InvalidArgumentException flag is invalid 
	 */
	public static void checkFlag(int a) throws InvalidArgumentException {
		if ( (a != modeOff) && (a != modeOn) ) 
			throw new InvalidArgumentException(strings[0]);
	}
	
	/**
	 * Tests a and returns true if it is an valid "mode" value 
	 * @param a the value to check 
	 * @return true if a is a flag value 
	 */
	public static boolean isValidFlag(int a) {
		try {
			checkFlag(a);
			return true;
		} catch (InvalidArgumentException e) {
			return false;
		}
	}
	
	/**
	 * Tests level and generates an exception if it is not a level from 1 to 9
	 * @param level the value to check 
	 * @throws InvalidArgumentException if level is out of range
	 */
	public static void checkLevel(int level) throws InvalidArgumentException {
		if ( (level < 1) || (level > 9) ) 
			throw new InvalidArgumentException(strings[0]);
	}
	
	/**
	 * Tests a and returns true if it is a valid level (1 to 9)
	 * @param a the value to check 
	 * @return true if a is a valid level 
	 */
	public static boolean isValidLevel(int a) {
		try {
			checkLevel(a);
			return true;
		} catch (InvalidArgumentException e) {
			return false;
		}
	}

	/**
	 * Checks that flag is an on/off value and, if it is on, that the key
	 * is present and carries the same flag. Generates an exception if not.
	 * @param flag the flag value to check
	 * @param pkey the key whose flag must match 
	 * @throws InvalidArgumentException if the flag is invalid or does not match the key 
	 */
	public static void checkFlagAgainst(int flag, CryptoKey pkey) 
									    throws InvalidArgumentException {
		if ( (flag != modeOff) && (flag != modeOn) ) 
			throw new InvalidArgumentException(strings[1]);
		
		if (flag != modeOff) {
			if (pkey == null)
				throw new InvalidArgumentException(
					strings[2]);
			if (pkey.getFlag() != flag)
				throw new InvalidArgumentException(
					strings[3]+flag+strings[4]);
		}
	}
	
	/**
	 * Checks to see if flag has a legal on/off value
	 * @param flag the value to check
	 * @return true if it is has legal value, false otherwise
	 */
	public static boolean isFlag(int flag) {
		if (flag == modeOff || flag == modeOn)
			return true;
		return false;
	}
	
}
