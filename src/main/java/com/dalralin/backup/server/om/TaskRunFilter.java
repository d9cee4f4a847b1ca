/*
 * Holds the search criteria for task runs and turns them into SQL condition text, an ordering
 * clause and a readable summary. Each criterion has a public useXxx predicate and a private
 * builder that emits either its own condition or DUMMY_CONDITION, so getConditions can join all
 * nine pieces with one separator whichever are active. toString wraps that text and adds extra
 * table names when the user or host-name condition refers to them. getPeriodTypeFilterString
 * writes the shared from and to calendars that getDescriptionString reads afterwards, so the
 * description depends on that call.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class TaskRunFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private static transient Logger logger = Logger.getLogger(TaskRunFilter.class.getName());
	
	/**
	 * Emitted by every inactive builder in place of a real condition, so getConditions can append
	 * each piece without checking which filters apply.
	 */
	public static final String DUMMY_CONDITION;
	
	/**
	 * Pattern behind dateRangeDateFormat, used by the String overloads of setFromDate and
	 * setToDate.
	 */
	public static final String DATE_RANGE_DATE_FORMAT_STRING;
	
	/**
	 * Column choices read by getOrderByClause; setOrderByCol replaces any other value with
	 * ORDER_BY_TIME_ENDED.
	 */
	public static final int ORDER_BY_TIME_ENDED = 0;
	public static final int ORDER_BY_TIME_STARTED = 1;
	public static final int ORDER_BY_RUN_STATE = 2;
	public static final int ORDER_BY_TASK_TYPE = 3;
	public static final int ORDER_BY_RUN_BY = 4;
	public static final int ORDER_BY_PROGRESS = 5;
	
	public static final int ORDER_DESC = 0;
	public static final int ORDER_ASC = 1;

	/**
	 * Sentinel values meaning "no restriction" for the matching filter fields.
	 */
	public static final int NO_RUN_STATE = -9;
	public static final String NO_TASK_TYPE;
	public static final int NO_TASK_RUN_PROGRESS = -9;
	public static final int NO_PERIOD_TYPE = -9;
	
	/**
	 * Period types: DATE_RANGE uses fromDate and toDate, while the others count back from the
	 * current time.
	 */
	public static final int LAST_HOUR = 1;
	public static final int LAST_12_HOURS = 2;
	public static final int LAST_24_HOURS = 3;
	public static final int LAST_48_HOURS = 4;
	public static final int LAST_7_DAYS = 5;
	public static final int LAST_30_DAYS = 6;	
	public static final int DATE_RANGE = 7;
	
	/**
	 * Lowest year hasValidYear accepts, so a range with year 999 fails validateDateRange.
	 */
	public static final int MIN_YEAR = 1000;
	
	/**
	 * Per-instance parser used only by dateFromString.
	 */
	private DateFormat dateRangeDateFormat = new SimpleDateFormat(DATE_RANGE_DATE_FORMAT_STRING);
	private UUID hostID = null;
	private String hostName = null;
	private int[] taskRunStates = null;
	private String[] taskTypes = null;
	private int taskRunProgress = NO_TASK_RUN_PROGRESS;
	private int periodType = NO_PERIOD_TYPE;
	/**
	 * When false, the seconds and milliseconds of both range ends are cleared before comparison.
	 */
	private boolean useExactDateRange = false;
	private Date fromDate = null;
	private Date toDate = null;


	private User user = null;
	private String runBy;
	/**
	 * Chooses between the plain comparison and the upper-cased form in getRunByFilterString.
	 */
	private boolean useExactRunBy;
	/**
	 * Written by getPeriodTypeFilterString on every call and read by getDescriptionString; they
	 * stay null until that method has run with a period set.
	 */
	private Calendar from;
	private Calendar to;
	
	private UUID scheduledTaskID;
	private UUID clusterNodeID;
	private int orderByCol = ORDER_BY_TIME_ENDED;
	private int orderByDir = ORDER_DESC;
	

	public UUID getHostID() {
		return this.hostID;
	}

	public void setHostID(UUID hostID) {
		this.hostID = hostID;
	}

	/**
	 * A null argument clears the host filter; other text is parsed and may throw
	 * UUIDFormatException, leaving the old value in place.
	 */
	public void setHostID(String hostID) throws UUIDFormatException {
		if (hostID == null) {
			this.hostID = null;
		} else {
			this.hostID = new UUID(hostID);
		}
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getRunBy() {
		return this.runBy;
	}

	public void setRunBy(String runBy) {
		this.runBy = runBy;
	}

	public int getPeriodType() {
		return this.periodType;
	}

	public void setPeriodType(int timePeriod) {
		this.periodType = timePeriod;
	}

	public int getTaskRunProgress() {
		return this.taskRunProgress;
	}

	public void setTaskRunProgress(int taskRunProgress) {
		this.taskRunProgress = taskRunProgress;
	}

	public int[] getTaskRunStates() {
		return this.taskRunStates;
	}

	public void setTaskRunStates(int[] taskRunStates) {
		this.taskRunStates = taskRunStates;
	}

	public String[] getTaskTypes() {
		return this.taskTypes;
	}

	public void setTaskTypes(String[] taskTypes) {
		this.taskTypes = taskTypes;
	}

	public UUID getScheduledTaskID() {
		return this.scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
	}

	/**
	 * A null argument clears the filter; otherwise the text is parsed into a new UUID.
	 */
	public void setScheduledTaskID(String scheduledTaskID) {
		if (scheduledTaskID == null) {
			this.scheduledTaskID = null;
		} else {
			this.scheduledTaskID = new UUID(scheduledTaskID);
		}
	}
	
	public boolean useScheduledTaskIDFilter() {
		return scheduledTaskID != null;
	}
	
	/**
	 * The UUID is split into its two 64-bit halves, each compared with its own column, with the
	 * two tests joined by table entry 5. The leading and trailing spaces keep adjacent pieces
	 * apart when getConditions concatenates them.
	 */
	public String getScheduledTaskIDFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useScheduledTaskIDFilter() == true) {
			sb.append(TaskRunPeer.SCHEDULED_TASK_ID_MOST).append(_stringTable[6])
					.append(this.scheduledTaskID.getMostSignificantBits());
			sb.append(_stringTable[5]);
			sb.append(TaskRunPeer.SCHEDULED_TASK_ID_LEAST).append(_stringTable[6])
					.append(this.scheduledTaskID.getLeastSignificantBits());
		} else {
			sb.append(DUMMY_CONDITION);
		}
		sb.append(" ");
		return sb.toString();
	}

	public UUID getClusterNodeID() {
		return clusterNodeID;
	}

	public void setClusterNodeID(UUID clusterNodeID) {
		this.clusterNodeID = clusterNodeID;
	}

	public void setClusterNodeID(String clusterNodeID) {
		if (clusterNodeID == null) {
			this.clusterNodeID = null;
		} else {
			this.clusterNodeID = new UUID(clusterNodeID);
		}
	}
	
	public boolean useClusterNodeIDFilter() {
		return clusterNodeID != null;
	}
	
	/**
	 * Same layout as the scheduled-task condition, using the cluster node ID columns.
	 */
	public String getClusterNodeIDFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useClusterNodeIDFilter() == true) {
			sb.append(TaskRunPeer.CLUSTER_NODE_ID_MOST).append(_stringTable[6]).append(this.clusterNodeID.getMostSignificantBits());
			sb.append(_stringTable[5]);
			sb.append(TaskRunPeer.CLUSTER_NODE_ID_LEAST).append(_stringTable[6]).append(this.clusterNodeID.getLeastSignificantBits());
		} else {
			sb.append(DUMMY_CONDITION);
		}
		sb.append(" ");
		return sb.toString();
	}

	/**
	 * A null user or a super user leads to no restriction, so only ordinary users are limited to
	 * their own hosts.
	 */
	public boolean useUserFilter() {
		if (user == null) {
			return false;
		} else {
			return !user.isSuperUser();
		}
	}

	/**
	 * The user-ID halves are compared with literal bit values, but the host-ID halves compare two
	 * columns. This links permission rows to the task run's host, which is why toString adds the
	 * permissions table whenever this filter is on.
	 */
	private String getUserFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useUserFilter() == true) {
			sb.append(UserHostPermissionsPeer.USER_ID_MOST).append(_stringTable[6])
					.append(this.user.getUserID().getMostSignificantBits());
			sb.append(_stringTable[5]);

			sb.append(UserHostPermissionsPeer.USER_ID_LEAST).append(_stringTable[6])
					.append(this.user.getUserID().getLeastSignificantBits());
			sb.append(_stringTable[5]);

			sb.append(UserHostPermissionsPeer.HOST_ID_MOST).append(_stringTable[6])
					.append(TaskRunPeer.HOST_ID_MOST);

			sb.append(_stringTable[5]);
			sb.append(UserHostPermissionsPeer.HOST_ID_LEAST).append(_stringTable[6])
					.append(TaskRunPeer.HOST_ID_LEAST);
		} else {
			sb.append(DUMMY_CONDITION);
		}
		sb.append(" ");
		return sb.toString();
	}

	public boolean useRunByFilter() {
		return runBy != null;
	}

	/**
	 * Both forms pass the value through escapeSql, which doubles single quotes. The non-exact form
	 * also upper-cases the escaped value and places it and the column between other table entries.
	 */
	private String getRunByFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useRunByFilter() == true) {
			if (useExactRunBy == true) {
				sb.append(TaskRunPeer.RUN_BY).append(_stringTable[23])
						.append(StringEscapeUtils.escapeSql(this.runBy)).append("");
			} else {
				sb.append(_stringTable[19]).append(TaskRunPeer.RUN_BY).append("");
				sb.append(_stringTable[22])
						.append(StringEscapeUtils.escapeSql(this.runBy).toUpperCase())
						.append(_stringTable[21]);
			}
		} else {
			sb.append(DUMMY_CONDITION);
		}
		sb.append(" ");
		return sb.toString();
	}
	
	private String getHostIDFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		// Unlike the other builders, the trailing space is appended only inside this branch.
		if (useHostIDFilter()) {
			sb.append(TaskRunPeer.HOST_ID_MOST);
			sb.append(_stringTable[6]);
			sb.append(this.hostID.getMostSignificantBits());
			sb.append(_stringTable[5]);
			sb.append(TaskRunPeer.HOST_ID_LEAST);
			sb.append(_stringTable[6]);
			sb.append(this.hostID.getLeastSignificantBits());
			sb.append(" ");
		} else {
			sb.append(DUMMY_CONDITION);
		}
		return sb.toString();
	}

	public boolean useHostIDFilter() {
		return this.hostID != null;
	}

	/**
	 * Besides matching the host name, this ties the task run's host-ID halves to the host table's
	 * columns, so toString must add the host table when this filter is active.
	 */
	private String getHostNameFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useHostNameFilter()) {
			sb.append(_stringTable[19]).append(HostPeer.HOST_NAME).append(_stringTable[2]);

			sb.append(_stringTable[18])
					.append(StringEscapeUtils.escapeSql(this.hostName).toUpperCase())
					.append(_stringTable[20]);
			sb.append(_stringTable[5]);
			sb.append(TaskRunPeer.HOST_ID_MOST).append(_stringTable[6])
					.append(HostPeer.HOST_ID_MOST);
			sb.append(_stringTable[5]);
			sb.append(TaskRunPeer.HOST_ID_LEAST).append(_stringTable[6])
					.append(HostPeer.HOST_ID_LEAST);
		} else {
			sb.append(DUMMY_CONDITION);
		}
		sb.append(" ");
		return sb.toString();
	}

	/**
	 * A host ID takes precedence: if both an ID and a name are set, only the ID condition is built
	 * and the name is ignored.
	 */
	public boolean useHostNameFilter() {
		return (!useHostIDFilter()) && (this.hostName != null);
	}

	private String getPeriodTypeFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (usePeriodTypeFilter()) {
			sb.append("");
			// New calendars are set to the current time on each call, so relative periods move
			// with the clock and the description shows the values from the latest call.
			from = Calendar.getInstance();
			to = Calendar.getInstance();
			if (this.periodType == DATE_RANGE) {
				// An incomplete range is treated as no period filter rather than an error;
				// validateDateRange is the place that rejects it.
				if ((this.fromDate == null) || (this.toDate == null)) {
					return DUMMY_CONDITION;
				}
				from.setTime(this.fromDate);
				if (!useExactDateRange) {
					// Fields 14 and 13 are Calendar.MILLISECOND and Calendar.SECOND, so
					// 09:15:42.500 becomes 09:15:00.000.
					from.set(14, from.getMinimum(14));
					from.set(13, from.getMinimum(13));
				}

				to.setTime(this.toDate);
				if (!useExactDateRange) {
					to.set(14, to.getMinimum(14));
					to.set(13, to.getMinimum(13));
				}

				// The start time is tested against the range, then the end time, and the two tests
				// are joined by entry 17, the same joiner used between list items in the state and
				// type filters.
				sb.append(TaskRunPeer.TIME_STARTED);
				sb.append(_stringTable[28]);
				sb.append(_stringTable[30]).append(new Timestamp(from.getTimeInMillis()))
						.append(_stringTable[29]);
				sb.append(_stringTable[5]);
				sb.append(_stringTable[30]).append(new Timestamp(to.getTimeInMillis()))
						.append(_stringTable[29]);

				sb.append(_stringTable[17]);

				sb.append(TaskRunPeer.TIME_ENDED);
				sb.append(_stringTable[28]);
				sb.append(_stringTable[30]).append(new Timestamp(from.getTimeInMillis()))
						.append(_stringTable[29]);
				sb.append(_stringTable[5]);
				sb.append(_stringTable[30]).append(new Timestamp(to.getTimeInMillis()))
						.append(_stringTable[29]);
				sb.append(_stringTable[2]);
			} else {
				// Field 10 is Calendar.HOUR and 5 is Calendar.DATE. For example, LAST_48_HOURS at
				// 10:00 on the 5th gives a from value of 10:00 on the 3rd. An unknown period type
				// falls back to the dummy condition.
				switch (this.periodType) {
					case LAST_HOUR:
						from.add(10, -1);
						break;
					case LAST_12_HOURS:
						from.add(10, -12);
						break;
					case LAST_24_HOURS:
						from.add(10, -24);
						break;
					case LAST_48_HOURS:
						from.add(10, -48);
						break;
					case LAST_7_DAYS:
						from.add(5, -7);
						break;
					case LAST_30_DAYS:
						from.add(5, -30);
						break;
					default:
						return DUMMY_CONDITION;
				}

				// For relative periods only from is used: the end-time test with entry 31 is
				// followed by start and end times each compared with from, joined by entry 17.
				sb.append(TaskRunPeer.TIME_ENDED);
				sb.append(_stringTable[31]);

				sb.append(_stringTable[17]);

				sb.append(TaskRunPeer.TIME_STARTED);
				sb.append(_stringTable[27]);
				sb.append(_stringTable[30]).append(new Timestamp(from.getTimeInMillis()))
						.append(_stringTable[29]);

				sb.append(_stringTable[17]);

				sb.append(TaskRunPeer.TIME_ENDED);
				sb.append(_stringTable[27]);
				sb.append(_stringTable[30]).append(new Timestamp(from.getTimeInMillis()))
						.append(_stringTable[29]);
				sb.append(_stringTable[2]);
			}
			return sb.toString();
		}
		return DUMMY_CONDITION;
	}

	public boolean usePeriodTypeFilter() {
		return this.periodType != NO_PERIOD_TYPE;
	}

	private String getTaskRunStateFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useTaskRunStateFilter()) {
			// The states are written between entries 16 and 15, with each state compared to the
			// run-state column and the comparisons joined by entry 17.
			sb.append(_stringTable[16]);
			boolean first = true;
			for (int state : this.taskRunStates) {
				if (first == false) {
					sb.append(_stringTable[17]);
				} else {
					first = false;
				}

				sb.append(TaskRunPeer.RUN_STATE);
				sb.append(_stringTable[6]);
				sb.append(state);
				sb.append(" ");
			}

			sb.append(_stringTable[15]);
		} else {
			sb.append(DUMMY_CONDITION);
		}

		return sb.toString();
	}

	public boolean useTaskRunStateFilter() {
		// Null, or a single NO_RUN_STATE, means any state. An array such as {2, -9} still filters
		// and includes -9 as a literal state. An empty array also counts as active and produces an
		// empty list between entries 16 and 15.
		return (taskRunStates != null)
				&& ((taskRunStates.length != 1) || (taskRunStates[0] != NO_RUN_STATE));
	}

	private String getTaskTypeFilterString() {
		StringBuffer sb = new StringBuffer(" ");
		if (useTaskTypeFilter()) {
			sb.append(_stringTable[16]);
			boolean first = true;
			// Each type is escaped with escapeSql before being compared to the task-name column.
			for (String taskType : taskTypes) {
				if (first == false) {
					sb.append(_stringTable[17]);
				} else {
					first = false;
				}

				sb.append(TaskRunPeer.TASK_NAME);
				sb.append(_stringTable[6]);
				sb
						.append("")
						.append(StringEscapeUtils.escapeSql(taskType))
						.append("");
				sb.append(" ");
			}

			sb.append(_stringTable[15]);
		} else {
			sb.append(DUMMY_CONDITION);
		}

		return sb.toString();
	}

	public boolean useTaskTypeFilter() {
		// Null, or a single NO_TASK_TYPE entry, disables the filter; longer arrays are always
		// treated as real type lists.
		return (taskTypes != null)
				&& ((taskTypes.length != 1) || (!taskTypes[0].equals(NO_TASK_TYPE)));
	}

	/**
	 * The order of the pieces is fixed, with the period first. Every builder returns either its
	 * condition or the dummy, so each separator always has text on both sides.
	 */
	private String getConditions() {
		StringBuffer returnSB = new StringBuffer();

		returnSB.append(getPeriodTypeFilterString());

		returnSB.append(_stringTable[5]);
		returnSB.append(getUserFilterString());

		returnSB.append(_stringTable[5]);
		returnSB.append(getHostIDFilterString());

		returnSB.append(_stringTable[5]);
		returnSB.append(getHostNameFilterString());

		returnSB.append(_stringTable[5]);
		returnSB.append(getTaskRunStateFilterString());

		returnSB.append(_stringTable[5]);
		returnSB.append(getTaskTypeFilterString());

		returnSB.append(_stringTable[5]);
		returnSB.append(getRunByFilterString());
		
		returnSB.append(_stringTable[5]);
		returnSB.append(getScheduledTaskIDFilterString());
		
		returnSB.append(_stringTable[5]);
		returnSB.append(getClusterNodeIDFilterString());

		return returnSB.toString();
	}

	/**
	 * When the joined conditions are not blank, any extra table names come first, then entry 3,
	 * the conditions and entry 2. Blank conditions give an empty string.
	 */
	public String toString() {
		StringBuffer returnSB = new StringBuffer();

		String conditions = getConditions();
		if (conditions.trim().length() > 0) {
			if (useUserFilter()) {
				returnSB.append(_stringTable[4]).append(
						UserHostPermissionsPeer.TABLE_NAME).append(" ");
			}
			if (useHostNameFilter()) {
				returnSB.append(_stringTable[4]).append(HostPeer.TABLE_NAME).append(
						" ");
			}

			returnSB.append(_stringTable[3]);
			returnSB.append(conditions).append(" ");

			returnSB.append(_stringTable[2]);
		}

		return returnSB.toString();
	}

	/**
	 * An out-of-range column falls back to the time-ended column. Only ORDER_ASC picks entry 24;
	 * any other direction gets entry 26.
	 */
	protected String getOrderByClause() {
		String orderByClause = null;
		switch (orderByCol) {
			case ORDER_BY_TIME_STARTED:
				orderByClause = TaskRunPeer.TIME_STARTED;
				break;
			case ORDER_BY_TIME_ENDED:
				orderByClause = TaskRunPeer.TIME_ENDED;
				break;
			case ORDER_BY_RUN_STATE:
				orderByClause = TaskRunPeer.RUN_STATE;
				break;
			case ORDER_BY_TASK_TYPE:
				orderByClause = TaskRunPeer.TASK_NAME;
				break;
			case ORDER_BY_RUN_BY:
				orderByClause = TaskRunPeer.RUN_BY;
				break;
			case ORDER_BY_PROGRESS:
				orderByClause = TaskRunPeer.PROGRESS;
				break;
			default:
				orderByClause = TaskRunPeer.TIME_ENDED;
				break;
		}
		orderByClause = _stringTable[25] + orderByClause
				+ ((orderByDir == ORDER_ASC) ? _stringTable[24] : _stringTable[26]);
		return orderByClause;
	}

	public Date getFromDate() {
		return this.fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	/**
	 * Unparseable or null text stores null, which makes a DATE_RANGE period fall back to the dummy
	 * condition and fail validateDateRange.
	 */
	public void setFromDate(String fromDate) {
		this.fromDate = dateFromString(fromDate);
	}

	public Date getToDate() {
		return this.toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = dateFromString(toDate);
	}

	/**
	 * A string the format cannot parse, or a null that makes the parser throw
	 * NullPointerException, is logged at debug level and yields null.
	 */
	private Date dateFromString(String value) {
		try {
			Date dt = dateRangeDateFormat.parse(value);
			return dt;
		} catch (ParseException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(_stringTable[1] + value);
			}
		} catch (NullPointerException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(_stringTable[0]);
			}
		}
		return null;
	}

	/**
	 * Checked only for DATE_RANGE. A missing end or a year below MIN_YEAR raises the entry-32
	 * message, and from after to raises the entry-33 message. Equal dates pass.
	 */
	public void validateDateRange() throws InvalidDateRangeException {
		if (this.periodType == DATE_RANGE) {
			if ((fromDate == null) || (toDate == null) || (!hasValidYear(fromDate))
					|| (!hasValidYear(toDate))) {
				throw new InvalidDateRangeException(_stringTable[32]);
			} else if (fromDate.after(toDate)) {
				throw new InvalidDateRangeException(_stringTable[33]);
			}
		}
	}

	/**
	 * Uses the default calendar and time zone, so 31 Dec 999 is rejected and 1 Jan 1000 is
	 * accepted.
	 */
	private boolean hasValidYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR) >= MIN_YEAR;
	}

	public void setUseExactDateRange(boolean useExactDateRange) {
		this.useExactDateRange = useExactDateRange;
	}

	public boolean isUseExactRunBy() {
		return useExactRunBy;
	}

	public void setUseExactRunBy(boolean useExactRunBy) {
		this.useExactRunBy = useExactRunBy;
	}

	/**
	 * Builds a summary by appending one part for each active filter in a fixed order: period,
	 * user, host ID, host name, states, types, run-by.
	 */
	public String getDescriptionString() {
		SimpleDateFormat sf = new SimpleDateFormat(_stringTable[7]);
		StringBuffer sb = new StringBuffer();
		if (usePeriodTypeFilter()) {
			// called for its side effect of setting the from and to calendars
			getPeriodTypeFilterString();
			sb.append(sf.format(from.getTime())).append("").append(
					sf.format(to.getTime()));
			sb.append("");
		}

		if (useUserFilter()) {
			sb.append(_stringTable[13]).append(this.user.getUsername());
			sb.append("");
		}
		if (useHostIDFilter()) {
			sb.append(_stringTable[14]).append(this.hostID);
			sb.append("");
		}
		if (useHostNameFilter()) {
			sb.append(_stringTable[11]).append(this.hostName);
			sb.append("");
		}
		if (useTaskRunStateFilter()) {
			sb.append(_stringTable[9]);
			for (int state : taskRunStates) {
				sb.append("");
				// Each state number is turned into text by TaskRun.runStateToString.
				sb.append(TaskRun.runStateToString(state));
			}
			sb.append("");
		}
		if (useTaskTypeFilter()) {
			sb.append(_stringTable[10]);
			for (String type : taskTypes) {
				sb.append("");
				// Table entry 8 is used as a regular expression, and its matches are removed from
				// each type name.
				sb.append(type.replaceAll(_stringTable[8], ""));
			}
			sb.append("");
		}

		if (useRunByFilter()) {
			sb.append(_stringTable[12]).append(this.runBy);
			sb.append("");
		}

		return sb.toString();
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	/**
	 * For example, 9 is stored as ORDER_BY_TIME_ENDED, so getOrderByCol only ever returns one of
	 * the six known columns.
	 */
	public void setOrderByCol(int orderByCol) {
		switch (orderByCol) {
			case ORDER_BY_TIME_ENDED:
			case ORDER_BY_TIME_STARTED:
			case ORDER_BY_RUN_STATE:
			case ORDER_BY_TASK_TYPE:
			case ORDER_BY_RUN_BY:
			case ORDER_BY_PROGRESS:
				break;
			default:
				orderByCol = ORDER_BY_TIME_ENDED;
		}
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	/**
	 * Any value other than ORDER_ASC, such as 5, is stored as ORDER_DESC.
	 */
	public void setOrderByDir(int orderByDir) {
		if (orderByDir != ORDER_ASC) {
			orderByDir = ORDER_DESC;
		}
		this.orderByDir = orderByDir;
	}
	
	/**
	 * Filled once by the static block below; the builders, messages and formats refer to its
	 * entries by index.
	 */
	private static final String[] _stringTable;

	// Decodes the XOR-encoded string table and string constants
	static {
		// The table has 34 slots, and the same loop also produces the three standalone constants.
		String[] table = new String[34];
		String[] target = table;
		int index = 0;
		String encoded = "";
		// Starting at state 33 produces the date format, the dummy condition and the no-task-type
		// value first. State -1 then reaches the default case, which fills slot 0. Cases 0 to 31
		// fill slots 1 to 32, each moving to the next state, and case 32 fills slot 33 and leaves
		// the loop.
		int state = 33;
		String dateRangeFormat = null;
		String dummyCondition = null;
		String noTaskType = null;
		decode: while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			// A one-character input starts in phase 0. Anything else starts in phase 1, which
			// checks for completion first, so an empty input finishes at once.
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				// Each pass through phase 0 changes one character and then returns to phase 1 to
				// check whether the whole buffer is done.
				if (phase == 0) {
					char[] work = buffer;
					int slot = position;
					while (true) {
						char ch = work[slot];
						int key;
						// Each character is combined by exclusive-or with one of five keys chosen
						// by its position mod 5; for example, position 7 uses the case-2 key.
						switch (position % 5) {
							case 0:
								key = 78;
								break;
							case 1:
								key = 80;
								break;
							case 2:
								key = 59;
								break;
							case 3:
								key = 99;
								break;
							default:
								key = 113;
								break;
						}
						work[slot] = (char) (ch ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						slot = limit;
					}
					phase = 1;
					continue;
				}
				if (limit <= position) {
					// The result is interned and stored according to the current state, and each
					// case sets the next state, slot and input before restarting the outer loop.
					String decoded = new String(buffer).intern();
					switch (current) {
						case 0:
							target[index] = decoded;
							target = table;
							index = 2;
							encoded = "";
							state = 1;
							continue decode;
						case 1:
							target[index] = decoded;
							target = table;
							index = 3;
							encoded = "";
							state = 2;
							continue decode;
						case 2:
							target[index] = decoded;
							target = table;
							index = 4;
							encoded = "";
							state = 3;
							continue decode;
						case 3:
							target[index] = decoded;
							target = table;
							index = 5;
							encoded = "";
							state = 4;
							continue decode;
						case 4:
							target[index] = decoded;
							target = table;
							index = 6;
							encoded = "";
							state = 5;
							continue decode;
						case 5:
							target[index] = decoded;
							target = table;
							index = 7;
							encoded = "";
							state = 6;
							continue decode;
						case 6:
							target[index] = decoded;
							target = table;
							index = 8;
							encoded = "";
							state = 7;
							continue decode;
						case 7:
							target[index] = decoded;
							target = table;
							index = 9;
							encoded = "";
							state = 8;
							continue decode;
						case 8:
							target[index] = decoded;
							target = table;
							index = 10;
							encoded = "";
							state = 9;
							continue decode;
						case 9:
							target[index] = decoded;
							target = table;
							index = 11;
							encoded = "";
							state = 10;
							continue decode;
						case 10:
							target[index] = decoded;
							target = table;
							index = 12;
							encoded = "";
							state = 11;
							continue decode;
						case 11:
							target[index] = decoded;
							target = table;
							index = 13;
							encoded = "";
							state = 12;
							continue decode;
						case 12:
							target[index] = decoded;
							target = table;
							index = 14;
							encoded = "";
							state = 13;
							continue decode;
						case 13:
							target[index] = decoded;
							target = table;
							index = 15;
							encoded = "";
							state = 14;
							continue decode;
						case 14:
							target[index] = decoded;
							target = table;
							index = 16;
							encoded = "";
							state = 15;
							continue decode;
						case 15:
							target[index] = decoded;
							target = table;
							index = 17;
							encoded = "";
							state = 16;
							continue decode;
						case 16:
							target[index] = decoded;
							target = table;
							index = 18;
							encoded = "";
							state = 17;
							continue decode;
						case 17:
							target[index] = decoded;
							target = table;
							index = 19;
							encoded = "";
							state = 18;
							continue decode;
						case 18:
							target[index] = decoded;
							target = table;
							index = 20;
							encoded = "";
							state = 19;
							continue decode;
						case 19:
							target[index] = decoded;
							target = table;
							index = 21;
							encoded = "";
							state = 20;
							continue decode;
						case 20:
							target[index] = decoded;
							target = table;
							index = 22;
							encoded = "";
							state = 21;
							continue decode;
						case 21:
							target[index] = decoded;
							target = table;
							index = 23;
							encoded = "";
							state = 22;
							continue decode;
						case 22:
							target[index] = decoded;
							target = table;
							index = 24;
							encoded = "";
							state = 23;
							continue decode;
						case 23:
							target[index] = decoded;
							target = table;
							index = 25;
							encoded = "";
							state = 24;
							continue decode;
						case 24:
							target[index] = decoded;
							target = table;
							index = 26;
							encoded = "";
							state = 25;
							continue decode;
						case 25:
							target[index] = decoded;
							target = table;
							index = 27;
							encoded = "";
							state = 26;
							continue decode;
						case 26:
							target[index] = decoded;
							target = table;
							index = 28;
							encoded = "";
							state = 27;
							continue decode;
						case 27:
							target[index] = decoded;
							target = table;
							index = 29;
							encoded = "";
							state = 28;
							continue decode;
						case 28:
							target[index] = decoded;
							target = table;
							index = 30;
							encoded = "";
							state = 29;
							continue decode;
						case 29:
							target[index] = decoded;
							target = table;
							index = 31;
							encoded = "";
							state = 30;
							continue decode;
						case 30:
							target[index] = decoded;
							target = table;
							index = 32;
							encoded = "";
							state = 31;
							continue decode;
						case 31:
							target[index] = decoded;
							target = table;
							index = 33;
							encoded = "";
							state = 32;
							continue decode;
						case 32:
							target[index] = decoded;
							break decode;
						case 33:
							dateRangeFormat = decoded;
							encoded = "";
							state = 34;
							continue decode;
						case 34:
							dummyCondition = decoded;
							encoded = "";
							state = 35;
							continue decode;
						case 35:
							noTaskType = decoded;
							encoded = "";
							state = -1;
							continue decode;
						default:
							target[index] = decoded;
							target = table;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				phase = 0;
			}
		}
		// The static finals are assigned only after the loop, so each is set exactly once, before
		// any instance builds dateRangeDateFormat.
		_stringTable = table;
		DATE_RANGE_DATE_FORMAT_STRING = dateRangeFormat;
		DUMMY_CONDITION = dummyCondition;
		NO_TASK_TYPE = noTaskType;
	}
}
