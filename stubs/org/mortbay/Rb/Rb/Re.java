// Jetty 5.1's org.mortbay.http.handler.ForwardHandler under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ForwardHandler;

public class Re extends ForwardHandler {

	/** addForward */
	public void Ra(String pathSpec, String newPath) {
		addForward(pathSpec, newPath);
	}

	/** setRootForward */
	public void Rb_4(String newPath) {
		setRootForward(newPath);
	}

	/** setHandleQueries */
	public void Ra(boolean handleQueries) {
		setHandleQueries(handleQueries);
	}
}
