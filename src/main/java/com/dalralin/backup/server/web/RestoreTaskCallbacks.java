package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/**
 * What the screens and task forms share to find the objects a request is
 * about: the context they keep them in, and the steps that read the request's
 * parameters into it and load the objects those name.
 */
public interface RestoreTaskCallbacks {

	/**
	 * The objects a screen or task form works on, and the names or ids the
	 * request gave for them.
	 */
	public interface BackupScreenContext {

		String getLabel();
		void setLabel(String label);
		String getTarget();
		void setTarget(String target);
		String getSource();
		void setSource(String source);
		BaseDevice getDevice();
		void setDevice(BaseDevice device);
		Host getHost();
		void setHost(Host host);
		String getHostAddress();
		void setHostAddress(String hostAddress);
		Incremental getIncremental();
		void setIncremental(Incremental incremental);
		long getSequence();
		void setSequence(long sequence);
		Partition getPartition();
		void setPartition(Partition partition);
		Disk getDisk();
		void setDisk(Disk disk);
		Set getSet();
		void setSet(Set set);
		long getVolumeId();
		void setVolumeId(long volumeId);
		StorageDisk getStorageDisk();
		String getStorageName();
		void setStorageDisk(StorageDisk storageDisk);
		void setStorageName(String storageName);
		Volume getVolume();
		void setVolume(Volume volume);
		String getVolumeName();
		void setVolumeName(String volumeName);
		StoragePool getStoragePool2();
		void setStoragePool(StoragePool storagePool);
		String getPoolName();
		void setPoolName(String poolName);
		User getUser();
		void setUser(User user);
		String getUserName();
		void setUserName(String userName);
		ScheduledTask getScheduledTask();
		void setScheduledTask(ScheduledTask scheduledTask);
		String getScheduleName();
		void setScheduleName(String scheduleName);
		ClusterNode getClusterNode2();
		void setClusterNode(ClusterNode clusterNode);
		String getClusterName();
		void setClusterName(String clusterName);
		MYSQLIncremental getMysqlIncremental();
		void setMysqlIncremental(MYSQLIncremental mysqlIncremental);
		long getSourceId();
		void setSourceId(long sourceId);
		MYSQLInstance getMysqlInstance();
		void setMysqlInstance(MYSQLInstance mysqlInstance);
		String getInstanceName();
		void setInstanceName(String instanceName);
	}

	/**
	 * Reads the request parameters that name the objects into a context.
	 */
	public static final class ParameterReader {

		/** The request parameter that names the incremental. */
		public static final String INCREMENTAL = "incremental";
		/** The request parameter that names the mysqlIncremental. */
		public static final String MYSQL_INCREMENTAL = "mysqlIncremental";
		/** The request parameter that names the set. */
		public static final String SET = "set";
		/** The request parameter that names the partition. */
		public static final String PARTITION = "partition";
		/** The request parameter that names the disk. */
		public static final String DISK = "disk";
		/** The request parameter that names the device. */
		public static final String DEVICE = "device";
		/** The request parameter that names the host. */
		public static final String HOST = "host";
		/** The request parameter that names the storageDisk. */
		public static final String STORAGE_DISK = "storageDisk";
		/** The request parameter that names the volume. */
		public static final String VOLUME = "volume";
		/** The request parameter that names the storagePool. */
		public static final String STORAGE_POOL = "storagePool";
		/** The request parameter that names the user. */
		public static final String USER = "user";
		/** The request parameter that names the scheduledTask. */
		public static final String SCHEDULED_TASK = "scheduledTask";
		/** The request parameter that names the clusterNode. */
		public static final String CLUSTER_NODE = "clusterNode";
		/** The request parameter that names the mysqlInstance. */
		public static final String MYSQL_INSTANCE = "mysqlInstance";

		private ParameterReader() {
		}

		private static void missing(BackupRequest request, String param, boolean required) {
			if (required) {
				request.getErrors().addError(param, "A value is required.");
			}
		}

		/**
		 * Reads the incremental parameter into the context; a missing one is an error when required.
		 */
		public static void readIncremental(BackupRequest request, BackupScreenContext ctx, boolean required) {
			long value = request.getParameters().getLong(INCREMENTAL, -1L);
			if (value < 0) {
				missing(request, INCREMENTAL, required);
				return;
			}
			ctx.setSequence(value);
		}

		/**
		 * Reads the mysqlIncremental parameter into the context; a missing one is an error when required.
		 */
		public static void readMysqlIncremental(BackupRequest request, BackupScreenContext ctx, boolean required) {
			long value = request.getParameters().getLong(MYSQL_INCREMENTAL, -1L);
			if (value < 0) {
				missing(request, MYSQL_INCREMENTAL, required);
				return;
			}
			ctx.setSourceId(value);
		}

