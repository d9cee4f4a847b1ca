// edu.columbia.cpl.Recurrence: part of an outside recurrence library no registry serves, written from its
// callers. A recurrence rule in the manner of iCalendar's RRULE: a frequency (0 secondly, 1 minutely,
// 2 hourly, 3 daily, 4 weekly, 5 monthly, 6 yearly, 7 none = only the start itself), an interval, a start,
// a duration of each occurrence, and by-day (with position), by-hour and by-minute rules that expand
// (finer than the frequency) or limit (as fine as the frequency or coarser) the occurrences.
// Stored serialized by ScheduledTaskPeer, so its serialVersionUID stays fixed.
package edu.columbia.cpl;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

public class Recurrence implements Serializable {

	private static final long serialVersionUID = 7317853547316526147L;

	private static final int SECONDLY = 0;
	private static final int MINUTELY = 1;
	private static final int HOURLY = 2;
	private static final int DAILY = 3;
	private static final int WEEKLY = 4;
	private static final int MONTHLY = 5;
	private static final int YEARLY = 6;
	private static final int NO_RECURRENCE = 7;

	private static final String[] FREQUENCY_NAMES = { "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY", "NONE" };
	private static final long[] UNIT_MILLIS = { 1000L, 60000L, 3600000L };

	/** How many periods a search looks through before it gives up. */
	private static final int MAX_PERIODS = 1000000;

	private Calendar dtStart;
	private Duration duration;
	private int frequency = NO_RECURRENCE;
	private int interval = 1;
	private DayAndPosition[] byDay;
	private int[] byHour;
	private int[] byMinute;

	public Recurrence() {
	}

