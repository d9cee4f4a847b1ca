package com.dalralin.backup.server.web.tree;

/**
 * The id of a node of the MySQL restore tree: the MySQL instance, the disk
 * safe, the recovery point, and the database and table (their indexes in the
 * instance's document). A part that does not apply is -1.
 */
public class TreeNodeId {

	private static final String SEPARATOR = ":";

	private String instanceId = "";
	private long setId = -1L;
	private long incrementalId = -1L;
	private long dbId = -1L;
	private long tableId = -1L;

	public void setIds(String instanceId, long setId, long incrementalId, long dbId, long tableId) {
		this.instanceId = instanceId == null ? "" : instanceId;
		this.setId = setId;
		this.incrementalId = incrementalId;
		this.dbId = dbId;
		this.tableId = tableId;
	}

	/**
	 * @return the id as text, read back by {@link #decode(String)}
	 */
	public String encode() {
		return instanceId + SEPARATOR + setId + SEPARATOR + incrementalId + SEPARATOR + dbId + SEPARATOR + tableId;
	}

	/**
	 * @throws NumberFormatException when the text is not a node id
	 */
	public static TreeNodeId decode(String text) {
		String[] parts = text == null ? new String[0] : text.split(SEPARATOR, -1);
		if (parts.length != 5) {
			throw new NumberFormatException("Not a tree node id: " + text);
		}
		TreeNodeId id = new TreeNodeId();
		id.setIds(parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]),
				Long.parseLong(parts[4]));
		return id;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public long getSetId() {
		return setId;
	}

	public long getIncrementalId() {
		return incrementalId;
	}

	/** @return the index of the database in the document, or -1 for the instance */
	public long getDbId() {
		return dbId;
	}

	/** @return the index of the table in its database, or -1 for the database */
	public long getTableId() {
		return tableId;
	}
}
