package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;

import java.util.Hashtable;

/**
 * What every cluster node answers: a ping, its about data, and a licence key written to it.
 */
public interface ClusterNodeClient {

	/**
	 * @return the given text, to show the node answers
	 */
	public String echoTest(String text) throws ServerException;

	/**
	 * @return the node's about data (version, product code, licence key status)
	 */
	public ServerAbout getServerAbout() throws ServerException;

	/**
	 * Writes a licence key on the node and has its licence checked again.
	 *
	 * @return the errors found, by field
	 */
	public Hashtable writeLicenseKey(byte[] licenseBytes) throws ServerException;
}
