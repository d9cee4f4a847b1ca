package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;
import java.util.Hashtable;

/**
 * What the control server does for the other nodes: runs the agent tasks that answer inline, hands
 * out its settings and keys, and reports cluster node status.
 */
public interface ControlServerClient {

	TaskRun echoTest(User user, Host host) throws ServerException;

	TaskRun GetPartitionsList(User user, Host host) throws ServerException;

	TaskRun GetDeviceList(User user, Host host) throws ServerException;

	long spawnAsyncGetDeviceList(User user, Host host) throws ServerException;

	long spawnAsyncGetDeviceList(User user, Host host, String altHostname) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException;

	long spawnAsyncGetPartitionsList(User user, Host host, String altHostname) throws ServerException;

	TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance) throws ServerException;

	CPUser authorizeCPUser(CPUser cpUser, String password) throws ServerException;

	int sendServerAllowListToAgent(Host host) throws ServerException;

	int sendServerAllowListToAgent(Host host, UUID destServerUUID) throws ServerException;

	PublicKey getControlServerPublicKey() throws ServerException;

	String getControlServerServerAllowIP() throws ServerException;

	String getControlServerPublicKeyAsString() throws ServerException;

	int testNativeDiskAccess(String path) throws ServerException;

	ClusterNodeStatus getClusterNodeStatus(ClusterNode clusterNode) throws ServerException;

	int getSystemDefaultRemotePort() throws ServerException;

	int getSystemDefaultTimeout() throws ServerException;

	String getWebServerURL() throws ServerException;

	Hashtable updateControlServerServerAllowIP(String value) throws ServerException;

	Hashtable updateWebServerHostName(String value) throws ServerException;

	Hashtable updateControlServerClusterServerAllowIP(String value) throws ServerException;

	boolean requiredPropertiesMustBeSet() throws ServerException;

	ConfigOption getConfigOption(String conFile, String optionName) throws ServerException, OMNotFoundException;

	double getMinMaxFreeSpace() throws ServerException;

	double getDefaultMaxFreeSpace();
}
