package com.dalralin.backup.server.keycheck.client;

import com.dalralin.util.ServerException;

/**
 * Thrown when adding something would take the server past a licence feature's
 * limit; the message names the feature.
 */
public class LicenseFeatureExceededException extends ServerException {

	private static final long serialVersionUID = 1L;

	public LicenseFeatureExceededException(String message) {
		super(message);
	}
}
