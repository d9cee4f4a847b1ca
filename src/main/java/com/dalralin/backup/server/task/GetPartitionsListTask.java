/*
 * Records which disks and partitions a host reports, then brings the stored device records for
 * that host in line with that report. executeTask runs a GetPartitionsListWorker against the run's
 * host and then hands it to processWorkerResult. processWorkerResult loads every stored disk and
 * partition for the host and strikes off each path the worker reported. Each reported device is
 * then created or updated through addDisk or addPartition. Stored devices that were not reported
 * are deleted by removeDevices unless they have backups in some set.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListTask extends Task implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(GetPartitionsListTask.class.getName());
	public static final String NAME = decode("+\013}GP\b\"&~x");
	public static final String DESCRIPTION = decode("\f\030oI@XSp\\SS/ ");
	public static final int TYPE = 0;
	public static final int[] REQUIRED_PERMISSIONS = { 0 };
	/**
	 * Device paths passed to the worker; the constructor makes sure this is never null.
	 */
	protected Vector diskDevicePaths;
	/**
	 * When non-null, passed to the worker in place of the host's own name.
	 */
	protected String altHostname;

	public GetPartitionsListTask()
	{
		// Passing null yields an empty path vector through the other constructor.
		this(null);
	}

	public GetPartitionsListTask(Vector diskDevicePaths)
	{
		this.diskDevicePaths = diskDevicePaths;
		if (this.diskDevicePaths == null) {
			this.diskDevicePaths = new Vector();
		}
	}

	/**
	 * A ServerException from doWork is recorded with taskError and returns the run at once,
	 * skipping both reconciliation and the finished-OK step. Errors from processWorkerResult
	 * instead log and call setStateError before the state check.
	 */
	protected TaskRun executeTask()
			throws ServerException, InterruptedException
	{
		try
		{
			GetPartitionsListWorker worker = new GetPartitionsListWorker(
         getSignal(), this.run, this.run.getHost(), this.diskDevicePaths);
      
      // Only overrides the worker's host name when one was set, so a null leaves the worker's
      // default.
      if(this.altHostname != null) {
        worker.setAltHostName(this.altHostname);
      }

			// Checked before and after the worker so that an interrupt stops the task before the
			// long call and before any records change.
			getSignal().checkInterrupt();
			try
			{
				worker.doWork();
        
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[2]));
			}
			catch (DirtyException ex)
			{
				taskError(ex);
				// Unlike other ServerExceptions, this one is rethrown after taskError, so it
				// leaves the method.
				throw ex;
			}
			catch (ServerException ex)
			{
				taskError(ex);
				return this.run;
			}
			getSignal().checkInterrupt();

			processWorkerResult(worker);
		}
		catch (ServerException ex)
		{
			logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), ex.getMessage()));
			logger.error(messages[0], ex);
			setStateError();
		}
		// Any state other than -1 is marked finished OK. A run already at -1 keeps its state and
		// logs no success message.
		if (this.run.getRunState() != -1)
		{
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[1]));
		}

		return this.run;
	}

	protected TaskRun cleanupTask()
			throws ServerException, InterruptedException
	{
		// Returns the run unchanged with no cleanup steps.
		return this.run;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(NAME);

		return sb.toString();
	}

	public String getTaskName()
	{
		return NAME;
	}

	public String getTaskDescription()
	{
		return DESCRIPTION;
	}

	public String getClassName()
	{
		return GetPartitionsListTask.class.getName();
	}

	public int getTaskType()
	{
		// Returns the literal 0, the same value as TYPE.
		return 0;
	}

	public boolean needsTaskLock()
	{
		return false;
	}

	public int[] getRequiredPermissions()
	{
		return REQUIRED_PERMISSIONS;
	}

	public String getAltHostname() {
		return this.altHostname;
	}

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}


	/**
	 * A not-found lookup for either kind counts as none, so a host with no stored devices gives an
	 * empty list and not an error. Integer.MAX_VALUE is passed as the upper range argument.
	 */
	protected Records getDeviceList(Host host)
			throws ServerException
	{
		Records disks = null;
		Records parts = null;

		Records deviceList = new Records();
		try
		{
			disks = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, 2147483647);
		}
		catch (OMNotFoundException notFound) {
		}
		try {
			parts = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host, 0, 2147483647);
		} catch (OMNotFoundException notFound) {
		}
		if (disks != null) deviceList.addAll(disks);
		if (parts != null) deviceList.addAll(parts);
		return deviceList;
	}

	/**
	 * The order matters: paths are struck from deviceList while looping, so only devices the
	 * worker did not report remain for removeDevices at the end.
	 */
	protected void processWorkerResult(GetPartitionsListWorker worker) throws ServerException
	{
		Host host = worker.getHost();

		Records deviceList = getDeviceList(host);

		for (GetPartitionsListData data : (Vector<GetPartitionsListData>) worker.getDevices())
		{
			// Removed before the type checks, so a skipped type-0 partition is still kept out of
			// the deletion pass.
			removeFromDeviceList(deviceList, data.getDevicePath());
			if (data.isEntireDisk())
			{
				// Agents below protocol version 65542 have their reported type replaced by 2.
				// Newer agents keep the type they send.
				if (worker.getAgentProtVersion() >= 65542L)
				{
					addDisk(host, data.getDevicePath(), data.getMajor(), data.getMinor(), data.getSizeInBlocks(), data.getType(), Boolean.valueOf(data.isEnabled()));
				}
				else
				{
					addDisk(host, data.getDevicePath(), data.getMajor(), data.getMinor(), data.getSizeInBlocks(), 2, Boolean.valueOf(data.isEnabled()));
				}
			}
			else if (data.getType() == 0)
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[14] + data.getDevicePath() + messages[15]));
			else {
				addPartition(host, data.getDevicePath(), data.getMountPoint(), data.getParentDiskPath(), data.isMounted(), data.getMajor(), data.getMinor(), data.getSizeInBlocks(), data.getType(), data.isEnabled());
			}
		}
		removeDevices(deviceList);
	}

	/**
	 * An existing disk gets new type and size values only when they differ, so isModified reflects
	 * real changes. The enabled flag is applied only when a new disk is created. A
	 * NullPointerException is logged at debug level and swallowed.
	 */
	private void addDisk(Host host, String devicePath, long major, long minor, long sizeInBlocks, int type, Boolean isEnabled)
			throws ServerException
	{
		// Rejects the type before any lookup, so an invalid type never creates or changes a
		// record.
		if (!Disk.isValidDisk(type)) throw new ServerException(messages[9] + type + messages[13]);
		try {
			Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(devicePath, host);
			if (disk.getDeviceType() != type) disk.setDeviceType(type);
			if (disk.getSize() != sizeInBlocks) disk.setSize(sizeInBlocks);
			if (disk.isModified())
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[11] + devicePath + messages[5]));
			else {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[12] + devicePath + messages[8]));
			}
			disk.save();
		}
		catch (OMNotFoundException notFound)
		{
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[6] + devicePath + messages[7]));
			Disk disk = new Disk(devicePath, host, type, isEnabled.booleanValue());
			try {
				disk.save();
			} catch (OMException saveException) {
				throw new ServerException(messages[3] + devicePath + messages[13], saveException);
			}
		} catch (OMException omException) {
			// Covers lookup and update failures of an existing disk. A failed save of a new disk
			// is wrapped separately with its path.
			throw new ServerException(messages[10], omException);
		} catch (NullPointerException nullPointer) {
			if (logger.isDebugEnabled()) logger.debug(messages[4]);
		}
	}

	/**
	 * Stops at the first match, so with duplicate paths only one entry is removed. The break is
	 * needed because removing through the collection while its iterator is open would break the
	 * next iterator call.
	 */
	private void removeFromDeviceList(Records deviceList, String devicePath)
	{
		Iterator iterator = deviceList.iterator();
		while (iterator.hasNext())
		{
			BaseDevice device = (BaseDevice)iterator.next();
			if (device.getDevicePath().equals(devicePath))
			{
				deviceList.remove(device);
				break;
			}
		}
	}

	/**
	 * A failed delete is logged and the loop moves on, so one bad device does not stop the others
	 * being removed.
	 */
	private void removeDevices(Records deviceList)
	{
		Iterator iterator = deviceList.iterator();
		while (iterator.hasNext())
		{
			BaseDevice device = (BaseDevice)iterator.next();
			try {
				if (!device.hasBackupsInAnySet())
					PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(device);
			}
			catch (OMException omException)
			{
				logger.error(messages[16] + device.getDevicePath() + messages[17], omException);
			}
		}
	}

	/**
	 * Mount point and parent path are compared null-safely: a stored null is always overwritten,
	 * even by another null. The device type is forced to 1 for every partition. isMounted only
	 * changes the log text for a new partition.
	 */
	private void addPartition(Host host, String devicePath, String mountPoint, String parentDisk, boolean isMounted, long major, long minor, long sizeInBlocks, int type, boolean isEnabled)
			throws ServerException
	{
		logger.info(devicePath + messages[20] + type);
		try {
			Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath, host);
			if ((partition.getDeviceMountPoint() == null) || (!partition.getDeviceMountPoint().equals(mountPoint))) partition.setDeviceMountPoint(mountPoint);
			if (partition.getFSType() != type) partition.setFSType(type);
			if ((partition.getParentDevicePath() == null) || (!partition.getParentDevicePath().equals(parentDisk))) partition.setParentDevicePath(parentDisk);
			if (partition.getSize() != sizeInBlocks) partition.setSize(sizeInBlocks);
			if (partition.getDeviceType() != 1) partition.setDeviceType(1);
			if (partition.isModified())
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[11] + devicePath + messages[5]));
			else {
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[11] + devicePath + messages[8]));
			}
			partition.save();
		}
		catch (OMNotFoundException notFound)
		{
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), messages[22] + devicePath + "" + (isMounted ? "" : messages[19])));
			Partition partition = new Partition(devicePath, host, parentDisk, type, mountPoint);
			// Enabled flag and size are set before the first save, so the new record is stored
			// complete in one step.
			partition.setEnabled(isEnabled);
			partition.setSize(sizeInBlocks);
			try {
				partition.save();
			} catch (OMException saveException) {
				throw new ServerException(messages[18] + devicePath + messages[13], saveException);
			}
		} catch (OMException omException) {
			throw new ServerException(messages[21], omException);
		} catch (NullPointerException nullPointer) {
			if (logger.isDebugEnabled()) logger.debug(messages[4]);
		}
	}

	/**
	 * Built at class initialisation through decode and used by index in log and exception texts.
	 */
	private static final String[] messages = new String[] { decode("?\023a\026\037JO`Y\036\035\034CD\033ZC]_\036TAb\030C\037V.:\031DX?^qT[l39FE^UI"), decode("+\nVKO1zw\000wsq^\007_M\000ol\027_KZp]XS}&"), decode("!)|n\025M\0255%OP4MQv `KOS_\036hYPRx_\036LX?ZqJYs&/E12S!x"), decode("&%}m"), decode("\f-LKDI\032"), decode("&%}m"), decode("&%}m2Rg2XZ\r`NB^R6dA<\037\026!*%"), decode("&%}m"), decode("&%}m"), decode("\042(}x\036'"), decode("\f\030oI@XSw]BZH~XS\0339\rGZ_RmEYg7$'NYv`\034oSMY-m?\022"), decode("\023'F|rJWv^."), decode("(+}b\036HH.Sf\030LGjM1\0335\f-_VY~h\036JL<M~kS_<ZdLXh%}D\033^D("), decode("=1pL@RG~OJoI@XS95\027\036DjT|l\021B |lYJ{~BI4F>\022Y\033EB{kL0m\\a\0000;TJ`r@"), decode("=1pL@RG~OJoI"), decode("&%x\025L\031Cw!=cGDf\006\0326Ei|D0c_L"), decode("-<~c\036Tl8Lm\022QM.\023*"), decode("\023*FwA\036K@<rQC]%\030VPZrI|hYZ1cF_yN\037+<~b!"), decode("\023:[~ICA.rCvL\036ALlmO{p_OlT@sbJYC@)*\033pqxd\030\032^\\{K|\"&13#B\"BJGXS95\027YE{VbpC/\b~@{~P-{nIJwm\027@t`\\S<35ja#a{ICA.rCvL"), decode("\0237m"), decode("\022:~v\036YJ}qBX~K~#\022}G\\^(F}~DBVVlJ"), decode("\022:~v\036YJ}qBX`B&\023XR\\s@v|\\G5[n) "), decode("\023\0245k\031YMvl[\032|I~4\033Bi`H@") };

	/**
	 * Each character is XORed with one of five fixed characters, chosen by its index mod 5. For
	 * example, indexes 0 and 5 use 'c' and index 7 uses '9'. The result is interned, so equal
	 * results share one instance.
	 */
	private static String decode(String encoded) { char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++)
			switch (i % 5) {

			case 0:
				chars[i] = ((char)(chars[i] ^ 'c'));

				break;

			case 1:
				chars[i] = ((char)(chars[i] ^ 'm'));

				break;

			case 2:
				chars[i] = ((char)(chars[i] ^ '9'));

				break;

			case 3:
				chars[i] = ((char)(chars[i] ^ 'l'));

				break;

			default:
				chars[i] = ((char)(chars[i] ^ '>'));
			}

		return new String(chars).intern(); }

}
