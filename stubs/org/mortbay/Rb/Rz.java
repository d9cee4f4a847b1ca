// Jetty 5.1's org.mortbay.http.NCSARequestLog under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb;

import org.mortbay.http.NCSARequestLog;

public class Rz extends NCSARequestLog {

	/** setFilename */
	public void Ra(String filename) {
		setFilename(filename);
	}

	/** setRetainDays */
	public void Ra(int retainDays) {
		setRetainDays(retainDays);
	}
}
