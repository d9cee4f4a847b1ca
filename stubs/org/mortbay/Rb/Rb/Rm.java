// Jetty 5.1's org.mortbay.http.handler.ResourceHandler under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ResourceHandler;

public class Rm extends ResourceHandler {

	/** setDirAllowed */
	public void Ra(boolean dirAllowed) {
		setDirAllowed(dirAllowed);
	}
}