		/**
		 * Reads the set parameter into the context; a missing one is an error when required.
		 */
		public static void readSet(BackupRequest request, BackupScreenContext ctx, boolean required) {
			long value = request.getParameters().getLong(SET, -1L);
			if (value < 0) {
				missing(request, SET, required);
				return;
			}
			ctx.setVolumeId(value);
		}

		/**
		 * Reads the partition parameter into the context; a missing one is an error when required.
		 */
		public static void readPartition(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(PARTITION);
			if (value == null || value.trim().length() == 0) {
				missing(request, PARTITION, required);
				return;
			}
			ctx.setTarget(value.trim());
		}

		/**
		 * Reads the disk parameter into the context; a missing one is an error when required.
		 */
		public static void readDisk(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(DISK);
			if (value == null || value.trim().length() == 0) {
				missing(request, DISK, required);
				return;
			}
			ctx.setSource(value.trim());
		}

		/**
		 * Reads the device parameter into the context; a missing one is an error when required.
		 */
		public static void readDevice(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(DEVICE);
			if (value == null || value.trim().length() == 0) {
				missing(request, DEVICE, required);
				return;
			}
			ctx.setLabel(value.trim());
		}

		/**
		 * Reads the host parameter into the context; a missing one is an error when required.
		 */
		public static void readHost(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(HOST);
			if (value == null || value.trim().length() == 0) {
				missing(request, HOST, required);
				return;
			}
			ctx.setHostAddress(value.trim());
		}

		/**
		 * Reads the storageDisk parameter into the context; a missing one is an error when required.
		 */
		public static void readStorageDisk(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(STORAGE_DISK);
			if (value == null || value.trim().length() == 0) {
				missing(request, STORAGE_DISK, required);
				return;
			}
			ctx.setStorageName(value.trim());
		}

		/**
		 * Reads the volume parameter into the context; a missing one is an error when required.
		 */
		public static void readVolume(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(VOLUME);
			if (value == null || value.trim().length() == 0) {
				missing(request, VOLUME, required);
				return;
			}
			ctx.setVolumeName(value.trim());
		}

		/**
		 * Reads the storagePool parameter into the context; a missing one is an error when required.
		 */
		public static void readStoragePool(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(STORAGE_POOL);
			if (value == null || value.trim().length() == 0) {
				missing(request, STORAGE_POOL, required);
				return;
			}
			ctx.setPoolName(value.trim());
		}

		/**
		 * Reads the user parameter into the context; a missing one is an error when required.
		 */
		public static void readUser(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(USER);
			if (value == null || value.trim().length() == 0) {
				missing(request, USER, required);
				return;
			}
			ctx.setUserName(value.trim());
		}

		/**
		 * Reads the scheduledTask parameter into the context; a missing one is an error when required.
		 */
		public static void readScheduledTask(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(SCHEDULED_TASK);
			if (value == null || value.trim().length() == 0) {
				missing(request, SCHEDULED_TASK, required);
				return;
			}
			ctx.setScheduleName(value.trim());
		}

		/**
		 * Reads the clusterNode parameter into the context; a missing one is an error when required.
		 */
		public static void readClusterNode(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(CLUSTER_NODE);
			if (value == null || value.trim().length() == 0) {
				missing(request, CLUSTER_NODE, required);
				return;
			}
			ctx.setClusterName(value.trim());
		}

		/**
		 * Reads the mysqlInstance parameter into the context; a missing one is an error when required.
		 */
		public static void readMysqlInstance(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = request.getParameters().getString(MYSQL_INSTANCE);
			if (value == null || value.trim().length() == 0) {
				missing(request, MYSQL_INSTANCE, required);
				return;
			}
			ctx.setInstanceName(value.trim());
		}
	}

	/**
	 * Loads the objects a context names.
	 */
	public static final class ObjectLoader {

		private ObjectLoader() {
		}

		private static PeerClientFactory factory() {
			return PeerClientFactory.getPeerClientFactory();
		}

		/**
		 * @return the text as a UUID, or null when it is none
		 */
		private static UUID toUUID(String text) {
			if (text == null) {
				return null;
			}
			try {
				return UUID.fromString(text);
			} catch (UUIDFormatException e) {
				return null;
			}
		}

		private static void notFound(BackupRequest request, String param) throws WebDisplayErrorException {
			request.getErrors().addError(param, "Not found.");
			throw new WebDisplayErrorException(request.getErrors().toString());
		}

