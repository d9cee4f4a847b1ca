package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of rows as the UI's grid control reads it: written out as XML.
 */
public class Grid implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<GridRow> rows = new ArrayList<GridRow>();

	public void addRow(GridRow row) {
		rows.add(row);
	}

	public List<GridRow> getRows() {
		return rows;
	}

	/**
	 * @return the grid as XML text
	 */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>\n<rows>\n");
		for (GridRow row : rows) {
			row.appendXml(sb);
		}
		sb.append("</rows>\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}
}
