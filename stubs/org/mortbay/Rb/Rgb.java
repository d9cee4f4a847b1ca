// Jetty 5.1's org.mortbay.http.HttpContext under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.RequestLog;

public class Rgb extends HttpContext {

	/** setContextPath */
	public void Rb(String contextPath) {
		setContextPath(contextPath);
	}

	/** setResourceBase */
	public void Rr(String resourceBase) {
		setResourceBase(resourceBase);
	}

	/** addHandler */
	public void Ra(HttpHandler handler) {
		addHandler(handler);
	}

	/** setAttribute */
	public void Ra(String name, Object value) {
		setAttribute(name, value);
	}

	/** setRequestLog */
	public void Ra(RequestLog log) {
		setRequestLog(log);
	}
}
