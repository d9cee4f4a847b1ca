package com.dalralin.util.key;

import com.dalralin.util.web.WebDisplayErrorException;

/**
 * What holds the server's licence: the checker, which evaluates the licence in
 * force, and the activator, which brings a new licence in.
 */
public interface LicenseProvider {

	/**
	 * Brings a licence in force. A provider that only evaluates the licence in
	 * force has none to bring in.
	 */
	default void activate() throws WebDisplayErrorException {
	}
}
