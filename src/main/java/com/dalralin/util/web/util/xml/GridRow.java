package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a {@link Grid}: its id, its cells in column order, and values
 * kept with it for the page's scripts.
 */
public class GridRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final List<String> cells = new ArrayList<String>();
	private final Map<String, String> userData = new LinkedHashMap<String, String>();

	public GridRow(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void addCell(Object value) {
		cells.add(String.valueOf(value));
	}

	public List<String> getCells() {
		return cells;
	}

	public void addUserData(String name, Object value) {
		userData.put(name, String.valueOf(value));
	}

	public Map<String, String> getUserData() {
		return userData;
	}

	/** Writes the row; its cells go in as given, as the callers put them in escaped. */
	void appendXml(StringBuilder sb) {
		sb.append("<row id=\"").append(XmlText.escape(id)).append("\">\n");
		for (Map.Entry<String, String> e : userData.entrySet()) {
			sb.append("<userdata name=\"").append(XmlText.escape(e.getKey())).append("\">")
					.append(XmlText.escape(e.getValue())).append("</userdata>\n");
		}
		for (String cell : cells) {
			sb.append("<cell>").append(cell == null ? "" : cell).append("</cell>\n");
		}
		sb.append("</row>\n");
	}
}
