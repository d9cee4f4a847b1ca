// Jetty 5.1's org.mortbay.http.SocketListener under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb;

import org.mortbay.http.SocketListener;

public class Rib extends SocketListener {

	/** setPort */
	public void Ra(int port) {
		setPort(port);
	}

	/** setMinThreads */
	public void Rb(int minThreads) {
		setMinThreads(minThreads);
	}

	/** setMaxThreads */
	public void Rc(int maxThreads) {
		setMaxThreads(maxThreads);
	}

	/** setName (of the listener's thread pool) */
	public void Rb(String name) {
		setName(name);
	}

	/** start */
	public void Ra() throws Exception {
		start();
	}

	/** stop */
	public void Rb_3() throws InterruptedException {
		stop();
	}

	/** getPort */
	public int Rc_3() {
		return getPort();
	}
}
