package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.LicenseChecker;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivator;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The answers of this node to the calls every cluster node takes.
 */
public class ClusterNodeClientImpl implements ClusterNodeClient {

	public String echoTest(String text) throws ServerException {
		return text;
	}

	public ServerAbout getServerAbout() throws ServerException {
		return new ServerAbout();
	}

	public Hashtable writeLicenseKey(byte[] licenseBytes) throws ServerException {
		try {
			LicenseActivator.writeLicenseFile(licenseBytes);
		} catch (IOException e) {
			throw new ServerException(e.getMessage(), e);
		}
		LicenseChecker.getInstance().refresh();
		return new Hashtable();
	}
}
