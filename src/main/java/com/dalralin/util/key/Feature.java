package com.dalralin.util.key;

import java.io.Serializable;

/**
 * One feature of a licence key: a feature id and the value the key grants for
 * it, a count, a size in GB, or for an on/off module non-zero when it is on.
 * {@link #UNLIMITED} grants without limit.
 */
public class Feature implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The value of a feature granted without limit. */
	private static final long UNLIMITED = 4294967295L;

	/** The control panel module (on/off). */
	private static final long CONTROL_PANEL_MODULE = 3974883049L;

	/** The edition's extra rights (on/off). */
	private static final long EDITION_FEATURE = 3974883054L;

	private final long feature;

	private final long value;

	public Feature(long feature, long value) {
		this.feature = feature;
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	/**
	 * Whether the feature is granted at all: a module is on, a count is above zero.
	 */
	public boolean getValueAsBoolean() {
		return value != 0;
	}

	/**
	 * Whether the feature is a module that is on or off rather than a count.
	 */
	public static boolean isBooleanFeature(long feature) {
		return feature == CONTROL_PANEL_MODULE || feature == EDITION_FEATURE;
	}

	/**
	 * The feature as shown to the user: its id.
	 */
	public static String featureToString(long feature) {
		return LicenseFormat.formatKeyType(feature);
	}

	/**
	 * The value of the feature as shown to the user.
	 */
	public static String valueToString(long feature, long value) {
		if (isBooleanFeature(feature)) {
			return String.valueOf(value != 0);
		}
		if (value == UNLIMITED) {
			return "unlimited";
		}
		return Long.toString(value);
	}
}
