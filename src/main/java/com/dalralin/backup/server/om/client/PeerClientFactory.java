package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.web.rpc.ServiceRegistry;

/**
 * Hands out the peer clients: on a standalone or control server the records are
 * in this server's own database, so the local impls are used; any other node
 * reaches them through the control server's om service.
 */
public class PeerClientFactory {
	private static final PeerClientFactory factory = new PeerClientFactory();

	private final PeerClient peerClient = new PeerClientImpl();
	private final BaseDevicePeerClient baseDevicePeerClient = new BaseDevicePeerClientImpl();
	private final ClusterNodePeerClient clusterNodePeerClient = new ClusterNodePeerClientImpl();
	private final DiskPeerClient diskPeerClient = new DiskPeerClientImpl();
	private final HostPeerClient hostPeerClient = new HostPeerClientImpl();
	private final IncrementalPeerClient incrementalPeerClient = new IncrementalPeerClientImpl();
	private final MYSQLIncrementalPeerClient mysqlIncrementalPeerClient = new MYSQLIncrementalPeerClientImpl();
	private final MYSQLInstancePeerClient mysqlInstancePeerClient = new MYSQLInstancePeerClientImpl();
	private final OMDataFilePeerClient omDataFilePeerClient = new OMDataFilePeerClientImpl();
	private final PartitionPeerClient partitionPeerClient = new PartitionPeerClientImpl();
	private final ScheduledTaskPeerClient scheduledTaskPeerClient = new ScheduledTaskPeerClientImpl();
	private final SetPeerClient setPeerClient = new SetPeerClientImpl();
	private final StorageDiskPeerClient storageDiskPeerClient = new StorageDiskPeerClientImpl();
	private final StoragePoolPeerClient storagePoolPeerClient = new StoragePoolPeerClientImpl();
	private final TaskRunPeerClient taskRunPeerClient = new TaskRunPeerClientImpl();
	private final UserHostPermissionsPeerClient userHostPermissionsPeerClient = new UserHostPermissionsPeerClientImpl();
	private final UserPeerClient userPeerClient = new UserPeerClientImpl();
	private final UserUserPermissionsPeerClient userUserPermissionsPeerClient = new UserUserPermissionsPeerClientImpl();
	private final UserVolumePermissionsPeerClient userVolumePermissionsPeerClient = new UserVolumePermissionsPeerClientImpl();
	private final VolumePeerClient volumePeerClient = new VolumePeerClientImpl();

	private PeerClientFactory() {
	}

	public static PeerClientFactory getPeerClientFactory() {
		return factory;
	}

	private static boolean isLocal() {
		return BUServer.isStandalone() || BUServer.isControlServer();
	}

	private static Object createProxy(Class clazz) throws OMException {
		return ServiceRegistry.getOmService().createProxy(clazz);
	}

	public PeerClient getPeerClient() throws OMException {
		if (isLocal())
			return peerClient;
		return (PeerClient) createProxy(PeerClient.class);
	}

	public BaseDevicePeerClient getBaseDevicePeerClient() throws OMException {
		if (isLocal())
			return baseDevicePeerClient;
		return (BaseDevicePeerClient) createProxy(BaseDevicePeerClient.class);
	}

	public ClusterNodePeerClient getClusterNodePeerClient() throws OMException {
		if (isLocal())
			return clusterNodePeerClient;
		return (ClusterNodePeerClient) createProxy(ClusterNodePeerClient.class);
	}

	public DiskPeerClient getDiskPeerClient() throws OMException {
		if (isLocal())
			return diskPeerClient;
		return (DiskPeerClient) createProxy(DiskPeerClient.class);
	}

	public HostPeerClient getHostPeerClient() throws OMException {
		if (isLocal())
			return hostPeerClient;
		return (HostPeerClient) createProxy(HostPeerClient.class);
	}

	public IncrementalPeerClient getIncrementalPeerClient() throws OMException {
		if (isLocal())
			return incrementalPeerClient;
		return (IncrementalPeerClient) createProxy(IncrementalPeerClient.class);
	}

	public MYSQLIncrementalPeerClient getMYSQLIncrementalPeerClient() throws OMException {
		if (isLocal())
			return mysqlIncrementalPeerClient;
		return (MYSQLIncrementalPeerClient) createProxy(MYSQLIncrementalPeerClient.class);
	}

	public MYSQLInstancePeerClient getMYSQLInstancePeerClient() throws OMException {
		if (isLocal())
			return mysqlInstancePeerClient;
		return (MYSQLInstancePeerClient) createProxy(MYSQLInstancePeerClient.class);
	}

	public OMDataFilePeerClient getOmDataFilePeerClient() throws OMException {
		if (isLocal())
			return omDataFilePeerClient;
		return (OMDataFilePeerClient) createProxy(OMDataFilePeerClient.class);
	}

	public PartitionPeerClient getPartitionPeerClient() throws OMException {
		if (isLocal())
			return partitionPeerClient;
		return (PartitionPeerClient) createProxy(PartitionPeerClient.class);
	}

	public ScheduledTaskPeerClient getScheduledTaskPeerClient() throws OMException {
		if (isLocal())
			return scheduledTaskPeerClient;
		return (ScheduledTaskPeerClient) createProxy(ScheduledTaskPeerClient.class);
	}

	public SetPeerClient getSetPeerClient() throws OMException {
		if (isLocal())
			return setPeerClient;
		return (SetPeerClient) createProxy(SetPeerClient.class);
	}

	public StorageDiskPeerClient getStorageDiskPeerClient() throws OMException {
		if (isLocal())
			return storageDiskPeerClient;
		return (StorageDiskPeerClient) createProxy(StorageDiskPeerClient.class);
	}

	public StoragePoolPeerClient getStoragePoolPeerClient() throws OMException {
		if (isLocal())
			return storagePoolPeerClient;
		return (StoragePoolPeerClient) createProxy(StoragePoolPeerClient.class);
	}

	public TaskRunPeerClient getTaskRunPeerClient() throws OMException {
		if (isLocal())
			return taskRunPeerClient;
		return (TaskRunPeerClient) createProxy(TaskRunPeerClient.class);
	}

	public UserHostPermissionsPeerClient getUserHostPermissionsPeerClient() throws OMException {
		if (isLocal())
			return userHostPermissionsPeerClient;
		return (UserHostPermissionsPeerClient) createProxy(UserHostPermissionsPeerClient.class);
	}

	public UserPeerClient getUserPeerClient() throws OMException {
		if (isLocal())
			return userPeerClient;
		return (UserPeerClient) createProxy(UserPeerClient.class);
	}

	public UserUserPermissionsPeerClient getUserUserPermissionsPeerClient() throws OMException {
		if (isLocal())
			return userUserPermissionsPeerClient;
		return (UserUserPermissionsPeerClient) createProxy(UserUserPermissionsPeerClient.class);
	}

	public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient() throws OMException {
		if (isLocal())
			return userVolumePermissionsPeerClient;
		return (UserVolumePermissionsPeerClient) createProxy(UserVolumePermissionsPeerClient.class);
	}

	public VolumePeerClient getVolumePeerClient() throws OMException {
		if (isLocal())
			return volumePeerClient;
		return (VolumePeerClient) createProxy(VolumePeerClient.class);
	}
}
