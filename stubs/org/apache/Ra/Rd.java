// jakarta-regexp's org.apache.regexp.RE (jakarta-regexp:jakarta-regexp:1.4) under the obfuscated name
// it was shipped with; each called member maps onto the real one.
package org.apache.Ra;

import org.apache.regexp.RE;

public class Rd extends RE {

	public Rd(String pattern) {
		super(pattern);
	}

	public Rd(String pattern, int matchFlags) {
		super(pattern, matchFlags);
	}

	/** match */
	public boolean Rc(String search) {
		return match(search);
	}

	/** subst: replaces every match in the input */
	public String Ra(String input, String replacement) {
		return subst(input, replacement);
	}
}
