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

	/**
	 * The local client on a standalone or control server, else a proxy through the control server's om service.
	 */
	private static Object client(PeerClient local, Class clazz) throws OMException {
		if (BUServer.isStandalone() || BUServer.isControlServer())
			return local;
		return ServiceRegistry.getOmService().createProxy(clazz);
	}

	public PeerClient getPeerClient() throws OMException {
		return (PeerClient) client(peerClient, PeerClient.class);
	}

	public BaseDevicePeerClient getBaseDevicePeerClient() throws OMException {
		return (BaseDevicePeerClient) client(baseDevicePeerClient, BaseDevicePeerClient.class);
	}

	public ClusterNodePeerClient getClusterNodePeerClient() throws OMException {
		return (ClusterNodePeerClient) client(clusterNodePeerClient, ClusterNodePeerClient.class);
	}

	public DiskPeerClient getDiskPeerClient() throws OMException {
		return (DiskPeerClient) client(diskPeerClient, DiskPeerClient.class);
	}

	public HostPeerClient getHostPeerClient() throws OMException {
		return (HostPeerClient) client(hostPeerClient, HostPeerClient.class);
	}

	public IncrementalPeerClient getIncrementalPeerClient() throws OMException {
		return (IncrementalPeerClient) client(incrementalPeerClient, IncrementalPeerClient.class);
	}

	public MYSQLIncrementalPeerClient getMYSQLIncrementalPeerClient() throws OMException {
		return (MYSQLIncrementalPeerClient) client(mysqlIncrementalPeerClient, MYSQLIncrementalPeerClient.class);
	}

	public MYSQLInstancePeerClient getMYSQLInstancePeerClient() throws OMException {
		return (MYSQLInstancePeerClient) client(mysqlInstancePeerClient, MYSQLInstancePeerClient.class);
	}

	public OMDataFilePeerClient getOmDataFilePeerClient() throws OMException {
		return (OMDataFilePeerClient) client(omDataFilePeerClient, OMDataFilePeerClient.class);
	}

	public PartitionPeerClient getPartitionPeerClient() throws OMException {
		return (PartitionPeerClient) client(partitionPeerClient, PartitionPeerClient.class);
	}

	public ScheduledTaskPeerClient getScheduledTaskPeerClient() throws OMException {
		return (ScheduledTaskPeerClient) client(scheduledTaskPeerClient, ScheduledTaskPeerClient.class);
	}

	public SetPeerClient getSetPeerClient() throws OMException {
		return (SetPeerClient) client(setPeerClient, SetPeerClient.class);
	}

	public StorageDiskPeerClient getStorageDiskPeerClient() throws OMException {
		return (StorageDiskPeerClient) client(storageDiskPeerClient, StorageDiskPeerClient.class);
	}

	public StoragePoolPeerClient getStoragePoolPeerClient() throws OMException {
		return (StoragePoolPeerClient) client(storagePoolPeerClient, StoragePoolPeerClient.class);
	}

	public TaskRunPeerClient getTaskRunPeerClient() throws OMException {
		return (TaskRunPeerClient) client(taskRunPeerClient, TaskRunPeerClient.class);
	}

	public UserHostPermissionsPeerClient getUserHostPermissionsPeerClient() throws OMException {
		return (UserHostPermissionsPeerClient) client(userHostPermissionsPeerClient, UserHostPermissionsPeerClient.class);
	}

	public UserPeerClient getUserPeerClient() throws OMException {
		return (UserPeerClient) client(userPeerClient, UserPeerClient.class);
	}

	public UserUserPermissionsPeerClient getUserUserPermissionsPeerClient() throws OMException {
		return (UserUserPermissionsPeerClient) client(userUserPermissionsPeerClient, UserUserPermissionsPeerClient.class);
	}

	public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient() throws OMException {
		return (UserVolumePermissionsPeerClient) client(userVolumePermissionsPeerClient, UserVolumePermissionsPeerClient.class);
	}

	public VolumePeerClient getVolumePeerClient() throws OMException {
		return (VolumePeerClient) client(volumePeerClient, VolumePeerClient.class);
	}
}
