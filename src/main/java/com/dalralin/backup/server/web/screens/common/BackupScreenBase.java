/*
 * Holds the per-request state of backup web screens: numeric ids, names and loaded model objects
 * such as hosts, sets, storage disks, pools, users, scheduled tasks, cluster nodes and MySQL
 * instances. It implements BackupScreenContext with plain getters and setters, so the static
 * ParameterReader and ObjectLoader helpers can fill this state from the current request when a
 * subclass calls the read...Parameter and load... wrappers. recycle puts every field back to its
 * starting value after super.recycle, so one instance can serve another request. getWorkerClient
 * builds a worker-server client, taking the cluster node from objects already loaded or from the
 * request, and checks it with an echo call before returning it.
 */
package com.dalralin.backup.server.web.screens.common;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.ObjectLoader;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.ParameterReader;
import com.dalralin.backup.server.web.ScreenHandler;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * Declared abstract, so only subclasses are created; they reach the protected fields directly as
 * well as through the context accessors.
 */
public abstract class BackupScreenBase extends ScreenState
		implements BackupScreenContext, ScreenHandler {
	/**
	 * -1L marks an id that has not been set; recycle restores it, just as the reference fields
	 * below start at null and are reset to null.
	 */
	protected long incrementalId = -1L;
	protected long mysqlPointId = -1L;
	protected Incremental incremental = null;
	protected MYSQLIncremental mysqlIncremental = null;
	/**
	 * name, path and alias back getLabel/setLabel, getTarget/setTarget and getSource/setSource.
	 */
	protected String name = null;
	protected String path = null;
	protected String alias = null;
	protected long setId = -1L;
	protected Set set = null;
	protected Partition partition = null;
	protected Disk disk = null;
	protected BaseDevice device = null;
	protected Host host = null;
	protected String hostName = null;
	protected String storageDiskName = null;
	protected StorageDisk storageDisk = null;
	/**
	 * Several String fields are used by accessors under other names: hostName backs
	 * getHostAddress, diskName backs getVolumeName, volumeName backs getPoolName, poolName backs
	 * getUserName, userName backs getScheduleName, taskName backs getClusterName and
	 * clusterNodeName backs getInstanceName; check the accessor before changing a field.
	 */
	protected String diskName = null;
	protected Volume volume = null;
	protected String volumeName = null;
	protected StoragePool storagePool = null;
	protected String poolName = null;
	protected User user = null;
	protected String userName = null;
	protected ScheduledTask scheduledTask = null;
	protected String taskName = null;
	protected ClusterNode clusterNode = null;
	protected String clusterNodeName = null;
	protected MYSQLInstance mysqlInstance = null;

	// Message strings, stored encoded and decoded once when the class loads.
	private static final String[] MESSAGES;

	static {
		// Each entry is decoded once at class load; index 5 is the echo payload, and indices 0 to
		// 4 build the worker-client error texts and the template key.
		String[] encoded = { "", "", "", "", "", "" };
		MESSAGES = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			MESSAGES[i] = decode(encoded[i]);
		}
	}

	/**
	 * Character i is XORed with one of five fixed keys picked by i % 5, so the key sequence
	 * repeats every five characters; position 7, for instance, uses the case 2 key. XOR undoes
	 * itself, so the same routine turns encoded text back into plain text, and the result is
	 * interned so equal messages share one instance.
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 44;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 86;
				break;
			case 3:
				key = 2;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * super.recycle runs first, then every id goes back to -1L and every reference to null. A
	 * field added to this class must also be reset here, or its value would carry over into the
	 * next request this instance serves.
	 */
	public void recycle() throws Exception {
		super.recycle();
		this.incrementalId = -1L;
		this.mysqlPointId = -1L;
		this.incremental = null;
		this.mysqlIncremental = null;
		this.name = null;
		this.path = null;
		this.alias = null;
		this.set = null;
		this.setId = -1L;
		this.partition = null;
		this.disk = null;
		this.device = null;
		this.host = null;
		this.hostName = null;
		this.storageDisk = null;
		this.storageDiskName = null;
		this.diskName = null;
		this.volume = null;
		this.volumeName = null;

		this.storagePool = null;
		this.poolName = null;
		this.user = null;
		this.userName = null;
		this.scheduledTask = null;
		this.taskName = null;
		this.clusterNode = null;
		this.clusterNodeName = null;
		this.mysqlInstance = null;
	}

	/**
	 * Only delegates to ScreenState.process; a subclass that overrides it should still call super
	 * so the inherited handling runs.
	 */
	protected void process(BackupRequest request)
			throws WebException, InvalidUserException {
		super.process(request);
	}

	public String getLabel() {
		return this.name;
	}

	public void setLabel(String value) {
		this.name = value;
	}

	public String getTarget() {
		return this.path;
	}

	public void setTarget(String value) {
		this.path = value;
	}

	public String getSource() {
		return this.alias;
	}

	public void setSource(String value) {
		this.alias = value;
	}

	public Host getHost() {
		return this.host;
	}

	public void setHost(Host value) {
		this.host = value;
	}

	public String getHostAddress() {
		return this.hostName;
	}

	public void setHostAddress(String value) {
		this.hostName = value;
	}

	public Incremental getIncremental() {
		return this.incremental;
	}

	public void setIncremental(Incremental value) {
		this.incremental = value;
	}

	/**
	 * Backed by incrementalId, the id paired with the incremental field.
	 */
	public long getSequence() {
		return this.incrementalId;
	}

	public void setSequence(long value) {
		this.incrementalId = value;
	}

	public Partition getPartition() {
		return this.partition;
	}

	public void setPartition(Partition value) {
		this.partition = value;
	}

	public Disk getDisk() {
		return this.disk;
	}

	public void setDisk(Disk value) {
		this.disk = value;
	}

	public BaseDevice getDevice() {
		return this.device;
	}

	public void setDevice(BaseDevice value) {
		this.device = value;
	}

	public Set getSet() {
		return this.set;
	}

	public void setSet(Set value) {
		this.set = value;
	}

	/**
	 * Backed by setId, not by any Volume field.
	 */
	public long getVolumeId() {
		return this.setId;
	}

	public void setVolumeId(long value) {
		this.setId = value;
	}

	public StorageDisk getStorageDisk() {
		return this.storageDisk;
	}

	public String getStorageName() {
		return this.storageDiskName;
	}

	public void setStorageDisk(StorageDisk value) {
		this.storageDisk = value;
	}

	public void setStorageName(String value) {
		this.storageDiskName = value;
	}

	public Volume getVolume() {
		return this.volume;
	}

	public void setVolume(Volume value) {
		this.volume = value;
	}

	public String getVolumeName() {
		return this.diskName;
	}

	public void setVolumeName(String value) {
		this.diskName = value;
	}

	public StoragePool getStoragePool2() {
		return this.storagePool;
	}

	public void setStoragePool(StoragePool value) {
		this.storagePool = value;
	}

	public String getPoolName() {
		return this.volumeName;
	}

	public void setPoolName(String value) {
		this.volumeName = value;
	}

	public User getUser() {
		return this.user;
	}

	public void setUser(User value) {
		this.user = value;
	}

	public String getUserName() {
		return this.poolName;
	}

	public void setUserName(String value) {
		this.poolName = value;
	}

	public ScheduledTask getScheduledTask() {
		return this.scheduledTask;
	}

	public void setScheduledTask(ScheduledTask value) {
		this.scheduledTask = value;
	}

	public String getScheduleName() {
		return this.userName;
	}

	public void setScheduleName(String value) {
		this.userName = value;
	}

	public ClusterNode getClusterNode2() {
		return this.clusterNode;
	}

	public void setClusterNode(ClusterNode value) {
		this.clusterNode = value;
	}

	public String getClusterName() {
		return this.taskName;
	}

	public void setClusterName(String value) {
		this.taskName = value;
	}

	/**
	 * Each read...Parameter wrapper passes the current request, this context and the flag to the
	 * matching ParameterReader method, which decides what the flag means.
	 */
	protected void readIncrementalParameter(boolean value) {
		ParameterReader.readIncremental(request, this, value);
	}

	protected void readMysqlIncrementalParameter(boolean value) {
		ParameterReader.readMysqlIncremental(request, this, value);
	}

	protected void readSetParameter(boolean value) {
		ParameterReader.readSet(request, this, value);
	}

	protected void readPartitionParameter(boolean value) {
		ParameterReader.readPartition(request, this, value);
	}

	protected void readDiskParameter(boolean value) {
		ParameterReader.readDisk(request, this, value);
	}

	protected void readDeviceParameter(boolean value) {
		ParameterReader.readDevice(request, this, value);
	}

	protected void readHostParameter(boolean value) {
		ParameterReader.readHost(request, this, value);
	}

	protected void readStorageDiskParameter(boolean value) {
		ParameterReader.readStorageDisk(request, this, value);
	}

	protected void readVolumeParameter(boolean value) {
		ParameterReader.readVolume(request, this, value);
	}

	protected void readStoragePoolParameter(boolean value) {
		ParameterReader.readStoragePool(request, this, value);
	}

	protected void readUserParameter(boolean value) {
		ParameterReader.readUser(request, this, value);
	}

	protected void readScheduledTaskParameter(boolean value) {
		ParameterReader.readScheduledTask(request, this, value);
	}

	protected void readClusterNodeParameter(boolean value) {
		ParameterReader.readClusterNode(request, this, value);
	}

	protected void readMysqlInstanceParameter(boolean value) {
		ParameterReader.readMysqlInstance(request, this, value);
	}

	/**
	 * Each load... wrapper hands the request and this context to ObjectLoader; a
	 * WebDisplayErrorException from it reaches the caller, except inside createWorkerClient, which
	 * swallows it.
	 */
	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadIncremental(request, this);
	}

	protected void loadMysqlIncremental() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadMysqlIncremental(request, this);
	}

	protected void loadSet() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadSet(request, this);
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadPartition(request, this);
	}

	protected void loadDisk() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadDisk(request, this);
	}

	protected void loadDevice() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadDevice(request, this);
	}

	protected void loadHost() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadHost(request, this);
	}

	protected void loadStorageDisk() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadStorageDisk(request, this);
	}

	protected void loadVolume() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadVolume(request, this);
	}

	protected void loadStoragePool() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadStoragePool(request, this);
	}

	protected void loadUser() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadUser(request, this);
	}

	protected void loadScheduledTask() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadScheduledTask(request, this);
	}

	protected void loadClusterNode() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadClusterNode(request, this);
	}

	public MYSQLIncremental getMysqlIncremental() {
		return this.mysqlIncremental;
	}

	public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
		this.mysqlIncremental = mysqlIncremental;
	}

	/**
	 * Backed by mysqlPointId, the id paired with mysqlIncremental.
	 */
	public long getSourceId() {
		return this.mysqlPointId;
	}

	public void setSourceId(long mysqlPointId) {
		this.mysqlPointId = mysqlPointId;
	}

	public MYSQLInstance getMysqlInstance() {
		return this.mysqlInstance;
	}

	public void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
	}

	public String getInstanceName() {
		return this.clusterNodeName;
	}

	public void setInstanceName(String clusterNodeName) {
		this.clusterNodeName = clusterNodeName;
	}

	protected void loadMysqlInstance() throws WebException, WebDisplayErrorException {
		ObjectLoader.loadMysqlInstance(request, this);
	}

	/**
	 * Returns a client only after it has answered an echo call, so a worker that cannot be reached
	 * fails here and not partway through a later operation.
	 */
	protected WorkerServerClient getWorkerClient() throws WebException {
		WorkerServerClient workerClient = createWorkerClient();
		try {
			workerClient.echoTest(MESSAGES[5]);
		} catch (ServerException e) {
			// The message names ServerType.WORKER_SERVER and keeps the ServerException as the
			// cause.
			throw new WebException(
					MESSAGES[1] + ServerType.WORKER_SERVER + MESSAGES[4], e);
		}
		return workerClient;
	}

	/**
	 * On a control server or cluster member the client comes from a cluster node; on any other
	 * server a local WorkerServerClientImpl is built directly.
	 */
	private WorkerServerClient createWorkerClient() throws WebException {
		WorkerServerClient workerClient;
		if (BUServer.isControlServer() || BUServer.isClusterMember()) {
			// A cluster node that is already set wins; if not, sources are tried in order: the
			// host's volume's storage pool, then the storage disk, then the storage pool, then the
			// request. The first non-null node is stored in the field and reused until recycle.
			if (this.clusterNode == null) {
				if ((this.host != null)
						&& (this.host.getVolume().getStoragePool()
								.getClusterNode() != null)) {
					this.clusterNode = this.host.getVolume().getStoragePool()
							.getClusterNode();
				} else if ((this.storageDisk != null)
						&& (this.storageDisk.getClusterNode() != null)) {
					this.clusterNode = this.storageDisk.getClusterNode();
				} else if ((this.storagePool != null)
						&& (this.storagePool.getClusterNode() != null)) {
					this.clusterNode = this.storagePool.getClusterNode();
				} else {
					// taskName is the field behind getClusterName, so loading is tried only when a
					// cluster name is set.
					readClusterNodeParameter(false);
					if (this.taskName != null) {
						try {
							// A display error is ignored here so that control falls through to the
							// null check below, which then reports the missing node as a
							// WebException.
							loadClusterNode();
						} catch (WebDisplayErrorException e) {
						}
					}
				}
			}
			// Reached with null when no loaded object carried a node and the request gave none, or
			// when its lookup failed.
			if (this.clusterNode == null) {
				throw new WebException(MESSAGES[1]
						+ ServerType.WORKER_SERVER + MESSAGES[2]);
			}

			// Exposes the chosen node to the page template under a fixed key, even if creating the
			// client then fails.
			this.templateValues.put(MESSAGES[3], this.clusterNode);
			try {
				workerClient = this.clusterNode.getWorkerServerClient();
			} catch (ServerException e) {
				// The formatted exception text is appended to the message, and the original
				// exception stays as the cause.
				String htmlError = ExceptionFormatter.format(e);
				throw new WebException(MESSAGES[1]
						+ ServerType.WORKER_SERVER + MESSAGES[0] + htmlError, e);
			}
		} else {
			// No cluster node is needed off a control server or cluster member, so the fields
			// above are left untouched.
			workerClient = new WorkerServerClientImpl();
		}
		return workerClient;
	}

	/**
	 * Static, so one counter is shared by every screen instance and every thread.
	 */
	public static int recycleDepth = 0;
}