		/**
		 * Loads the incremental the context names; a name that matches none is an error of the request.
		 */
		public static void loadIncremental(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				if (ctx.getSequence() < 0) {
					return;
				}
				BaseDevice device = ctx.getDevice() != null ? ctx.getDevice() : (BaseDevice) ctx.getPartition();
				ctx.setIncremental(factory().getIncrementalPeerClient().doGetByPK(ctx.getSequence(), ctx.getSet(), device));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.INCREMENTAL);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the mysqlIncremental the context names; a name that matches none is an error of the request.
		 */
		public static void loadMysqlIncremental(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				if (ctx.getSourceId() < 0) {
					return;
				}
				ctx.setMysqlIncremental(factory().getMYSQLIncrementalPeerClient().doGetByPK(ctx.getMysqlInstance(), ctx.getPartition(), ctx.getIncremental(), ctx.getSet()));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.MYSQL_INCREMENTAL);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the set the context names; a name that matches none is an error of the request.
		 */
		public static void loadSet(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				if (ctx.getVolumeId() < 0) {
					return;
				}
				ctx.setSet(factory().getSetPeerClient().doGetByPK(ctx.getVolumeId(), ctx.getHost()));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.SET);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the partition the context names; a name that matches none is an error of the request.
		 */
		public static void loadPartition(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				if (ctx.getTarget() == null) {
					return;
				}
				ctx.setPartition(factory().getPartitionPeerClient().doGetByPK(ctx.getTarget(), ctx.getHost()));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.PARTITION);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the disk the context names; a name that matches none is an error of the request.
		 */
		public static void loadDisk(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				if (ctx.getSource() == null) {
					return;
				}
				ctx.setDisk(factory().getDiskPeerClient().doGetByPK(ctx.getSource(), ctx.getHost()));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.DISK);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the device the context names; a name that matches none is an error of the request.
		 */
		public static void loadDevice(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				if (ctx.getLabel() == null) {
					return;
				}
				try {
					ctx.setDevice(factory().getPartitionPeerClient().doGetByPK(ctx.getLabel(), ctx.getHost()));
				} catch (OMNotFoundException e) {
					ctx.setDevice(factory().getDiskPeerClient().doGetByPK(ctx.getLabel(), ctx.getHost()));
				}
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.DEVICE);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the host the context names; a name that matches none is an error of the request.
		 */
		public static void loadHost(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				String value = ctx.getHostAddress();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setHost(id != null ? factory().getHostPeerClient().doGetByPK(id) : factory().getHostPeerClient().doGetByHostName(value));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.HOST);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the storageDisk the context names; a name that matches none is an error of the request.
		 */
		public static void loadStorageDisk(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				UUID id = toUUID(ctx.getStorageName());
				if (id == null) {
					return;
				}
				ctx.setStorageDisk(factory().getStorageDiskPeerClient().doGetByPK(id));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.STORAGE_DISK);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the volume the context names; a name that matches none is an error of the request.
		 */
		public static void loadVolume(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				String value = ctx.getVolumeName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setVolume(id != null ? factory().getVolumePeerClient().doGetByPK(id) : factory().getVolumePeerClient().doGetByVolumeName(value));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.VOLUME);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the storagePool the context names; a name that matches none is an error of the request.
		 */
		public static void loadStoragePool(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				String value = ctx.getPoolName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setStoragePool(id != null ? factory().getStoragePoolPeerClient().doGetByPK(id) : factory().getStoragePoolPeerClient().doGetByStoragePoolName(value));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.STORAGE_POOL);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the user the context names; a name that matches none is an error of the request.
		 */
		public static void loadUser(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				String value = ctx.getUserName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setUser(id != null ? factory().getUserPeerClient().doGetByPK(id) : factory().getUserPeerClient().doGetByUsername(value));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.USER);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the scheduledTask the context names; a name that matches none is an error of the request.
		 */
		public static void loadScheduledTask(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				UUID id = toUUID(ctx.getScheduleName());
				if (id == null) {
					return;
				}
				ctx.setScheduledTask(factory().getScheduledTaskPeerClient().doGetByPK(id));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.SCHEDULED_TASK);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the clusterNode the context names; a name that matches none is an error of the request.
		 */
		public static void loadClusterNode(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				String value = ctx.getClusterName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setClusterNode(id != null ? factory().getClusterNodePeerClient().doGetByPK(id) : factory().getClusterNodePeerClient().doGetByHostName(value));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.CLUSTER_NODE);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the mysqlInstance the context names; a name that matches none is an error of the request.
		 */
		public static void loadMysqlInstance(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			try {
				UUID id = toUUID(ctx.getInstanceName());
				if (id == null) {
					return;
				}
				ctx.setMysqlInstance(factory().getMYSQLInstancePeerClient().doGetByPK(id));
			} catch (OMNotFoundException e) {
				notFound(request, ParameterReader.MYSQL_INSTANCE);
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}
	}
}
