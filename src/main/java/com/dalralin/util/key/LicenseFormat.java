package com.dalralin.util.key;

/**
 * How key types, feature ids and product codes are shown: as hexadecimal numbers.
 */
public class LicenseFormat {

	private LicenseFormat() {
	}

	public static String formatKeyType(long keyType) {
		return Long.toHexString(keyType).toUpperCase();
	}

	public static String productCodeToString(long productCode) {
		return Long.toHexString(productCode).toUpperCase();
	}
}
