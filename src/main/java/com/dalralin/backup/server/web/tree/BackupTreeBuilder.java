package com.dalralin.backup.server.web.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.backup.server.web.tree.TreeNodeId;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the tree of a Host's MYSQLInstances, Sets and Incrementals.
 * 
 */
public class BackupTreeBuilder extends StateRecordParser {
	@SuppressWarnings("unused")
	private Logger logger = Logger.getLogger(BackupTreeBuilder.class.getName());
	
	/**
	 * Creates a new BackupTreeBuilder.
	 * 
	 * @param user The current user.
	 * @param host The Host for which tree is being built.
	 */
	public BackupTreeBuilder(User user, Host host) {
		super(user, host);
	}

	/*
	 * Literals are stored XOR-encoded with a five character key.
	 */
	private static final String strings[];

	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ keyAt(j));
			}
			strings[i] = new String(chars).intern();
		}
	}

	private static int keyAt(int index) {
		switch (index % 5) {
		case 0:
			return 23;
		case 1:
			return 37;
		case 2:
			return 103;
		case 3:
			return 126;
		default:
			return 100;
		}
	}
	
	/**
	 * {@link TreeNodeId#setIds(String, long, long, long, long)} wrapper
	 * designed to capture the id of the root item.
	 * 
	 * @return The encoded node id.
	 */
	public static String rootNodeId() {
		TreeNodeId nodeId = new TreeNodeId();
		nodeId.setIds(strings[17], -1, -1, -1, -1);
		return nodeId.encode();
	}
	
	/**
	 * {@link TreeNodeId#setIds(String, long, long, long, long)} wrapper
	 * designed to capture the id of a Set item.
	 * 
	 * @param set The Set which this id represents.
	 * 
	 * @return The encoded node id.
	 */
	public static String setNodeId(Set set) {
		TreeNodeId nodeId = new TreeNodeId();
		nodeId.setIds(strings[17], set.getSetID(), -1, -1, -1);
		return nodeId.encode();
	}
	
	/**
	 * Builds the Tree of the Host and its MYSQLInstances.
	 *
	 * @param expandable Passed on to each instance item.
	 *
	 * @return The {@link Tree}.
	 *
	 * @throws WebException If building the Tree failed.
	 */
	public Tree buildHostTree(boolean expandable) throws WebException {
		boolean singlePass = StateRecordParser.singlePass;
		Records mysqlInstances = null;
		boolean atLeastOneInstance = false;
		try {
			mysqlInstances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient()
					.doGetAllHost(host, 0, Integer.MAX_VALUE);
			atLeastOneInstance = true;
		} catch (OMException e) {
			String errorMessage = e.getMessage() != null ? e.getMessage() : "";
			throw new WebException(strings[16] + errorMessage, e);
		} catch (OMNotFoundException e) {
			atLeastOneInstance = false;
		}

		Tree tree = new Tree("");
		TreeItem treeItem = null;

		// root node
		treeItem = new TreeItem(rootNodeId(), host.getHostName());
		if (atLeastOneInstance) {
			// add expand arrow
			treeItem.addAttribute(ATTR_ENABLED);
			if (singlePass) {
				treeItem.addAttribute(ATTR_DISABLED);
			}
		}
		else {
			// don't add expand arrow
			treeItem.addAttribute(ATTR_DISABLED);
		}
		treeItem.setImageAttribute(IMAGE_HOST);
		treeItem.addAttribute(ATTR_DEFAULT);

		if (atLeastOneInstance) {
			/*
			 *  MYSQL Instance leafs
			 */
			for (int i = 0; i < mysqlInstances.getTotalRecordsAvailable(); i++) {
				MYSQLInstance mysqlInstance = (MYSQLInstance)mysqlInstances.get(i);
				addInstanceItem(treeItem, mysqlInstance, expandable);
				if (singlePass) {
					break;
				}
			}
		}

		tree.addChild(treeItem);

		return tree;
	}
	
	/**
	 * Builds the Tree of the Host's Sets for a MYSQLInstance.
	 *
	 * @param parentId Parent item id, used to get the MYSQLInstance.
	 * 
	 * @return The {@link Tree}.
	 *
	 * @throws WebException If the MYSQLInstance or Set lookup failed.
	 */
	public Tree buildSetTree(String parentId) throws WebException {
		boolean singlePass = StateRecordParser.singlePass;
		Tree tree = new Tree(parentId);
		TreeNodeId nodeId = parseNodeId(parentId);

		/*
		 * Get the MYSQLInstance named by the parent id.
		 */
		MYSQLInstance mysqlInstance = null;
		try {
			mysqlInstance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient()
					.doGetByPK(new UUID(nodeId.getInstanceId()));
		} catch (OMException e) {
			throw new WebException(strings[11], e);
		} catch (OMNotFoundException e) {
			throw new WebException(strings[10], e);
		}

		// get all sets for Host
		Records sets = null;
		boolean atLeastOneSet = false;
		try {
			sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
					.doGetAllHost(host, 0, Integer.MAX_VALUE);

			atLeastOneSet = true;
		} catch (OMException e) {
			throw new WebException(strings[12], e);
		} catch (OMNotFoundException e) {
			atLeastOneSet = false;
		}

		if (atLeastOneSet) {
			for (int i = 0; i < sets.getTotalRecordsAvailable(); i++) {
				Set set = (Set)sets.elementAt(i);
				// encrypted sets are hidden from CP users
				if (!user.isCPUser()
						|| !set.isUsingEncryption()) {
					addSetItem(tree, set, mysqlInstance, true);
				}
				if (singlePass) {
					break;
				}
			}
		}

		return tree;
	}

	/**
	 * Builds the Tree for the MYSQL Incremental items.
	 *
	 * @param parentId The Set item id, used for getting the MYSQLInstance and
	 * 			Set to get all the {@link MYSQLIncremental}s that this Set contains.
	 *
	 * @return The {@link Tree}.
	 *
	 * @throws WebException If Incremental lookup failed with some other error
	 * 			than not found. 
	 */
	public Tree buildIncrementalTree(String parentId) throws WebException {
		boolean singlePass = StateRecordParser.singlePass;
		Tree tree = new Tree(parentId);
		TreeNodeId nodeId = parseNodeId(parentId);
		UUID uuid = new UUID(nodeId.getInstanceId());

		/*
		 *  Get all MYSQL Incrementals from server.
		 */
		Records incrementals = null;
		boolean atLeastOneIncremental = false;
		try {
			incrementals = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient()
					.doGetAllByInstanceHostSet(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(),
							host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(),  nodeId.getSetId(), 0, Integer.MAX_VALUE);
			atLeastOneIncremental = true;
		} catch (OMException e) {
			throw new WebException(strings[0], e);
		} catch (OMNotFoundException e) {
			atLeastOneIncremental = false;
		}

		if (atLeastOneIncremental) {
			for (int i = 0; i < incrementals.getTotalRecordsAvailable(); i++) {
				MYSQLIncremental incremental = (MYSQLIncremental) incrementals.elementAt(i);
				addIncrementalItem(tree, nodeId.getSetId(), incremental.getMysqlInstance(), incremental, true);
				if (singlePass) {
					break;
				}
			}
		}

		return tree;
	}

	/**
	 * Creates a Tree from an Xml Document.
	 *
	 * @param document Document to parse the data out of.
	 * @param parentId Id used to generate new node ids.
	 * @param markMode
	 *            if == 1 the items get the marked attribute.
	 * 
	 * @return The {@link Tree}, or null if document is null.
	 *
	 * @throws WebException If building the Tree failed.
	 */
	public Tree buildTreeFromXml(Document document, String parentId,
			int markMode) throws WebException {
		boolean singlePass = StateRecordParser.singlePass;
		TreeNodeId nodeId = parseNodeId(parentId);
		NodeList items = null;
		boolean leafs = false;
		boolean canReturnItemHere = false;
		Tree tree = new Tree(parentId);

		if (document == null) {
			return null;
		}

		document.getDocumentElement().normalize();

		if (nodeId.getDbId() == -1) {
			items = document.getElementsByTagName(strings[14]);
			if (items.getLength() > 0) {
				leafs = true;
			}
			canReturnItemHere = true;
		} else {
			Node mReSounames = document.getElementsByTagName(strings[14]).item(((int)nodeId.getDbId()));
			if (mReSounames.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) mReSounames;
				items = element.getElementsByTagName(strings[15]);
			}
		}

		for (int i = 0; i < items.getLength(); i++) {
			Node node = items.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String name = StringEscapeUtils
						.escapeXml(element.getElementsByTagName(strings[13])
								.item(0).getChildNodes().item(0).getNodeValue());
				if (canReturnItemHere) {
					addXmlItem(nodeId, tree, Long.valueOf(i), Long.valueOf(-1L), name, leafs, markMode);
					if (singlePass) {
						addXmlItem(nodeId, tree, Long.valueOf(nodeId.getDbId()), Long.valueOf(i),
								name, leafs, markMode);
					}
				} else {
					addXmlItem(nodeId, tree, Long.valueOf(nodeId.getDbId()), Long.valueOf(i), name,
							leafs, markMode);
				}
			}
			if (singlePass) {
				break;
			}
		}

		return tree;
	}

	/**
	 * Common Xml item generation utility.
	 *
	 * @param nodeId Reference to the previous nodeId, that will be used to
	 *            generate a new nodeId.
	 * @param container Container to add new node to.
	 * @param pathIndex Index of the current path.
	 * @param leafIndex Index of the current leaf, -1 for a path item.
	 * @param displayValue Value to display on the new item.
	 * @param canExpand
	 *            if == true will add expandable attribute to item.
	 * @param markMode
	 *            if == 1 the item gets the marked attribute.
	 */
	protected void addXmlItem(TreeNodeId nodeId, TreeItemContainer container,
			Long pathIndex, Long leafIndex, String displayValue,
			boolean canExpand, int markMode) {
		boolean singlePass = StateRecordParser.singlePass;
		TreeItem treeItem = null; // <item>

		String newNodeId = buildNodeId(Long.valueOf(nodeId.getSetId()), nodeId
				.getInstanceId(), Long.valueOf(nodeId.getIncrementalId()), pathIndex,
				leafIndex);

		/*
		 * make the node with the value and name
		 */
		treeItem = new TreeItem(newNodeId, StringEscapeUtils
				.escapeHtml(displayValue));

		/*
		 * set the image attribute
		 */
		if (leafIndex.longValue() == -1L) {
			treeItem.setImageAttribute(IMAGE_GROUP);
			if (singlePass) {
				treeItem.setImageAttribute(IMAGE_LEAF);
			}
		} else {
			treeItem.setImageAttribute(IMAGE_LEAF);
		}

		/*
		 * set the expandable attribute
		 */
		if (canExpand) {
			treeItem.addAttribute(ATTR_ENABLED);
			if (singlePass) {
				treeItem.addAttribute(ATTR_DISABLED);
			}
		} else {
			treeItem.addAttribute(ATTR_DISABLED);
		}

		if (markMode == 1) {
			treeItem.addAttribute(ATTR_MARKED);
		}

		/*
		 * add all the above changes to the tree
		 */
		container.addChild(treeItem);
	}

	/**
	 * Adds a {@link Set} to the Tree Item Container.
	 * 
	 * Set items with incrementals get the expand attribute.
	 *
	 * @param container Container to add new node to.
	 * @param set The current Set for which this may have children or not.
	 * @param mysqlInstance Instance to the MYSQLInstance used
	 *            for this Item.
	 * @param decorations Not used.
	 *
	 * @throws WebException If checking for children failed. 
	 */
	protected void addSetItem(TreeItemContainer container,
			Set set, MYSQLInstance mysqlInstance,
			boolean decorations)
			throws WebException {
		boolean singlePass = StateRecordParser.singlePass;
		TreeItem setItem = null; // <item value="">
		boolean incOn = false;
		TreeNodeId nodeId = new TreeNodeId();

		/*
		 * Check to see if set has incrementals.
		 */
		try {
			incOn = 0 < PeerClientFactory.getPeerClientFactory()
					.getMYSQLIncrementalPeerClient().doGetCountByInstanceHostSet(
							mysqlInstance, host, set, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException(strings[0], e);
		}

		// make nodeId
		nodeId.setIds(mysqlInstance.getMysqlInstanceID().toString(), set
				.getSetID(), -1, -1, -1);

		setItem = new TreeItem(nodeId.encode(),
				strings[1] + set.getSetID());

		if (incOn) {
			// add expand arrow
			setItem.addAttribute(ATTR_ENABLED);
			setItem.addUserData(strings[3], "");
			if (singlePass) {
				setItem.addAttribute(ATTR_DISABLED);
				setItem.addUserData(strings[3], "");
			}
		} else {
			// don't add expand arrow
			setItem.addAttribute(ATTR_DISABLED);
			setItem.addUserData(strings[3], "");
		}

		setItem.setImageAttribute(IMAGE_SET);
		setItem.addAttribute(ATTR_DEFAULT);
		setItem.addUserData(strings[2], set.getSetID());

		container.addChild(setItem);

		// flips the shared single pass flag once incrementals were counted
		if (ScreenState.incrementalCount != 0) {
			StateRecordParser.singlePass = !singlePass;
		}
	}

	/**
	 * Adds Instance item to the Tree.
	 * 
	 * Instance items get the expand attribute when the Host has Sets.
	 *
	 * @param container Container to add new node to.
	 * @param mysqlInstance MYSQLInstance to add to the MYSQLItems.
	 * @param decorations Not used.
	 *
	 * @throws WebException If checking if there are any Sets failed. 
	 */
	protected void addInstanceItem(TreeItemContainer container,
			MYSQLInstance mysqlInstance, boolean decorations) throws WebException {
		TreeItem setItem = null; // <item value="">
		TreeNodeId nodeId = new TreeNodeId();
		boolean setOn = false;

		/*
		 * Sets are found for this host if the lookup does not report
		 * not found.
		 */
		try {
			PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
			setOn = true;
		} catch (OMException e) {
			throw new WebException(strings[12], e);
		} catch (OMNotFoundException e) {
			setOn = false;
		}

		/*
		 * make nodeId.
		 */
		nodeId.setIds(mysqlInstance.getMysqlInstanceID().toString(), -1, -1, -1, -1);
		setItem = new TreeItem(nodeId.encode(),
				StringEscapeUtils.escapeHtml(mysqlInstance.getDescription()));

		if (setOn) {
			// add expand arrow
			setItem.addUserData(strings[3], "");
			setItem.addAttribute(ATTR_ENABLED);
			if (StateRecordParser.singlePass) {
				setItem.addAttribute(ATTR_DISABLED);
				setItem.addUserData(strings[3], "");
			}
		} else {
			// don't add expand arrow
			setItem.addAttribute(ATTR_DISABLED);
			setItem.addUserData(strings[3], "");
		}

		/*
		 * other item stuff.
		 */
		setItem.setImageAttribute(IMAGE_INSTANCE);
		setItem.addAttribute(ATTR_DEFAULT);

		/*
		 * Add the item to the tree.
		 */
		container.addChild(setItem);
	}

	/**
	 * Adds an {@link MYSQLIncremental} to the Tree Item Container.
	 *
	 * @param container Container to add new node to.
	 * @param setId Id of the Set that the MYSQLIncremental belongs to.
	 * @param mysqlinstance Instance which the incremental belongs to.
	 * @param incremental The MYSQLIncremental being added to this Tree.
	 * @param decorations Not used.
	 *
	 * @throws WebException If building the item failed.
	 */
	protected void addIncrementalItem(TreeItemContainer container, long setId,
			MYSQLInstance mysqlinstance, MYSQLIncremental incremental,
			boolean decorations) throws WebException {
		boolean singlePass = StateRecordParser.singlePass;
		TreeItem pathItem = null; // <item value="">
		TreeNodeId nodeId = new TreeNodeId();
		FastDateFormat dateTimeFormatter = FastDateFormat.getInstance(
				strings[5], TimeZone.getDefault(), Locale
						.getDefault());

		/*
		 * make nodeId.
		 */
		nodeId.setIds(mysqlinstance.getMysqlInstanceID().toString(), setId,
				incremental.getIncremental().getIncrementalID(), -1, -1);
		StringBuffer incNameBuf = new StringBuffer();
		incNameBuf.append("");
		incNameBuf.append(incremental.getIncremental()
				.getIncrementalID());
		incNameBuf.append(strings[7]);
		incNameBuf
				.append(dateTimeFormatter.format(incremental.getIncremental()
						.getTimeIncrementalCreated()));

		pathItem = new TreeItem(nodeId.encode(), incNameBuf.toString());
 		pathItem.addAttribute(ATTR_ENABLED);

		/*
		 * Set the images that are need in this Tree.
		 */
		pathItem.setImageAttribute(IMAGE_INCREMENTAL);

		/*
		 * add some user data that the code requires.
		 */
		pathItem.addUserData(strings[9], incremental.getIncremental()
				.getIncrementalID());
		pathItem.addUserData(strings[6], "");
		pathItem.addUserData(strings[3], "");
		pathItem.addUserData(strings[8], "");
		pathItem.addUserData(strings[4], "");

		container.addChild(pathItem);

		if (singlePass) {
			ScreenState.incrementalCount++;
		}
	}
}
