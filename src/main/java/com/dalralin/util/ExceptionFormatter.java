package com.dalralin.util;

/**
 * Turns an exception and its causes into a message for logs and pages.
 */
public class ExceptionFormatter {

	private ExceptionFormatter() {
	}

	/**
	 * The messages of the exception and of each of its causes, joined by ": ";
	 * an exception without a message is named by its class. A cause's message
	 * that repeats the text already there is left out.
	 */
	public static String format(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = t.getMessage();
			if (message == null || message.length() == 0) {
				if (t == e) {
					sb.append(t.getClass().getSimpleName());
				}
				continue;
			}
			if (sb.indexOf(message) >= 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(": ");
			}
			sb.append(message);
		}
		return sb.toString();
	}

	/**
	 * The message most worth showing: the innermost message along the causes;
	 * failing that, the innermost cause's class name.
	 */
	public static String formatUsefulMessage(Throwable e) {
		Throwable root = e;
		String useful = null;
		for (Throwable t = e; t != null; t = t.getCause()) {
			root = t;
			String message = t.getMessage();
			if (message != null && message.length() > 0) {
				useful = message;
			}
		}
		if (useful == null) {
			return root.getClass().getSimpleName();
		}
		return useful;
	}
}
