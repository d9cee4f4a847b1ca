package com.dalralin.backup.server.web.rpc.spapi;

/**
 * Conversions of values into types XML-RPC carries.
 */
public class TypeUtil {

	private TypeUtil() {
	}

	/** An int[] as an array of Integers (an XML-RPC array). */
	public static Object[] toObjectArray(int[] values) {
		Object[] array = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			array[i] = Integer.valueOf(values[i]);
		}
		return array;
	}
}
