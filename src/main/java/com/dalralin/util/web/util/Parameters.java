package com.dalralin.util.web.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Named values: the parameters of a request, or values kept for a user
 * between requests. A request parameter is held as a String[] of its values;
 * other values as set.
 */
public class Parameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new HashMap<String, Object>();

	public Parameters() {
	}

	/**
	 * The parameters of an HTTP request.
	 */
	public Parameters(HttpServletRequest request) {
		for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			values.put(name, request.getParameterValues(name));
		}
	}

	public synchronized boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public synchronized Object remove(String key) {
		return values.remove(key);
	}

	public synchronized Object getObject(String key) {
		return values.get(key);
	}

	public synchronized void setObject(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * @return the first value of the key as text, or null when there is none
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	public synchronized String getString(String key, String defaultValue) {
		Object value = values.get(key);
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			value = array.length > 0 ? array[0] : null;
		}
		return value == null ? defaultValue : value.toString();
	}

	public String[] getStrings(String key) {
		return getStrings(key, null);
	}

	/**
	 * @return all values of the key as text
	 */
	public synchronized String[] getStrings(String key, String[] defaultValue) {
		Object value = values.get(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof int[]) {
			int[] ints = (int[]) value;
			String[] strings = new String[ints.length];
			for (int i = 0; i < ints.length; i++) {
				strings[i] = Integer.toString(ints[i]);
			}
			return strings;
		}
		return new String[] { value.toString() };
	}

	public void setString(String key, String value) {
		setObject(key, new String[] { value });
	}

	public void setStrings(String key, String[] value) {
		setObject(key, value);
	}

	/**
	 * @return true for "true", "on", "yes" or "1" (any case); false otherwise
	 */
	public boolean getBoolean(String key) {
		String value = getString(key);
		return value != null
				&& (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")
						|| value.equalsIgnoreCase("yes") || value.equals("1"));
	}

	/**
	 * @return the value as for {@link #getBoolean(String)}; a missing key (an unchecked box) is false
	 */
	public Boolean getBool(String key) {
		return Boolean.valueOf(getBoolean(key));
	}

	/**
	 * @return the value as an int, or the default when missing or not a number
	 */
	public int getInt(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value == null ? defaultValue : value.intValue();
	}

	/**
	 * @return the value as an Integer, or null when missing or not a number
	 */
	public Integer getInteger(String key) {
		String value = getString(key);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the values that are numbers, or null when the key is missing
	 */
	public int[] getInts(String key) {
		String[] strings = getStrings(key);
		if (strings == null) {
			return null;
		}
		int[] ints = new int[strings.length];
		int n = 0;
		for (String s : strings) {
			try {
				ints[n] = Integer.parseInt(s.trim());
				n++;
			} catch (NumberFormatException e) {
				// not a number: left out
			}
		}
		int[] result = new int[n];
		System.arraycopy(ints, 0, result, 0, n);
		return result;
	}

	public void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	public void setInteger(String key, Integer value) {
		setString(key, value == null ? null : value.toString());
	}

	public void setInts(String key, int[] value) {
		setObject(key, value);
	}

	/**
	 * @return the value as a long, or -1 when missing or not a number
	 */
	public long getLong(String key) {
		return getLong(key, -1L);
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	@Override
	public synchronized String toString() {
		return values.keySet().toString();
	}
}
