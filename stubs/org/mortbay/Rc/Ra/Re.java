// Jetty 5.1's org.mortbay.jetty.servlet.HashSessionManager under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10).
package org.mortbay.Rc.Ra;

import java.util.Random;

import org.mortbay.jetty.servlet.HashSessionManager;

public class Re extends HashSessionManager {

	public Re(Random random) {
		super(random);
	}
}
