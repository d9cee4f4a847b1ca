package com.dalralin.backup.server.web.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;

/**
 * The base of the builders of the MySQL restore tree: the user and host it is
 * built for, the attributes and images of its items, and the node ids.
 */
public abstract class StateRecordParser {

	/** Opaque flag that the code reads; stays false. */
	public static boolean singlePass;

	/** Item attributes of the tree control: can be opened, can not, opened at first, checked. */
	public static final String ATTR_ENABLED = "child=\"1\"";
	public static final String ATTR_DISABLED = "child=\"0\"";
	public static final String ATTR_DEFAULT = "open=\"1\"";
	public static final String ATTR_MARKED = "checked=\"1\"";

	/** Item images. */
	public static final String IMAGE_HOST = "host.gif";
	public static final String IMAGE_INSTANCE = "database.gif";
	public static final String IMAGE_SET = "disksafe.gif";
	public static final String IMAGE_INCREMENTAL = "recoverypoint.gif";
	public static final String IMAGE_GROUP = "folder.gif";
	public static final String IMAGE_LEAF = "table.gif";

	protected User user;
	protected Host host;

	protected StateRecordParser(User user, Host host) {
		this.user = user;
		this.host = host;
	}

	/**
	 * @param id a node id (an item id of the tree, as posted back by the page)
	 * @throws NumberFormatException when it is none
	 */
	public static TreeNodeId parseNodeId(String id) {
		return TreeNodeId.decode(id);
	}

	/**
	 * @return the encoded id of the node
	 */
	public static String buildNodeId(Long setId, String instanceId, Long incrementalId, Long dbId, Long tableId) {
		TreeNodeId nodeId = new TreeNodeId();
		nodeId.setIds(instanceId, setId.longValue(), incrementalId.longValue(), dbId.longValue(), tableId.longValue());
		return nodeId.encode();
	}
}
