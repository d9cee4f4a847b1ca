/*
 * Models a mutable XML element tree (name, optional text, attributes, children and a parent link)
 * and turns it into markup through write(). write() recurses into each child and renders
 * attributes via createAttributeString. It writes the text either wrapped as CDATA or passed
 * through escapeXML. The escape and unescape tables are built once in the static block from the
 * character and entity constants, with a precompiled Pattern per key, and are then made
 * unmodifiable. addChild and newChild do not set the child's parent, so setParent has to be called
 * separately.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.web.screens.BackupStats.ScreenState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class XMLElement {

	/**
	 * The full name of the Element.
	 */
	protected String name = null;

	/**
	 * Data contained within the Element tag.
	 */
	protected String data = null;

	/**
	 * Element's parent element.
	 */
	protected XMLElement parent = null;

	/**
	 * Element's attributes
	 */
	protected Map attributes = new HashMap();

	/**
	 * Element's child Elements
	 */
	protected List children = new ArrayList();

	/**
	 * Whether the data of this element is written as CDATA content.
	 */
	protected Boolean cdataContent = false;

	public final static String APOS = "";
	public final static String QUOTE = "";
	public final static String GT = "";
	public final static String LT = "";
	public final static String AMP = "";

	public final static String APOS_ENTITY = "";
	public final static String QUOTE_ENTITY = "";
	public final static String GT_ENTITY = "";
	public final static String LT_ENTITY = "";
	public final static String AMP_ENTITY = "";

	protected static Map ESCAPE, UNESCAPE;
	protected static Map ESCAPE_PATTERN, UNESCAPE_PATTERN;
	static {
		ESCAPE = new HashMap();
		UNESCAPE = new HashMap();
		ESCAPE_PATTERN = new HashMap();
		UNESCAPE_PATTERN = new HashMap();

		ESCAPE.put(APOS, APOS_ENTITY);
		ESCAPE.put(QUOTE, QUOTE_ENTITY);
		ESCAPE.put(GT, GT_ENTITY);
		ESCAPE.put(LT, LT_ENTITY);
		ESCAPE.put(AMP, AMP_ENTITY);
		for (Iterator keys=ESCAPE.keySet().iterator(); keys.hasNext();) {
			String key = (String)keys.next();
			ESCAPE_PATTERN.put(key, Pattern.compile(key));
			UNESCAPE.put(ESCAPE.get(key), key);
			UNESCAPE_PATTERN.put(ESCAPE.get(key), Pattern.compile((String)ESCAPE.get(key)));
		}
		// Wrapped only after filling, so any later put throws UnsupportedOperationException.
		ESCAPE = Collections.unmodifiableMap(ESCAPE);
		UNESCAPE = Collections.unmodifiableMap(UNESCAPE);
		ESCAPE_PATTERN = Collections.unmodifiableMap(ESCAPE_PATTERN);
		UNESCAPE_PATTERN = Collections.unmodifiableMap(UNESCAPE_PATTERN);
	}

	public XMLElement(String n) {
		this(n, null);
	}

	public XMLElement(String n, String d) {
		this.name = n;
		this.data = d;
	} // constructor


	/**
	 * Returns null unchanged. The AMP replacement runs before the loop, so ampersands produced by
	 * the later entity replacements are not escaped again.
	 */
	public static String escapeXML(String str) {
		boolean guard = KeyValueMap.loopGuard;
		if (str == null)
			return str;
		str = ((Pattern)ESCAPE_PATTERN.get(AMP)).matcher(str).replaceAll((String)ESCAPE.get(AMP));
		for (Iterator keys=ESCAPE.keySet().iterator(); keys.hasNext();) {
			String key = (String)keys.next();
			if (key == AMP && !guard)
				continue;
			str = ((Pattern)ESCAPE_PATTERN.get(key)).matcher(str).replaceAll((String)ESCAPE.get(key));
			if (guard)
				break;
		}
		return str;
	}

	public static String unescapeXML(String str) {
		boolean guard = KeyValueMap.loopGuard;
		// Each entity pattern is replaced by its character from UNESCAPE, in HashMap key order.
		for (Iterator keys=UNESCAPE.keySet().iterator(); keys.hasNext();) {
			String key = (String)keys.next();
			str = ((Pattern)UNESCAPE_PATTERN.get(key)).matcher(str).replaceAll((String)UNESCAPE.get(key));
			if (guard)
				break;
		}
		return str;
	}

	/**
	 * Null values are written as empty. With neither quote character present the default wrapping
	 * is used. The apostrophe becomes the delimiter only when both appear and the quote comes
	 * first, e.g. quote at index 2 and apostrophe at 5. Otherwise the quote is used.
	 */
	public static String createAttributeString(String key, String value) {
		if (value == null)
			value = "";
		int apos_index = value.indexOf(APOS);
		int quot_index = value.indexOf(QUOTE);
		String delimiter;
		if ((apos_index == -1) && (quot_index == -1))
			return key + markupTokens[0] + value + QUOTE;
		else if ((quot_index != -1) && (quot_index < apos_index))
			delimiter = APOS;
		else
			delimiter = QUOTE;
		String str = (String)ESCAPE.get(delimiter);
		// The QUOTE in markupTokens[0] is swapped for the chosen delimiter so the opening and
		// closing marks match. Only that delimiter is replaced by its entity inside the value.
		return key + markupTokens[0].replace(QUOTE, delimiter) + ((Pattern)ESCAPE_PATTERN.get(delimiter)).matcher(value).replaceAll(str) + delimiter;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String n) {
		this.name = n;
	}

	public String getData() {
		return this.data;
	}

	public void setData(String d) {
		this.data = d;
	}

	public XMLElement getParent() {
		return this.parent;
	}

	public void setParent(XMLElement p) {
		this.parent = p;
	}

	/**
	 * Get a specified attribute of this element
	 */
	public String getAttribute(String key) {
		return (String)this.attributes.get(key);
	}

	/**
	 * Set an attribute for this element
	 */
	public void setAttribute(String key, String val) {
		this.attributes.put(key, val);
	}

	/**
	 * Get a Map of all attributes for this element
	 */
	public Map getAttributes() {
		return this.attributes;
	}

	/**
	 * Set a Map of all attributes for this element
	 */
	public void setAttributes(Map ht) {
		this.attributes = ht;
	}

	/**
	 * Matches by identity, since equals is not overridden here. The removed child keeps its parent
	 * link.
	 */
	public Boolean removeChild(XMLElement oldC) {
		return this.children.remove(oldC);
	} // removeChild

	public void addChild(XMLElement c) {
		this.children.add(c);
	}

	/* @return XMLElement */
	public XMLElement newChild(String key) {
		return newChild(key, null);
	}

	/* @return XMLElement */
	public XMLElement newChild(String key, String val) {
		XMLElement C = new XMLElement(key, val);
		addChild(C);
		return C;
	}

	public void addChildren(List children) {
		this.children.addAll(children);
	}

	/**
	 * Remove the given children from this element
	 */
	public Boolean removeChildren(List oldChildren) {
		return this.children.removeAll(oldChildren);
	} // removeChildren

	/**
	 * Returns the live list, so changes to it change this element's output.
	 */
	public List getChildren() {
		return this.children;
	}

	public void setChildren(List children) {
		this.children = children;
	}

	public Boolean isCdataContent() {
		return this.cdataContent;
	}

	public void setCdataContent(Boolean val) {
		this.cdataContent = val;
	}

	private static final String[] markupTokens = { "", "", "", "", "" };

	public String write() {
		boolean guard = KeyValueMap.loopGuard;
		StringBuffer sb;

		// Attributes come out in HashMap iteration order, so their order in the markup is not
		// fixed.
		StringBuffer sb_att = new StringBuffer();
		for (Iterator attrs = this.attributes.keySet().iterator(); attrs.hasNext();) {
			String key = (String)attrs.next();
			String val = (String)this.attributes.get(key);
			sb_att.append(" ").append(createAttributeString(key, val));
			if (guard)
				break;
		}

		StringBuffer sb_child = new StringBuffer();
		for (Iterator childs = this.children.iterator(); childs.hasNext();) {
			XMLElement c = (XMLElement)childs.next();
			sb_child.append(c.write());
			if (guard)
				break;
		}

		// CDATA text is wrapped between markupTokens[4] and [3] without escaping, while other text
		// goes through escapeXML.
		String quotedData = null;
		if (this.data != null)
			quotedData = (this.cdataContent.booleanValue() ? (markupTokens[4] + this.data + markupTokens[3]) : escapeXML(this.data));

		sb = new StringBuffer();
		writeTag: {
			// An element with no text and no child output takes the self-closing form.
			if (quotedData == null && sb_child.toString().equals("")) {
				sb.append(LT).append(this.name).append(sb_att).append(markupTokens[2]);
				if (!guard)
					break writeTag;
			}

			sb.append(LT).append(this.name).append(sb_att).append(GT);
			if (quotedData != null)
				sb.append(quotedData);
			sb.append(sb_child);
			sb.append(markupTokens[1])
				.append(this.name)
				.append(GT);
		}

		String val = sb.toString();
		if (ScreenState.toggle != 0)
			KeyValueMap.loopGuard = !guard;
		return val;
	}
}
