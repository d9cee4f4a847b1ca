// Jetty 5.1's org.mortbay.jetty.servlet.ServletHandler under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10); each called member maps onto the real one.
package org.mortbay.Rc.Ra;

import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.SessionManager;

public class Rs extends ServletHandler {

	/** setSessionManager */
	public void Ra(SessionManager sessionManager) {
		setSessionManager(sessionManager);
	}

	/** setSessionInactiveInterval (seconds) */
	public void Ra(int seconds) {
		setSessionInactiveInterval(seconds);
	}

	/** addServlet(name, pathSpec, servletClass) */
	public ServletHolder Rb(String name, String pathSpec, String servletClass) {
		return addServlet(name, pathSpec, servletClass);
	}

	/** setUsingCookies */
	public void Rb(boolean usingCookies) {
		setUsingCookies(usingCookies);
	}

	/** setAutoInitializeServlets */
	public void Rc(boolean autoInitializeServlets) {
		setAutoInitializeServlets(autoInitializeServlets);
	}
}
