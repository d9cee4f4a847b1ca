package com.dalralin.util.web.util.xml;

import com.dalralin.util.web.StringSanitizer;

/**
 * Escapes text for XML attributes and element content.
 */
final class XmlText {

	private XmlText() {
	}

	/** @return the text with the markup characters replaced by entities; null gives the blank string */
	static String escape(String text) {
		return text == null ? "" : StringSanitizer.sanitizeForHtmlOutput(text);
	}
}
