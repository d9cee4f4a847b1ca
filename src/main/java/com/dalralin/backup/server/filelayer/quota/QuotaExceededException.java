package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/**
 * Thrown when writing would take a resource past its quota.
 */
public class QuotaExceededException extends ServerException {

	private static final long serialVersionUID = 1L;

	public QuotaExceededException(QuotaResource resource) {
		super(msgFromLimitedResource(resource));
	}

	/** The message telling which resource is at its quota. */
	public static String msgFromLimitedResource(QuotaResource resource) {
		return resource.getFriendlyName() + " " + resource.getQuota();
	}
}
