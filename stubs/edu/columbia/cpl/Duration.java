// edu.columbia.cpl.Duration: part of an outside recurrence library no registry serves, written from its
// callers: the length of each occurrence of a Recurrence.
package edu.columbia.cpl;

import java.io.Serializable;

public class Duration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int hours;
	private final int minutes;
	private final int seconds;

	public Duration(int hours, int minutes, int seconds) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	/** The length in milliseconds. */
	long toMillis() {
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L;
	}

	@Override
	public String toString() {
		return hours + "h" + minutes + "m" + seconds + "s";
	}
}
