package com.dalralin.backup.server;

/**
 * The role a server plays: alone, or as the control, worker or web node of a
 * cluster. Stored in the database by its numeric value.
 */
public enum ServerType {
	STAND_ALONE_SERVER(0, "Server", "Standalone"),
	CONTROL_SERVER(1, "Control Server", "Control"),
	WORKER_SERVER(2, "Worker Server", "Worker"),
	WEB_SERVER(3, "Web Server", "Web");

	private final int numericValue;

	private final String name;

	private final String shortName;

	private ServerType(int numericValue, String name, String shortName) {
		this.numericValue = numericValue;
		this.name = name;
		this.shortName = shortName;
	}

	public int getNumericValue() {
		return numericValue;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * @return the type stored under this numeric value
	 * @throws IllegalArgumentException where no type has it
	 */
	public static ServerType valueOf(int numericValue) {
		for (ServerType type : values()) {
			if (type.numericValue == numericValue) {
				return type;
			}
		}
		throw new IllegalArgumentException(Integer.toString(numericValue));
	}

	/**
	 * @return the type named by a setting: its enum name, short name or number
	 */
	public static ServerType fromSetting(String value) {
		if (value == null || value.trim().length() == 0) {
			return STAND_ALONE_SERVER;
		}
		String v = value.trim();
		for (ServerType type : values()) {
			if (type.name().equalsIgnoreCase(v) || type.shortName.equalsIgnoreCase(v)
					|| Integer.toString(type.numericValue).equals(v)) {
				return type;
			}
		}
		throw new IllegalArgumentException(value);
	}
}
