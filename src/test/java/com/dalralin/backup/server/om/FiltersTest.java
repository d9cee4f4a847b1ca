package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.util.uuid.UUID;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The WHERE fragments of the list filters. Their SQL words and column names are hidden (blank),
 * so the checks look at the values and flag bits each rule puts in.
 */
public class FiltersTest {

	@Test
	public void hostsFilterLeavesOutDeletedHostsUnlessAskedNotTo() {
		HostsFilter filter = new HostsFilter();
		// the deleted flag is bit 8 and is filtered on by default
		assertEquals("8", filter.getFilterString());
		filter.setDeleted(null);
		assertEquals("", filter.getFilterString());
	}

	@Test
	public void hostsFilterEscapesNamesAndUsesFlagsOnlyWhenAsked() {
		HostsFilter filter = new HostsFilter();
		filter.setDeleted(null);
		filter.setHostName("o'neil");
		filter.setEnabled(Boolean.TRUE);
		assertEquals("O''NEIL", filter.getFilterString());
		filter.setUseEnabled(Boolean.TRUE);
		filter.setVolumeID(new UUID(5L, 7L));
		assertEquals("O''NEIL" + "1" + "5" + "7", filter.getFilterString());
	}

	@Test
	public void usersFilterSearchesFlagBits() {
		UsersFilter filter = new UsersFilter();
		assertEquals("", filter.getFilterString());
		filter.setUsername("a'b");
		filter.setSuperUser(Boolean.TRUE);
		filter.setUseSuperUser(Boolean.TRUE);
		filter.setCanAddHost(Boolean.FALSE);
		filter.setUseCanAddHost(Boolean.TRUE);
		assertEquals("A''B" + "2" + "32", filter.getFilterString());
	}

	@Test
	public void volumesFilterTakesNamePoolAndModuleFlag() {
		VolumesFilter filter = new VolumesFilter();
		filter.setVolumeName("x");
		filter.setStoragePoolID(new UUID(3L, 4L));
		filter.setCpModuleEnabled(Boolean.TRUE);
		assertEquals("X34", filter.getFilterString());
		filter.setUseCpModuleEnabled(Boolean.TRUE);
		assertEquals("X341", filter.getFilterString());
	}

	@Test
	public void taskRunFilterChecksItsDateRange() throws Exception {
		TaskRunFilter filter = new TaskRunFilter();
		filter.setPeriodType(TaskRunFilter.LAST_HOUR);
		filter.validateDateRange();

		filter.setPeriodType(TaskRunFilter.DATE_RANGE);
		Date now = new Date();
		Date earlier = new Date(now.getTime() - 3600000L);
		filter.setFromDate(earlier);
		filter.setToDate(now);
		filter.validateDateRange();

		assertInvalid(filter, now, earlier);
		assertInvalid(filter, null, now);
		Calendar ancient = Calendar.getInstance();
		ancient.set(Calendar.YEAR, TaskRunFilter.MIN_YEAR - 1);
		assertInvalid(filter, ancient.getTime(), now);
	}

	private static void assertInvalid(TaskRunFilter filter, Date from, Date to) {
		filter.setFromDate(from);
		filter.setToDate(to);
		try {
			filter.validateDateRange();
			fail();
		} catch (InvalidDateRangeException expected) {
		}
	}
}
