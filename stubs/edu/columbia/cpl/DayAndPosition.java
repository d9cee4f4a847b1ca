// edu.columbia.cpl.DayAndPosition: part of an outside recurrence library no registry serves, written from
// its callers: a weekday of a Recurrence's by-day rule, with its position in the month or year
// (0 = every such weekday, n = the n-th, -n = the n-th from the end).
package edu.columbia.cpl;

import java.io.Serializable;

public class DayAndPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Calendar.SUNDAY .. Calendar.SATURDAY */
	private final int day;
	private final int position;

	public DayAndPosition(int day, int position) {
		this.day = day;
		this.position = position;
	}

	int getDay() {
		return day;
	}

	int getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return (position != 0 ? position + ":" : "") + day;
	}
}
