package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/**
 * Something whose disk usage is held to a quota: a host, set or volume.
 */
public interface QuotaResource {

	/** The resource's quota. */
	Quota getQuota();

	/** The bytes the resource uses now. */
	long getUsage();

	/** The kind of resource; one usage tracker table per kind. */
	String getType();

	/** The key of the resource among those of its kind. */
	Object getIdentifier();

	/** The resource's name for messages. */
	String getFriendlyName();

	/** Reloads the usage and quota of this resource from where they are stored. */
	void loadUsageAndQuota() throws ServerException;

	/** Adds the given number of bytes (negative to free) to the stored usage. */
	void updateUsage(long bytes) throws ServerException;
}
