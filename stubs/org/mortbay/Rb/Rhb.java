// Jetty 5.1's org.mortbay.http.HttpServer under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpServer;

public class Rhb extends HttpServer {

	/** addListener */
	public HttpListener Ra(HttpListener listener) {
		return addListener(listener);
	}

	/** removeListener */
	public void Rb(HttpListener listener) {
		removeListener(listener);
	}

	/** getContext: the context at this path, created when missing */
	public Rgb Rb(String contextPath) {
		return (Rgb) getContext(contextPath);
	}

	/** addContext */
	public HttpContext Ra(Rgb context) {
		return addContext(context);
	}

	/** start */
	public void Ra() throws Exception {
		start();
	}

	/** stop */
	public void Rb_3() throws InterruptedException {
		stop();
	}

	/** Contexts this server creates are of the renamed class. */
	@Override
	protected HttpContext newHttpContext() {
		return new Rgb();
	}
}
