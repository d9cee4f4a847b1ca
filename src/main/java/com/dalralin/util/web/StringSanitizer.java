package com.dalralin.util.web;

/**
 * Makes text from outside (host names, file names) safe to put into HTML.
 */
public class StringSanitizer {

	private StringSanitizer() {
	}

	/**
	 * @return the text with the HTML special characters replaced by entities; null stays null
	 */
	public static String sanitizeForHtmlOutput(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
