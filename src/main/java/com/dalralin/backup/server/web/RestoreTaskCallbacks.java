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
		 * @return the parameter's value trimmed, or null (an error when required) when it has none
		 */
		private static String readString(BackupRequest request, String param, boolean required) {
			String value = request.getParameters().getString(param);
			if (value == null || value.trim().length() == 0) {
				missing(request, param, required);
				return null;
			}
			return value.trim();
		}

		/**
		 * @return the parameter's number, or -1 (an error when required) when it has none
		 */
		private static long readLong(BackupRequest request, String param, boolean required) {
			long value = request.getParameters().getLong(param, -1L);
			if (value < 0) {
				missing(request, param, required);
			}
			return value;
		}

		/**
		 * Reads the incremental parameter into the context; a missing one is an error when required.
		 */
		public static void readIncremental(BackupRequest request, BackupScreenContext ctx, boolean required) {
			long value = readLong(request, INCREMENTAL, required);
			if (value >= 0) {
				ctx.setSequence(value);
			}
		}

		/**
		 * Reads the mysqlIncremental parameter into the context; a missing one is an error when required.
		 */
		public static void readMysqlIncremental(BackupRequest request, BackupScreenContext ctx, boolean required) {
			long value = readLong(request, MYSQL_INCREMENTAL, required);
			if (value >= 0) {
				ctx.setSourceId(value);
			}
		}

		/**
		 * Reads the set parameter into the context; a missing one is an error when required.
		 */
		public static void readSet(BackupRequest request, BackupScreenContext ctx, boolean required) {
			long value = readLong(request, SET, required);
			if (value >= 0) {
				ctx.setVolumeId(value);
			}
		}

		/**
		 * Reads the partition parameter into the context; a missing one is an error when required.
		 */
		public static void readPartition(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, PARTITION, required);
			if (value != null) {
				ctx.setTarget(value);
			}
		}

		/**
		 * Reads the disk parameter into the context; a missing one is an error when required.
		 */
		public static void readDisk(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, DISK, required);
			if (value != null) {
				ctx.setSource(value);
			}
		}

		/**
		 * Reads the device parameter into the context; a missing one is an error when required.
		 */
		public static void readDevice(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, DEVICE, required);
			if (value != null) {
				ctx.setLabel(value);
			}
		}

		/**
		 * Reads the host parameter into the context; a missing one is an error when required.
		 */
		public static void readHost(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, HOST, required);
			if (value != null) {
				ctx.setHostAddress(value);
			}
		}

		/**
		 * Reads the storageDisk parameter into the context; a missing one is an error when required.
		 */
		public static void readStorageDisk(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, STORAGE_DISK, required);
			if (value != null) {
				ctx.setStorageName(value);
			}
		}

		/**
		 * Reads the volume parameter into the context; a missing one is an error when required.
		 */
		public static void readVolume(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, VOLUME, required);
			if (value != null) {
				ctx.setVolumeName(value);
			}
		}

		/**
		 * Reads the storagePool parameter into the context; a missing one is an error when required.
		 */
		public static void readStoragePool(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, STORAGE_POOL, required);
			if (value != null) {
				ctx.setPoolName(value);
			}
		}

		/**
		 * Reads the user parameter into the context; a missing one is an error when required.
		 */
		public static void readUser(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, USER, required);
			if (value != null) {
				ctx.setUserName(value);
			}
		}

		/**
		 * Reads the scheduledTask parameter into the context; a missing one is an error when required.
		 */
		public static void readScheduledTask(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, SCHEDULED_TASK, required);
			if (value != null) {
				ctx.setScheduleName(value);
			}
		}

		/**
		 * Reads the clusterNode parameter into the context; a missing one is an error when required.
		 */
		public static void readClusterNode(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, CLUSTER_NODE, required);
			if (value != null) {
				ctx.setClusterName(value);
			}
		}

		/**
		 * Reads the mysqlInstance parameter into the context; a missing one is an error when required.
		 */
		public static void readMysqlInstance(BackupRequest request, BackupScreenContext ctx, boolean required) {
			String value = readString(request, MYSQL_INSTANCE, required);
			if (value != null) {
				ctx.setInstanceName(value);
			}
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

		/** A lookup of the objects a context names. */
		private interface Lookup {
			void run() throws OMException, OMNotFoundException;
		}

		/**
		 * Runs the lookup; a name that matches none is an error of the request (the
		 * parameter param).
		 */
		private static void load(BackupRequest request, String param, Lookup lookup) throws WebException, WebDisplayErrorException {
			try {
				lookup.run();
			} catch (OMNotFoundException e) {
				request.getErrors().addError(param, "Not found.");
				throw new WebDisplayErrorException(request.getErrors().toString());
			} catch (OMException e) {
				throw new WebException(e.getMessage(), e);
			}
		}

		/**
		 * Loads the incremental the context names; a name that matches none is an error of the request.
		 */
		public static void loadIncremental(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.INCREMENTAL, () -> {
				if (ctx.getSequence() < 0) {
					return;
				}
				BaseDevice device = ctx.getDevice() != null ? ctx.getDevice() : (BaseDevice) ctx.getPartition();
				ctx.setIncremental(factory().getIncrementalPeerClient().doGetByPK(ctx.getSequence(), ctx.getSet(), device));
			});
		}

		/**
		 * Loads the mysqlIncremental the context names; a name that matches none is an error of the request.
		 */
		public static void loadMysqlIncremental(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.MYSQL_INCREMENTAL, () -> {
				if (ctx.getSourceId() < 0) {
					return;
				}
				// the parameter names the recovery point by its incremental's id, in the set named, of the instance's partition
				MYSQLInstance instance = ctx.getMysqlInstance();
				UUID instanceId = instance.getMysqlInstanceID();
				UUID hostId = ctx.getHost().getHostID();
				ctx.setMysqlIncremental(factory().getMYSQLIncrementalPeerClient().doGetByPK(instanceId.getMostSignificantBits(),
						instanceId.getLeastSignificantBits(), hostId.getMostSignificantBits(), hostId.getLeastSignificantBits(),
						instance.getPartition().getDevicePath(), ctx.getSourceId(), ctx.getVolumeId()));
			});
		}

		/**
		 * Loads the set the context names; a name that matches none is an error of the request.
		 */
		public static void loadSet(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.SET, () -> {
				if (ctx.getVolumeId() < 0) {
					return;
				}
				ctx.setSet(factory().getSetPeerClient().doGetByPK(ctx.getVolumeId(), ctx.getHost()));
			});
		}

		/**
		 * Loads the partition the context names; a name that matches none is an error of the request.
		 */
		public static void loadPartition(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.PARTITION, () -> {
				if (ctx.getTarget() == null) {
					return;
				}
				ctx.setPartition(factory().getPartitionPeerClient().doGetByPK(ctx.getTarget(), ctx.getHost()));
			});
		}

		/**
		 * Loads the disk the context names; a name that matches none is an error of the request.
		 */
		public static void loadDisk(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.DISK, () -> {
				if (ctx.getSource() == null) {
					return;
				}
				ctx.setDisk(factory().getDiskPeerClient().doGetByPK(ctx.getSource(), ctx.getHost()));
			});
		}

		/**
		 * Loads the device the context names; a name that matches none is an error of the request.
		 */
		public static void loadDevice(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.DEVICE, () -> {
				if (ctx.getLabel() == null) {
					return;
				}
				try {
					// a partition named so is the context's partition too (the archive download reads its files)
					Partition partition = factory().getPartitionPeerClient().doGetByPK(ctx.getLabel(), ctx.getHost());
					ctx.setPartition(partition);
					ctx.setDevice(partition);
				} catch (OMNotFoundException e) {
					ctx.setDevice(factory().getDiskPeerClient().doGetByPK(ctx.getLabel(), ctx.getHost()));
				}
			});
		}

		/**
		 * Loads the host the context names; a name that matches none is an error of the request.
		 */
		public static void loadHost(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.HOST, () -> {
				String value = ctx.getHostAddress();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setHost(id != null ? factory().getHostPeerClient().doGetByPK(id) : factory().getHostPeerClient().doGetByHostName(value));
			});
		}

		/**
		 * Loads the storageDisk the context names; a name that matches none is an error of the request.
		 */
		public static void loadStorageDisk(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.STORAGE_DISK, () -> {
				UUID id = toUUID(ctx.getStorageName());
				if (id == null) {
					return;
				}
				ctx.setStorageDisk(factory().getStorageDiskPeerClient().doGetByPK(id));
			});
		}

		/**
		 * Loads the volume the context names; a name that matches none is an error of the request.
		 */
		public static void loadVolume(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.VOLUME, () -> {
				String value = ctx.getVolumeName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setVolume(id != null ? factory().getVolumePeerClient().doGetByPK(id) : factory().getVolumePeerClient().doGetByVolumeName(value));
			});
		}

		/**
		 * Loads the storagePool the context names; a name that matches none is an error of the request.
		 */
		public static void loadStoragePool(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.STORAGE_POOL, () -> {
				String value = ctx.getPoolName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setStoragePool(id != null ? factory().getStoragePoolPeerClient().doGetByPK(id) : factory().getStoragePoolPeerClient().doGetByStoragePoolName(value));
			});
		}

		/**
		 * Loads the user the context names; a name that matches none is an error of the request.
		 */
		public static void loadUser(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.USER, () -> {
				String value = ctx.getUserName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setUser(id != null ? factory().getUserPeerClient().doGetByPK(id) : factory().getUserPeerClient().doGetByUsername(value));
			});
		}

		/**
		 * Loads the scheduledTask the context names; a name that matches none is an error of the request.
		 */
		public static void loadScheduledTask(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.SCHEDULED_TASK, () -> {
				UUID id = toUUID(ctx.getScheduleName());
				if (id == null) {
					return;
				}
				ctx.setScheduledTask(factory().getScheduledTaskPeerClient().doGetByPK(id));
			});
		}

		/**
		 * Loads the clusterNode the context names; a name that matches none is an error of the request.
		 */
		public static void loadClusterNode(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.CLUSTER_NODE, () -> {
				String value = ctx.getClusterName();
				if (value == null) {
					return;
				}
				UUID id = toUUID(value);
				ctx.setClusterNode(id != null ? factory().getClusterNodePeerClient().doGetByPK(id) : factory().getClusterNodePeerClient().doGetByHostName(value));
			});
		}

		/**
		 * Loads the mysqlInstance the context names; a name that matches none is an error of the request.
		 */
		public static void loadMysqlInstance(BackupRequest request, BackupScreenContext ctx) throws WebException, WebDisplayErrorException {
			load(request, ParameterReader.MYSQL_INSTANCE, () -> {
				UUID id = toUUID(ctx.getInstanceName());
				if (id == null) {
					return;
				}
				ctx.setMysqlInstance(factory().getMYSQLInstancePeerClient().doGetByPK(id));
			});
		}
	}
}
