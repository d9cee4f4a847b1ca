// Jetty 5.1's org.mortbay.http.SslListener under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rb;

import org.mortbay.http.SslListener;

public class Rmb extends SslListener {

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

	/** setKeystore */
	public void Ri(String keystore) {
		setKeystore(keystore);
	}

	/** setKeystoreType */
	public void Rj(String keystoreType) {
		setKeystoreType(keystoreType);
	}

	/** setCipherSuites */
	public void Ra(String[] cipherSuites) {
		setCipherSuites(cipherSuites);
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
