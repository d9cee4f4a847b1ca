/*
 * Represents the MySQL-instance part of one incremental. It builds its file name from the owning
 * incremental's storage device name and ID, the MySQL instance ID and FILE_SUB_EXT. It also
 * carries a status that is never serialized.
 */
package com.dalralin.backup.server.om;

public class MYSQLIncremental extends BaseMYSQLIncremental {

	private static final long serialVersionUID = 1L;

	public static final String DOT_CHAR = "";
	public static final String FILE_SUB_EXT = decode("");

	// Strings are stored XOR-encoded with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 103;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 93;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 90;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	protected MYSQLIncremental() {

	}

	public MYSQLIncremental(MYSQLInstance instance, Incremental incremental) {
		super(instance, incremental);
	}

	public String getFileName() {
		// The result is device name, DOT_CHAR, incremental ID, DOT_CHAR, instance ID, DOT_CHAR,
		// FILE_SUB_EXT.
		StringBuffer sb = new StringBuffer(getIncremental()
				.getStorageDevName());
		sb.append(DOT_CHAR).append(getIncremental().incrementalID)
				.append(DOT_CHAR)
				.append(getMysqlInstance().getMysqlInstanceID().toString())
				.append(DOT_CHAR).append(FILE_SUB_EXT);
		return sb.toString();
	}

	public static final long STATUS_COMPLEATE = 0L;

	/**
	 * Because the field is transient, a deserialized object comes back with status 0, which equals
	 * STATUS_COMPLEATE.
	 */
	private transient long status = 0L;

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}
}