	public Recurrence(Calendar dtStart, Duration duration) {
		setDtStart(dtStart);
		setDuration(duration);
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getFrequencyString() {
		return (frequency >= 0 && frequency < FREQUENCY_NAMES.length) ? FREQUENCY_NAMES[frequency] : String.valueOf(frequency);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setDtStart(Calendar dtStart) {
		this.dtStart = (dtStart == null) ? null : (Calendar) dtStart.clone();
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public void setByDay(DayAndPosition[] byDay) {
		this.byDay = (byDay == null || byDay.length == 0) ? null : byDay;
	}

	public void setByHour(int[] byHour) {
		this.byHour = (byHour == null || byHour.length == 0) ? null : byHour;
	}

	public void setByMinute(int[] byMinute) {
		this.byMinute = (byMinute == null || byMinute.length == 0) ? null : byMinute;
	}

	/**
	 * @return true if the given time falls within an occurrence: at or after one of its starts and before
	 *         that start plus the duration, to the second (a time within the second of a start is at it)
	 */
	public boolean isInRecurrence(Calendar current) {
		if (dtStart == null || current == null) {
			return false;
		}
		long now = Math.floorDiv(current.getTimeInMillis(), 1000L) * 1000L;
		long length = (duration == null) ? 0L : duration.toMillis();
		Long start = latestStart(now, now - length);
		return start != null && (start.longValue() == now || now < start.longValue() + length);
	}

	/**
	 * @param current the time to search from
	 * @param next true for the first occurrence start after the given time, false for the last one before it
	 * @param inclusive true if a start at the given time itself counts
	 * @return that start, or null if there is none
	 */
	public Calendar getCandidateStartTime(Calendar current, boolean next, boolean inclusive) {
		if (dtStart == null || current == null) {
			return null;
		}
		long now = current.getTimeInMillis();
		Long start = next ? earliestStart(inclusive ? now : now + 1) : latestStart(inclusive ? now : now - 1, Long.MIN_VALUE);
		if (start == null) {
			return null;
		}
		Calendar result = (Calendar) dtStart.clone();
		result.setTimeInMillis(start.longValue());
		return result;
	}

	/**
	 * The latest start at or before limit; the search stops at a period that begins at or before floor.
	 */
	private Long latestStart(long limit, long floor) {
		long startMillis = dtStart.getTimeInMillis();
		if (frequency == NO_RECURRENCE) {
			return (startMillis <= limit) ? Long.valueOf(startMillis) : null;
		}
		if (frequency < SECONDLY || frequency > YEARLY) {
			return null;
		}
		// from the next period on: an hourly period's by-minute starts can lie before the period's own time
		long k = periodOf(limit) + 1;
		for (int n = 0; k >= 0 && n < MAX_PERIODS; k--, n++) {
			Long found = null;
			for (long start : candidates(k)) {
				if (start <= limit) {
					found = Long.valueOf(start);
				}
			}
			if (found != null) {
				return found;
			}
			if (periodBegin(k) <= floor) {
				return null;
			}
		}
		return null;
	}

	/** The earliest start at or after from. */
	private Long earliestStart(long from) {
		long startMillis = dtStart.getTimeInMillis();
		if (frequency == NO_RECURRENCE) {
			return (startMillis >= from) ? Long.valueOf(startMillis) : null;
		}
		if (frequency < SECONDLY || frequency > YEARLY) {
			return null;
		}
		long k = Math.max(0L, periodOf(from));
		for (int n = 0; n < MAX_PERIODS; k++, n++) {
			for (long start : candidates(k)) {
				if (start >= from) {
					return Long.valueOf(start);
				}
			}
		}
		return null;
	}

	private int step() {
		return Math.max(1, interval);
	}

	private ZoneId zone() {
		return dtStart.getTimeZone().toZoneId();
	}

	private ZonedDateTime at(long millis) {
		return Instant.ofEpochMilli(millis).atZone(zone());
	}

	private LocalDate weekStart(LocalDate date) {
		return date.with(TemporalAdjusters.previousOrSame(toDayOfWeek(dtStart.getFirstDayOfWeek())));
	}

	/** The index of the period (counted from the start in steps of the interval) that holds the given time. */
	private long periodOf(long millis) {
		ZonedDateTime start = at(dtStart.getTimeInMillis());
		ZonedDateTime t = at(millis);
		switch (frequency) {
			case DAILY:
				return Math.floorDiv(t.toLocalDate().toEpochDay() - start.toLocalDate().toEpochDay(), step());
			case WEEKLY:
				return Math.floorDiv((weekStart(t.toLocalDate()).toEpochDay() - weekStart(start.toLocalDate()).toEpochDay()) / 7, step());
			case MONTHLY:
				return Math.floorDiv((t.getYear() * 12L + t.getMonthValue()) - (start.getYear() * 12L + start.getMonthValue()), step());
			case YEARLY:
				return Math.floorDiv((long) t.getYear() - start.getYear(), step());
			default:
				return Math.floorDiv(millis - dtStart.getTimeInMillis(), step() * UNIT_MILLIS[frequency]);
		}
	}

	/** The time period k begins: no start of period k is earlier, no start of an earlier period is as late. */
	private long periodBegin(long k) {
		ZonedDateTime start = at(dtStart.getTimeInMillis());
		long units = k * step();
		switch (frequency) {
			case DAILY:
				return start.toLocalDate().plusDays(units).atStartOfDay(zone()).toInstant().toEpochMilli();
			case WEEKLY:
				return weekStart(start.toLocalDate()).plusWeeks(units).atStartOfDay(zone()).toInstant().toEpochMilli();
			case MONTHLY:
				return YearMonth.from(start).plusMonths(units).atDay(1).atStartOfDay(zone()).toInstant().toEpochMilli();
			case YEARLY:
				return LocalDate.of((int) (start.getYear() + units), 1, 1).atStartOfDay(zone()).toInstant().toEpochMilli();
			case HOURLY:
				return at(dtStart.getTimeInMillis() + units * UNIT_MILLIS[HOURLY]).truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
			default:
				return dtStart.getTimeInMillis() + units * UNIT_MILLIS[frequency];
		}
	}

	/** The starts in period k, in order, none before the recurrence's start. */
	private List<Long> candidates(long k) {
		long startMillis = dtStart.getTimeInMillis();
		ZonedDateTime start = at(startMillis);
		long units = k * step();
		TreeSet<Long> starts = new TreeSet<Long>();
		if (frequency < DAILY) {
			ZonedDateTime p = at(startMillis + units * UNIT_MILLIS[frequency]);
			if (dayMatches(p.toLocalDate()) && contains(byHour, p.getHour())) {
				if (frequency == HOURLY && byMinute != null) {
					for (int minute : byMinute) {
						if (minute >= 0 && minute < 60) {
							starts.add(p.withMinute(minute).toInstant().toEpochMilli());
						}
					}
				} else if (contains(byMinute, p.getMinute())) {
					starts.add(p.toInstant().toEpochMilli());
				}
			}
		} else {
			List<LocalDate> dates = new ArrayList<LocalDate>();
			LocalDate first = start.toLocalDate();
			switch (frequency) {
				case DAILY:
					LocalDate day = first.plusDays(units);
					if (dayMatches(day)) {
						dates.add(day);
					}
					break;
				case WEEKLY:
					LocalDate week = weekStart(first).plusWeeks(units);
					if (byDay == null) {
						dates.add(week.with(TemporalAdjusters.nextOrSame(first.getDayOfWeek())));
					} else {
						for (DayAndPosition dp : byDay) {
							dates.add(week.with(TemporalAdjusters.nextOrSame(toDayOfWeek(dp.getDay()))));
						}
					}
					break;
				case MONTHLY:
					YearMonth month = YearMonth.from(first).plusMonths(units);
					if (byDay == null) {
						if (first.getDayOfMonth() <= month.lengthOfMonth()) {
							dates.add(month.atDay(first.getDayOfMonth()));
						}
					} else {
						for (DayAndPosition dp : byDay) {
							addDays(dates, month.atDay(1), month.atEndOfMonth(), dp);
						}
					}
					break;
				default:
					int year = (int) (first.getYear() + units);
					if (byDay == null) {
						if (first.getMonthValue() != 2 || first.getDayOfMonth() != 29 || LocalDate.of(year, 1, 1).isLeapYear()) {
							dates.add(LocalDate.of(year, first.getMonthValue(), first.getDayOfMonth()));
						}
					} else {
						for (DayAndPosition dp : byDay) {
							addDays(dates, LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), dp);
						}
					}
					break;
			}
			int[] hours = (byHour != null) ? byHour : new int[] { start.getHour() };
			int[] minutes = (byMinute != null) ? byMinute : new int[] { start.getMinute() };
			for (LocalDate date : dates) {
				for (int hour : hours) {
					for (int minute : minutes) {
						if (hour >= 0 && hour < 24 && minute >= 0 && minute < 60) {
							LocalTime time = LocalTime.of(hour, minute, start.getSecond(), start.getNano());
							starts.add(LocalDateTime.of(date, time).atZone(zone()).toInstant().toEpochMilli());
						}
					}
				}
			}
		}
		return new ArrayList<Long>(starts.tailSet(Long.valueOf(startMillis)));
	}

	/** Adds the days from first to last that fall on the weekday at the position the rule gives. */
	private static void addDays(List<LocalDate> dates, LocalDate first, LocalDate last, DayAndPosition dp) {
		List<LocalDate> days = new ArrayList<LocalDate>();
		for (LocalDate d = first.with(TemporalAdjusters.nextOrSame(toDayOfWeek(dp.getDay()))); !d.isAfter(last); d = d.plusWeeks(1)) {
			days.add(d);
		}
		int position = dp.getPosition();
		if (position == 0) {
			dates.addAll(days);
		} else if (position > 0 && position <= days.size()) {
			dates.add(days.get(position - 1));
		} else if (position < 0 && -position <= days.size()) {
			dates.add(days.get(days.size() + position));
		}
	}

	/** Whether the by-day rule lets this day through (a position counts within the month). */
	private boolean dayMatches(LocalDate date) {
		if (byDay == null) {
			return true;
		}
		for (DayAndPosition dp : byDay) {
			if (toDayOfWeek(dp.getDay()) != date.getDayOfWeek()) {
				continue;
			}
			int position = dp.getPosition();
			if (position == 0 || position == (date.getDayOfMonth() - 1) / 7 + 1
					|| position == -((date.lengthOfMonth() - date.getDayOfMonth()) / 7 + 1)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(int[] values, int value) {
		if (values == null) {
			return true;
		}
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	/** Calendar.SUNDAY (1) .. Calendar.SATURDAY (7) to a DayOfWeek. */
	private static DayOfWeek toDayOfWeek(int calendarDay) {
		return DayOfWeek.of(Math.floorMod(calendarDay + 5, 7) + 1);
	}

	@Override
	public String toString() {
		return "Recurrence[" + getFrequencyString() + " interval=" + interval
				+ " start=" + (dtStart == null ? null : dtStart.getTime()) + " duration=" + duration
				+ " byDay=" + Arrays.toString(byDay) + " byHour=" + Arrays.toString(byHour)
				+ " byMinute=" + Arrays.toString(byMinute) + "]";
	}
}
