package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a {@link Tree}: its id, its text, its attributes (flags such as
 * checked or disabled, and the image shown), values kept with it for the page's
 * scripts, and its children.
 */
public class TreeItem implements TreeItemContainer, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String text;
	private final List<String> attributes = new ArrayList<String>();
	private final Map<String, String> userData = new LinkedHashMap<String, String>();
	private final List<TreeItem> children = new ArrayList<TreeItem>();
	private String image;

	public TreeItem(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/**
	 * Adds an attribute written as is into the item's element (e.g. a flag of the tree control).
	 */
	public void addAttribute(String attribute) {
		attributes.add(attribute);
	}

	public List<String> getAttributes() {
		return attributes;
	}

	/**
	 * @param image the image shown for the item
	 */
	public void setImageAttribute(String image) {
		this.image = image;
	}

	public String getImage() {
		return image;
	}

	public void addUserData(String name, Object value) {
		userData.put(name, String.valueOf(value));
	}

	public Map<String, String> getUserData() {
		return userData;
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

	/** Writes the item; its text goes in as given, as the callers put it in escaped. */
	void appendXml(StringBuilder sb) {
		sb.append("<item id=\"").append(XmlText.escape(id)).append("\" text=\"").append(text == null ? "" : text).append('"');
		if (image != null) {
			sb.append(" im0=\"").append(XmlText.escape(image)).append('"');
		}
		for (String attribute : attributes) {
			if (attribute != null && attribute.length() > 0) {
				sb.append(' ').append(attribute);
			}
		}
		sb.append(">\n");
		for (Map.Entry<String, String> e : userData.entrySet()) {
			sb.append("<userdata name=\"").append(XmlText.escape(e.getKey())).append("\">")
					.append(XmlText.escape(e.getValue())).append("</userdata>\n");
		}
		for (TreeItem child : children) {
			child.appendXml(sb);
		}
		sb.append("</item>\n");
	}
}
