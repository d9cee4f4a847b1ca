package com.dalralin.backup.server.web.handler;

import java.io.IOException;
import java.io.Writer;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.handler.ErrorPageHandler;

/**
 * Writes the page of an HTTP error (the context's error handler): the status
 * and its reason only, nothing of the request.
 */
public class ErrorHandler extends ErrorPageHandler {

	private static final long serialVersionUID = 1L;

	@Override
	protected void writeErrorPage(HttpRequest request, Writer writer, int code, String message) throws IOException {
		String text = message == null ? "" : escape(message);
		writer.write("<html>\n<head>\n<title>Error " + code + "</title>\n</head>\n<body>\n<h2>Error " + code
				+ "</h2>\n<p>" + text + "</p>\n</body>\n</html>\n");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
