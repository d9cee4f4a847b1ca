// Jetty 5.1's org.mortbay.http.handler.NotFoundHandler under the obfuscated name it was shipped with
// (jetty:org.mortbay.jetty:5.1.10).
package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.NotFoundHandler;

public class Ri extends NotFoundHandler {
}
