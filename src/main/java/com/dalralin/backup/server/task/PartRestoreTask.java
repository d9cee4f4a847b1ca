/*
 * Restores a list of RestoreDevices entries from one backup set, possibly onto another host.
 * executeTask first looks up each entry's source disk and sorts it into plain-disk, MD or LVM
 * groups, failing before any restore if a disk is missing, cannot be read or appears twice. It
 * then restores every plain disk, then every MD device, then every LVM device, numbering the
 * workers in one running sequence and giving each the same target-host settings. restoreMD reports
 * afterwards whether an MD restore was started, and its assertion requires executeTask to have run
 * first.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.task.worker.PartitionRestoreWorker;
import com.dalralin.backup.server.task.worker.VolumeRestoreWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class that does a partition based restore of plain disks, MD and LVM
 * devices.
 */
public class PartRestoreTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(PartRestoreTask.class.getName());

	public static final String DESCRIPTION = decode("");
	public static final String NAME = decode("");
	public static final int TYPE = 2;

	/**
	 * Returned by getRequiredPermissions as this same array instance, so changing an element
	 * changes it for every caller.
	 */
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 4, 2 };

	/**
	 * Passed to every restore worker as the set to restore from.
	 */
	protected long setID;

	protected Vector devices;

	private boolean toSameHost;
	private boolean toIPHostName = false;
	/**
	 * The alternate host ID is stored as its two 64-bit halves; getAltHostID rebuilds a UUID from
	 * them.
	 */
	private long altHostIDMost;
	private long altHostIDLeast;
	private String altHostName;

	/**
	 * Transient, so after deserialization both flags start false until executeTask runs again.
	 */
	private transient boolean ranExecuteTask = false;

	private transient boolean restoredMD;

	private static final String[] lookupStrings = {
	    /* 0 */decode(""),
	    /* 1 */decode(""),
	    /* 2 */decode(""),
	    /* 3 */decode(""),
	    /* 4 */decode(""),
	    /* 5 */decode(""),
	    /* 6 */decode(""),};

	/**
	 * Turns a string kept in scrambled form in this class back into its text.
	 */
	private static String decode(String encoded) {
		// Same XOR scheme as in the other task classes, with this class's own five keys cycling by
		// position.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 81;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 35;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * PartRestoreTask constructor
	 * 
	 * @param setID the set to restore from
	 * @param devices the RestoreDevices to restore
	 */
	public PartRestoreTask(long setID, Vector devices) {
		super();
		this.setID = setID;
		this.devices = devices;
		// Restoring to the same host is the default; setToSameHost changes it and can also set the
		// alternate host.
		this.toSameHost = true;

	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {

		return run;
	}

	/**
	 * @return the TaskRun
	 * @throws ServerException
	 * @throws InterruptedException
	 */
	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// Keyed by Disk in HashMaps, so within each group the restore order follows hash
		// iteration, not the order of the devices list.
		Map mdDevices = new HashMap();
		Map lvmDevices = new HashMap();
		Map normalDevices = new HashMap();

		// Numbers workers across all three groups; for example two plain disks and one MD device
		// get 1, 2 and 3.
		int curWorker = 1;

		updateProgress(0);
		try {
			Iterator iter = devices.iterator();
			while (iter.hasNext()) {
				// Within the loop, devices is the current RestoreDevices entry, not the field of
				// the same name.
				RestoreDevices devices = (RestoreDevices) iter.next();
				signal.checkInterrupt();
				try {
					Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(devices.getFromDev(),run.getHost());
					Map devMap = null;
					if (disk.isMD()) {
						devMap = mdDevices;
					}
					else if (disk.isLVM()) {
						devMap = lvmDevices;
					}
					else if (disk.isDisk()) {
						devMap = normalDevices;
					}
					else {
						logger.warn(new TaskLog4JMsg(run.getTaskRunID(), lookupStrings[0] + disk.getDeviceType() + lookupStrings[3]));
						continue;
					}
					// A second entry with an equal Disk, as judged by Disk's equals and hashCode,
					// fails the whole task before any restore starts.
					if (!devMap.containsKey(disk)) {
						devMap.put(disk, devices);
					}
					else {
						throw new ServerException(lookupStrings[5] + devices.getFromDev() + lookupStrings[2]);
					}
				} catch (OMException e) {
					throw new ServerException(lookupStrings[4] + devices.getFromDev() + lookupStrings[3], e);
				} catch (OMNotFoundException e) {
					// Unlike the backup task, a source disk that is not found is an error here
					// rather than a warning.
					throw new ServerException(lookupStrings[1] + devices.getFromDev() + lookupStrings[6], e);
				}
			}

			// First restore the plain disks
			Iterator iter2 = normalDevices.keySet().iterator();
			while (iter2.hasNext()) {
				Disk disk = (Disk) iter2.next();
				PartitionRestoreWorker w = new PartitionRestoreWorker(getSignal(), run, setID, disk, curWorker++, (RestoreDevices) normalDevices.get(disk));
				// getAltHostID builds a new UUID on each call, or returns null in host-name mode.
				w.setTargetHost(toSameHost, getAltHostID(), altHostName);
				w.doWork();
			}

			// Second restore the MD raid devices
			iter2 = mdDevices.keySet().iterator();
			while (iter2.hasNext()) {
				Disk disk = (Disk) iter2.next();
				// Set before the worker runs, so it stays true even if that MD restore then fails.
				restoredMD = true;
				VolumeRestoreWorker w = new VolumeRestoreWorker(getSignal(), run, setID, disk, curWorker++,
				                              (RestoreDevices) mdDevices.get(disk));
				w.setTargetHost(toSameHost, getAltHostID(), altHostName);
				w.doWork();
			}

			// Third restore the LVM devices
			iter2 = lvmDevices.keySet().iterator();
			while (iter2.hasNext()) {
				Disk disk = (Disk) iter2.next();
				VolumeRestoreWorker w = new VolumeRestoreWorker(getSignal(), run, setID, disk, curWorker++,
				                              (RestoreDevices) lvmDevices.get(disk));
				w.setTargetHost(toSameHost, getAltHostID(), altHostName);
				w.doWork();
			}
			if (run.getRunState() != -1) {
				setStateFinishedOK();

			}
		} catch (ServerException ex) {
			// Any ServerException from lookup, duplicate checks or a worker lands here, so no
			// later device or group is started after a failure.
			fatalError(ex);
		}
		// Reached both after success and after a ServerException handed to fatalError.
		ranExecuteTask = true;
		return run;
	}

	public boolean restoreMD() {
		// When assertions are enabled, calling this before executeTask has returned fails.
		assert ranExecuteTask;
		return restoredMD;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	@Override
    public String getTaskName() {
		return NAME;
	}

	@Override
    public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
    public int getTaskType() {
		return TYPE;
	}

	@Override
    public boolean needsTaskLock() {
		return true;
	}

	@Override
    public String getClassName() {
		return PartRestoreTask.class.getName();
	}

	public UUID getAltHostID() {
		if (toIPHostName) {
			return null;
		}
		return new UUID(this.altHostIDMost, this.altHostIDLeast);
	}

	/**
	 * Null switches to host-name mode and keeps the previously stored halves; a non-null ID leaves
	 * that mode.
	 */
	public void setAltHostID(UUID id) {
		if (id != null) {
			this.altHostIDMost = id.getMostSignificantBits();
			this.altHostIDLeast = id.getLeastSignificantBits();
			this.toIPHostName = false;
		}
		else
			this.toIPHostName = true;
	}

	public String getAltHostName() {
		return altHostName;
	}

	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}

	public boolean isToSameHost() {
		return toSameHost;
	}

	public void setToSameHost(boolean toSameHost) {
		this.toSameHost = toSameHost;
	}

	/**
	 * Sets all three target-host settings in one call, in the same way as the three single
	 * setters.
	 */
	public void setToSameHost(boolean sameHost, UUID uuid, String hostName) {
		setToSameHost(sameHost);
		setAltHostID(uuid);
		setAltHostName(hostName);
	}

	@Override
    public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
    public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

}
