package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.text.DecimalFormat;
import java.util.Collection;

/**
 * Builds the select boxes of the forms.
 */
public class FormUtil {

	private FormUtil() {
	}

	/**
	 * A select box of records (each an {@link Option}); the value the request gives for
	 * the box is the selected one.
	 */
	public static SelectBox makeSelectBox(BackupRequest request, Collection records, String name) {
		SelectBox box = new SelectBox(name);
		if (records != null) {
			for (Object record : records) {
				if (record instanceof Option) {
					box.add((Option) record);
				}
			}
		}
		if (request != null) {
			box.setSelected(request.getParameters().getString(name));
		}
		return box;
	}

	/**
	 * A select box of the hours of a day, 0 to 23.
	 *
	 * @param twelveHour whether the hours are labelled on a twelve-hour clock
	 */
	public static SelectBox makeHourSelectBox(String name, boolean twelveHour) {
		SelectBox box = new SelectBox(name);
		for (int hour = 0; hour < 24; hour++) {
			String label;
			if (twelveHour) {
				label = (hour % 12 == 0 ? 12 : hour % 12) + (hour < 12 ? " AM" : " PM");
			} else {
				label = (hour < 10 ? "0" : "") + hour;
			}
			box.add(new SelectOption(Integer.valueOf(hour), label));
		}
		return box;
	}

	/**
	 * A select box of the minutes from first to last.
	 *
	 * @param pattern the number format of the labels (blank for plain numbers)
	 */
	public static SelectBox makeMinuteSelectBox(String name, int first, int last, String pattern) {
		SelectBox box = new SelectBox(name);
		DecimalFormat format = pattern == null || pattern.length() == 0 ? null : new DecimalFormat(pattern);
		for (int minute = first; minute <= last; minute++) {
			String label = format == null ? Integer.toString(minute) : format.format(minute);
			box.add(new SelectOption(Integer.valueOf(minute), label));
		}
		return box;
	}
}
