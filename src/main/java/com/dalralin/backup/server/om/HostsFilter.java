/*
 * Holds optional search criteria for hosts and turns them into a filter clause and an ordering
 * clause, built from HostPeer and VolumePeer column names and the fragment constants taken from
 * filterStrings. getFilterString checks the criteria in a fixed order: host name, host type,
 * description, CP module flag, MySQL module flag, enabled flag, volume, deleted. It appends a
 * clause for each one that is active and puts CLAUSE_SEPARATOR between clauses. The three
 * module/enabled flags count only when their use switch is on, while deleted counts whenever it is
 * non-null. getOrderByString reads only orderByCol and orderByDir.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class HostsFilter implements Serializable {

	private transient static Logger logger = Logger.getLogger(HostsFilter.class.getName());

	private String hostName = null;
	private String description = null;
	private UUID volumeID = null;
	/**
	 * Read only when useEnabled is true. It must then be non-null, because getEnabledFilterString
	 * calls equals on it.
	 */
	private Boolean enabled = null;
	private Boolean useEnabled = false;
	/**
	 * Defaults to NO_HOST_TYPE, which getFilterString treats as no host-type criterion. The value
	 * is unboxed for that comparison, so it must not be null.
	 */
	private Integer hostType = NO_HOST_TYPE;

	/**
	 * The same rule applies to both module values: each is read only when its use switch is true,
	 * and must then be non-null.
	 */
	private Boolean cpModuleEnabled = null;
	private Boolean useCpModuleEnabled = false;
	private Boolean mySQLModuleEnabled = null;
	private Boolean useMySQLModuleEnabled = false;
	private User user = null;
	/**
	 * This criterion has no use switch, so any non-null value adds a clause. With the default
	 * false, every filter string ends with the deleted clause in its unset form unless this is set
	 * to null.
	 */
	private Boolean deleted = false;

	/**
	 * Values for setOrderByCol. getOrderByString maps each one to a single column.
	 */
	public static final int ORDER_BY_HOST_NAME = 0;
	public static final int ORDER_BY_DESCRIPTION = 1;
	public static final int ORDER_BY_LAST_FINISHED = 2;
	public static final int ORDER_BY_DISK_USAGE = 3;
	public static final int ORDER_BY_VOLUME = 4;
	public static final int ORDER_BY_HOST_TYPE = 5;

	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;

	public static final int NO_HOST_TYPE = -9;

	/**
	 * With these defaults a new filter orders by host name, ascending.
	 */
	private int orderByCol = ORDER_BY_HOST_NAME;
	private int orderByDir = ORDER_ASC;

	public Boolean isCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Integer getHostType() {
		return hostType;
	}

	public void setHostType(Integer hostType) {
		this.hostType = hostType;
	}

	public Boolean isMySQLModuleEnabled() {
		return mySQLModuleEnabled;
	}

	public void setMySQLModuleEnabled(Boolean mySQLModuleEnabled) {
		this.mySQLModuleEnabled = mySQLModuleEnabled;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public UUID getVolumeID() {
		return volumeID;
	}

	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * An empty string means no criterion is active. For example, with only hostName set and
	 * deleted left at false, the result is the host-name clause, then CLAUSE_SEPARATOR, then the
	 * deleted clause.
	 */
	public String getFilterString() {
		StringBuffer sb = new StringBuffer("");
		if (hostName != null) {
			sb.append(getHostNameFilterString());
		}
		if (hostType != NO_HOST_TYPE) {
			// A separator is added only when something has already been appended, so it never
			// leads the string and appears only between clauses.
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getHostTypeFilterString());
		}

		if (description != null) {
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getDescriptionFilterString());
		}
		if (useCpModuleEnabled) {
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getCPModuleEnabledFilterString());
		}
		if (useMySQLModuleEnabled) {
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getMySQLModuleEnabledFilterString());
		}

		if (useEnabled) {
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getEnabledFilterString());
		}
		if (volumeID != null) {
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getVolumeFilterString());
		}
		if (deleted != null) {
			if (!sb.toString().equals(""))
				sb.append(CLAUSE_SEPARATOR);
			sb.append(getDeletedFilterString());
		}
		return sb.toString();
	}

	// Strings are stored XOR-encoded with a five-value key.
	private static String decode(String encoded) {
		// The key position is i mod 5, so the key repeats every five characters. The result is
		// interned, so every constant is the pooled instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 124;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Static initializers run in the order they appear in the source, so this array must come
	 * before the named constants below that index into it.
	 */
	private static final String[] filterStrings = new String[] {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),

	};
	private static final String FLAG_UNSET_SUFFIX = filterStrings[0];
	private static final String FLAG_PREFIX = filterStrings[1];
	private static final String FLAG_SET_SUFFIX = filterStrings[2];
	private static final String VALUE_OPERATOR = filterStrings[3];
	private static final String CLAUSE_SEPARATOR = filterStrings[4];
	private static final String MATCH_SUFFIX = filterStrings[5];
	private static final String MATCH_OPERATOR = filterStrings[6];
	private static final String MATCH_PREFIX = filterStrings[7];
	private static final String ORDER_PREFIX = filterStrings[8];
	private static final String ASCENDING_SUFFIX = filterStrings[9];
	private static final String DESCENDING_SUFFIX = filterStrings[10];
	private static final String HOST_TYPE_ORDER_PREFIX = filterStrings[11];

	public String getOrderByString() {
		// orderByCol is expected to be one of the ORDER_BY_ constants.
		StringBuffer sb = new StringBuffer(ORDER_PREFIX);
		String colName = null;
		switch (orderByCol) {
		case ORDER_BY_HOST_NAME:
			colName = HostPeer.HOST_NAME_COL;
			break;
		case ORDER_BY_DESCRIPTION:
			colName = HostPeer.DESCRIPTION_COL;
			break;
		case ORDER_BY_LAST_FINISHED:
			colName = HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL;
			break;
		case ORDER_BY_DISK_USAGE:
			colName = HostPeer.DISK_USAGE_COL;
			break;
		case ORDER_BY_VOLUME:
			colName = VolumePeer.VOLUME_NAME;
			break;
		case ORDER_BY_HOST_TYPE:
			// Host-type ordering is the only case where the column is wrapped in a fragment of its
			// own rather than used by name.
			colName = HOST_TYPE_ORDER_PREFIX + HostPeer.HOST_TYPE_COL + "";
			break;
		}
		// Only ORDER_DESC selects descending; any other orderByDir value produces ascending.
		sb.append(colName).append(" ").append((orderByDir == ORDER_DESC ? DESCENDING_SUFFIX : ASCENDING_SUFFIX));
		return sb.toString();
	}

	public Boolean useEnabled() {
		return useEnabled;
	}

	public void setUseEnabled(Boolean useEnabled) {
		this.useEnabled = useEnabled;
	}

	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}

	public Boolean useMySQLModuleEnabled() {
		return useMySQLModuleEnabled;
	}

	public void setUseMySQLModuleEnabled(Boolean useMySQLModuleEnabled) {
		this.useMySQLModuleEnabled = useMySQLModuleEnabled;
	}

	private String getDescriptionFilterString() {
		StringBuffer sb = new StringBuffer(MATCH_PREFIX);
		// The description is escaped first and then upper-cased. escapeSql doubles single quotes,
		// so a quote in the text cannot end the literal early.
		sb.append(HostPeer.DESCRIPTION_COL).append(MATCH_OPERATOR)
				.append(StringEscapeUtils.escapeSql(description).toUpperCase())
				.append(MATCH_SUFFIX);
		return sb.toString();
	}

	private String getDeletedFilterString() {
		StringBuffer sb = new StringBuffer("");
		// Each flag clause has the same shape: FLAG_PREFIX, the flags column, a number specific to
		// the criterion, then the set or unset suffix. The numbers are 8 for deleted, 32 for the
		// CP module, 64 for the MySQL module and 1 for enabled.
		sb.append(FLAG_PREFIX).append(HostPeer.FLAGS_COL).append("");
		sb.append(8).append("");
		if (deleted.equals(true)) {
			sb.append(FLAG_SET_SUFFIX);
		} else {
			sb.append(FLAG_UNSET_SUFFIX);
		}
		return sb.toString();
	}

	private String getHostNameFilterString() {
		StringBuffer sb = new StringBuffer(MATCH_PREFIX);
		// For the host name the order is reversed: the value is upper-cased first and then
		// escaped.
		sb.append(HostPeer.HOST_NAME_COL).append(MATCH_OPERATOR)
				.append(StringEscapeUtils.escapeSql(hostName.toUpperCase()))
				.append(MATCH_SUFFIX);
		return sb.toString();
	}

	private String getHostTypeFilterString() {
		StringBuffer sb = new StringBuffer("");
		// The host type is a plain equality on its column and the number is not quoted.
		sb.append(HostPeer.HOST_TYPE_COL).append(VALUE_OPERATOR)
				.append(hostType.toString());
		return sb.toString();
	}

	private String getCPModuleEnabledFilterString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(FLAG_PREFIX).append(HostPeer.FLAGS_COL).append("");
		sb.append(32).append("");
		if (cpModuleEnabled.equals(true)) {
			sb.append(FLAG_SET_SUFFIX);
		} else {
			sb.append(FLAG_UNSET_SUFFIX);
		}
		return sb.toString();
	}

	private String getMySQLModuleEnabledFilterString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(FLAG_PREFIX).append(HostPeer.FLAGS_COL).append("");
		sb.append(64).append("");
		if (mySQLModuleEnabled.equals(true)) {
			sb.append(FLAG_SET_SUFFIX);
		} else {
			sb.append(FLAG_UNSET_SUFFIX);
		}
		return sb.toString();
	}

	private String getEnabledFilterString() {
		StringBuffer sb = new StringBuffer("");
		sb.append(FLAG_PREFIX).append(HostPeer.FLAGS_COL).append("");
		sb.append(1).append("");
		if (enabled.equals(true)) {
			sb.append(FLAG_SET_SUFFIX);
		} else {
			sb.append(FLAG_UNSET_SUFFIX);
		}
		return sb.toString();
	}

	private String getVolumeFilterString() {
		StringBuffer sb = new StringBuffer("");
		// The UUID is split into its two 64-bit halves, so a volume criterion adds two equality
		// clauses joined by CLAUSE_SEPARATOR.
		sb.append(HostPeer.VOLUME_ID_MOST).append(VALUE_OPERATOR)
				.append(volumeID.getMostSignificantBits());
		sb.append(CLAUSE_SEPARATOR);
		sb.append(HostPeer.VOLUME_ID_LEAST).append(VALUE_OPERATOR)
				.append(volumeID.getLeastSignificantBits());
		sb.append("");
		return sb.toString();
	}
}
