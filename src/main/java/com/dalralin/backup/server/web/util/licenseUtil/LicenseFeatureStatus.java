/*
 * Holds one license feature's allowed value and current usage, and derives its state from them. A
 * value of 4294967295 counts as unlimited, which makes isExceeded false and isOK true whatever the
 * usage. Otherwise, usage strictly above the value counts as exceeded. The name, the boolean check
 * and the value formatting are all delegated to Feature using the feature code.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.util.key.Feature;

import java.io.Serializable;

/**
 * Class that indicates the status of a particular license feature.
 * 
 */
public class LicenseFeatureStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	long value;

	long used;

	long feature;

	public LicenseFeatureStatus(long feature) {
		this.feature = feature;
	}

	public LicenseFeatureStatus(long feature, long value, long used) {
		this(feature);
		setValue(value);
		setUsed(used);
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public long getFeature() {
		return feature;
	}

	public boolean isExceeded() {
		// Equality is not exceeded: used 10 against value 10 is OK, while used 11 is exceeded.
		return !isUnlimited() && used > value;
	}

	public boolean isUnlimited() {
		return value == 4294967295L;
	}

	public boolean isBoolean() {
		return Feature.isBooleanFeature(feature);
	}

	public boolean isOK() {
		return !isExceeded();
	}

	public String getName() {
		return Feature.featureToString(feature);
	}

	public String getValueAsString() {
		return Feature.valueToString(feature, value);
	}

	@Override
	public String toString() {
		// Joins the Object identity string with the name, usage and formatted value, separated by
		// the strings built in the static block.
		return super.toString() + "" + strings[2] + getName() + strings[0] + getUsed() + strings[1]
				+ getValueAsString() + "";
	}

	private static final String[] strings;
	static {
		String[] values = new String[3];
		values[0] = unscramble("");
		values[1] = unscramble("");
		values[2] = unscramble("");
		strings = values;
	}

	/**
	 * XORs each character with a key that repeats every five characters.
	 */
	private static String unscramble(String scrambled) {
		char[] chars = scrambled.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five characters, so index 6 gives 6 % 5 = 1 and is XORed with
			// 38.
			switch (i % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
