// Jetty 5.1's org.mortbay.http.EOFException (the client closed the connection) under the obfuscated
// name it was shipped with (jetty:org.mortbay.jetty:5.1.10).
package org.mortbay.Rb;

import org.mortbay.http.EOFException;

public class Rf extends EOFException {
}
