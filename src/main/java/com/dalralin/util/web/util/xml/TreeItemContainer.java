package com.dalralin.util.web.util.xml;

/**
 * Something tree items can be added to: a tree or another item.
 */
public interface TreeItemContainer {

	void addChild(TreeItem item);

	boolean hasChildren();
}
