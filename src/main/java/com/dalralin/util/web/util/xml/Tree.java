package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree (or the children of one node of it, loaded on demand) as the UI's
 * tree control reads it: written out as XML.
 */
public class Tree implements TreeItemContainer, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final List<TreeItem> children = new ArrayList<TreeItem>();

	/**
	 * @param id the id of the node whose children this is; blank for the root
	 */
	public Tree(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public void addChild(TreeItem item) {
		children.add(item);
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public List<TreeItem> getChildren() {
		return children;
	}

	/**
	 * @return the tree as XML text
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>\n<tree id=\"").append(XmlText.escape(id)).append("\">\n");
		for (TreeItem item : children) {
			item.appendXml(sb);
		}
		sb.append("</tree>\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}
}
