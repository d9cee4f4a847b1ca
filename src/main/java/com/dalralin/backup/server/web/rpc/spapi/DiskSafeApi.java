package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteSafeSetTask;
import com.dalralin.backup.server.task.EncryptionInitTask;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.util.DateFormats;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

public class DiskSafeApi extends BaseApi
{

	private static Logger logger;
	private static final String COMPRESSION_LEVEL_INVALID_ERROR = decode("");
	private static final String ENCRYPTION_KEY_SIZE_INVALID_ERROR = decode("");
	private static final String ENCRYPTION_TYPE_INVALID_ERROR = decode("");
	private static final String MAX_FREE_SPACE_INVALID_ERROR = decode("");
	private static final String PASSPHRASE_INVALID_ERROR = decode("");
	private static final String CREATE_TASK_ERROR = decode("");
	private static final String FINISHED_ENCRYPTION_INIT_ERROR = decode("");
	private static final String MARK_DISK_SAFE_DELETED_ERROR = decode("");
	private static final String NO_ACTIVE_DISK_SAFE_ERROR = decode("");
	private static final String NO_DISK_SAFES_FOUND_ERROR = decode("");
	private static final String NO_STORAGE_DISK_ERROR = decode("");
	private static final String NOT_ADMIN_ERROR = decode("");
	private static final String NOT_INITIALIZED_ERROR = decode("");
	private static final String NOT_USING_ENCRYPTION_ERROR = decode("");
	private static final String NULL_DISK_SAFE_ERROR = decode("");
	private static final String SAVE_DISK_SAFE_ERROR = decode("");
	private static final String SET_ACTIVE_DISK_SAFE_ERROR = decode("");
	private static final String[] stringTable = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	public DiskSafeApi()
	{
	}

	/**
	 * Reverses the XOR mask applied to the stored strings.
	 */
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 9;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 39;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates a disk safe
	 * @param hostGUID host guid
	 * @param compressionLevel
	 * @param maxFreeSpace max free space
	 * @return set ID of created disk safe
	 * @throws ServerException
	 */
	public double addDiskSafe(String hostGUID, int compressionLevel, double maxFreeSpace) throws ServerException
	{
		loadHost(hostGUID);
		requireAdmin();
		validateCompressionLevel(compressionLevel);
		validateMaxFreeSpace(maxFreeSpace);
		int compress = compressionLevel > 0 ? 1 : 0;
		diskSafe = new Set(host, compress, compressionLevel, 0, 0);
		diskSafe.setMaxFreeSpace(maxFreeSpace);
		storeDiskSafe(diskSafe);
		return diskSafe.getSetID();
	}

	/**
	 * Creates a disk safe
	 * @param hostGUID host guid
	 * @param compressionLevel
	 * @param maxFreeSpace max free space
	 * @param encryptionType type of encryption to use
	 * @param encryptionKeySize encryption key size
	 * @param passphrase passphrase to encrypted disk safe
	 * @return set ID of created disk safe
	 * @throws ServerException
	 */
	public double addDiskSafeWithEncryption(String hostGUID, int compressionLevel, double maxFreeSpace, int encryptionType, int encryptionKeySize, String passphrase) throws ServerException
	{
		loadHost(hostGUID);
		requireAdmin();
		validateCompressionLevel(compressionLevel);
		validateMaxFreeSpace(maxFreeSpace);
		validateEncryptionType(encryptionType);
		validateKeySize(encryptionType, encryptionKeySize);
		validatePassphrase(passphrase);
		int compress = compressionLevel > 0 ? 1 : 0;
		diskSafe = new Set(host, compress, compressionLevel, encryptionType, encryptionKeySize);
		diskSafe.setMaxFreeSpace(maxFreeSpace);
		storeDiskSafe(diskSafe);
		return diskSafe.getSetID();
	}

	/**
	 * Schedules disk safe to be deleted (marks as deleted)
	 * @param hostGUID host guid
	 * @param setID set id
	 * @return task id
	 * @throws ServerException
	 */
	public double deleteDiskSafe(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, setID);
		requireAdmin();
		diskSafe.setDeleted(true);
		try
		{
			storeDiskSafe(diskSafe);
		}
		catch (OMException e)
		{
			throw new ServerException(MARK_DISK_SAFE_DELETED_ERROR, e);
		}
		if (diskSafe.isTheActiveSet())
		{
			host.setHasActiveSet(false);
			try
			{
				host.save();
			}
			catch (OMException e)
			{
				throw new ServerException(SET_ACTIVE_DISK_SAFE_ERROR);
			}
		}
        DeleteSafeSetTask task = new DeleteSafeSetTask(diskSafe.getSetID());
		try
		{
            String passphrase = null;
            if(task instanceof TaskForSet)
            {
                TaskForSet taskForSet = (TaskForSet) task;
                passphrase = ((TaskForSet)taskForSet).getPassphrase();
            }

			long taskRunID = CrontabClientFactory.getCrontabClient().newTask(diskSafe.getHost(), task, null, this.user.getUsername(), passphrase);
			return taskRunID;
		}
		catch (CronException e)
		{
			throw new ServerException(CREATE_TASK_ERROR, e);
		}
	}

	/**
	 * Gets a list of disk safe set IDs
	 * @param hostGUID host guid
	 * @return list of disk safe IDs
	 * @throws ServerException
	 */
	public Object[] getDiskSafeIDs(String hostGUID) throws ServerException
	{
		loadHost(hostGUID);
		requireAdmin();
		Records records = null;
		try
		{
			records = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, 2147483647);
		}
		catch (OMNotFoundException e)
		{
			throw new ServerException(NO_DISK_SAFES_FOUND_ERROR);
		}
		List<Long> setIDs = new ArrayList<>();
		for (Set set : (Iterable<Set>) records)
		{		
			setIDs.add(set.getSetID());
		}
		return setIDs.toArray();
	}

	/**
	 * Gets specified disk safe
	 * @param hostGUID host guid
	 * @param setID set ID
	 * @return disk safe
	 * @throws ServerException
	 */
	public Object[] getDiskSafe(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		return diskSafe.toArray();
	}

    /**
     * Get specified disk safe
     * @param hostGUID host GUID
     * @param setID set ID
     * @return details on specified disk safe
     * @throws ServerException
     */
    public Hashtable getDiskSafeAsMap(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		if (this.diskSafe == null)
		{
			throw new ServerException(NULL_DISK_SAFE_ERROR);
		}
		String storageDiskID = "";
		if (this.diskSafe.getStorageDisk() != null)
		{
			storageDiskID = this.diskSafe.getStorageDisk().getStorageDiskID().toString();
		}
        Hashtable hashtable = new Hashtable();
		hashtable.put(stringTable[5], this.diskSafe.getHost().getHostID().toString());
		hashtable.put(stringTable[10], this.diskSafe.getSetID());
		hashtable.put(stringTable[2], storageDiskID);
		hashtable.put(stringTable[0], this.diskSafe.getCompressionLevel());
		hashtable.put(stringTable[4], this.diskSafe.getDiskUsage());
		hashtable.put(stringTable[7], this.diskSafe.getEncryptionKeySize());
		hashtable.put(stringTable[8], this.diskSafe.getEncryptionType());
		hashtable.put(stringTable[1], this.diskSafe.getEncryptionTypeString());
		hashtable.put(stringTable[9], this.diskSafe.getIncrementalCount());
		hashtable.put(stringTable[6], this.diskSafe.getMaxFreeSpace());
		hashtable.put(stringTable[3], DateFormats.getDateFormat().format(this.diskSafe.getTimeSetCreated()));
		return hashtable;
	}

	/**
	 * Gets the active disk safe set ID
	 * @param hostGUID host guid
	 * @return active set ID
	 * @throws ServerException
	 */
	public double getActiveDiskSafeID(String hostGUID) throws ServerException
	{
		loadHost(hostGUID);
		requireAdmin();
		if (host.getActiveSetID() == -1L)
		{
			throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
		}
		return host.getActiveSetID();
	}

	/**
	 * Gets the active disk safe
	 * @param hostGUID host guid
	 * @return active disk safe
	 * @throws ServerException
	 */
	public Object[] getActiveDiskSafe(String hostGUID) throws ServerException
	{
		loadHost(hostGUID);
		requireAdmin();
		if (host.getActiveSetID() == -1L)
		{
			throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
		}
		return getDiskSafe(host.getHostID().toString(), host.getActiveSetID());
	}

	/**
	 * Gets the active disk safe
	 * @param hostGUID host guid
	 * @return active disk safe
	 * @throws ServerException
	 */
	public Hashtable getActiveDiskSafeAsMap(String hostGUID) throws ServerException
	{
		loadHost(hostGUID);
		requireAdmin();
		if (host.getActiveSetID() == -1L)
		{
			throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
		}
		return getDiskSafeAsMap(host.getHostID().toString(), host.getActiveSetID());
	}

	/**
	 * Gets compression level
	 * @param hostGUID host guid
	 * @param setID set ID
	 * @return compresion level for disk safe set
	 * @throws ServerException
	 */
	public int getCompressionLevel(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		return diskSafe.getCompressionLevel();
	}

	/**
	 * Sets compression level
	 * @param hostGUID host guid
	 * @param setID set ID
	 * @param newCompressionLevel new compression level
	 * @return older compression level
	 * @throws ServerException
	 */
	public int setCompressionLevel(String hostGUID, double setID, int newCompressionLevel) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		validateCompressionLevel(newCompressionLevel);
		int oldCompressionLevel = diskSafe.getCompressionLevel();
		diskSafe.setCompressionLevel(newCompressionLevel);
		storeDiskSafe(diskSafe);
		return oldCompressionLevel;
	}

	/**
	 * Gets max free space
	 * @param hostGUID host guid
	 * @param setID set ID
	 * @return max free space for disk safe
	 * @throws ServerException
	 */
	public double getMaxFreeSpace(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		return diskSafe.getMaxFreeSpace();
	}

	/**
	 * Sets max free space
	 * @param hostGUID host guid
	 * @param setID set id
	 * @param newMaxFreeSpace max free space for disk safe
	 * @return previous max free space for disk safe
	 * @throws ServerException
	 */
	public double setMaxFreeSpace(String hostGUID, double setID, double newMaxFreeSpace) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		validateMaxFreeSpace(newMaxFreeSpace);
		double oldMaxFreeSpace = diskSafe.getMaxFreeSpace();
		diskSafe.setMaxFreeSpace(newMaxFreeSpace);
		storeDiskSafe(diskSafe);
		return oldMaxFreeSpace;
	}

	/**
	 * Sets passphrase for encrypted disk safe
	 * @param hostGUID host guid
	 * @param setID set id
	 * @param oldPassphrase old passphrase
	 * @param newPassphrase new passphrase
	 * @throws ServerException
	 */
	public int setPassphrase(String hostGUID, double setID, String oldPassphrase, String newPassphrase) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		validatePassphrase(newPassphrase);
		if (diskSafe.getEncryptionType() == 0)
		{
			throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
		}
		if (!diskSafe.isEncryptInitDoneFinished())
		{
			throw new ServerException(NOT_INITIALIZED_ERROR);
		}
		return getWorkerServerClient().changeEncryptionPassphrase(oldPassphrase, newPassphrase, diskSafe);
	}

	/**
	 * Gets storage disk ID
	 * @param hostGUID host guid
	 * @param setID set id
	 * @return storage disk for disk safe
	 * @throws ServerException
	 */
	public String getStorageDiskID(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, setID);
		requireAdmin();
		if (diskSafe.getStorageDisk() == null)
		{
			throw new ServerException(NO_STORAGE_DISK_ERROR);
		}
		return diskSafe.getStorageDisk().getStorageDiskID().toString();
	}

	/**
	 * Gets disk safe creation time
	 * @param hostGUID host guid
	 * @param setID set id
	 * @return time disk safe was created
	 * @throws ServerException
	 */
	public String getTimeCreated(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, setID);
		requireAdmin();
		return DateFormats.getDateFormat().format(diskSafe.getTimeSetCreated());
	}

	/**
	 * Runs encryption setup for disk safe (only valid before encryption has been initialized)
	 * @param hostGUID host guid
	 * @param setID set id
	 * @param passphrase passphrase for disk safe
	 * @return task run id
	 * @throws ServerException
	 */
	public double runEncryptionSetup(String hostGUID, double setID, String passphrase) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		if (diskSafe.getEncryptionType() == 0)
		{
			throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
		}
		if (diskSafe.isEncryptInitDoneFinished())
		{
			throw new ServerException(FINISHED_ENCRYPTION_INIT_ERROR);
		}
		validatePassphrase(passphrase);
		Object task = null;
        EncryptionInitTask encrytionTask = new EncryptionInitTask(diskSafe.getSetID(), passphrase);
		encrytionTask.runFirstTime(host);
		return encrytionTask.getTaskRunID();
	}

	/**
	 * Indicates if encryption setup has been done
	 * @param hostGUID host guid
	 * @param setID set id
	 * @return <code>true</code> if encryption has been initialized for set id
	 * @throws ServerException
	 */
	public boolean isEncryptionInitDone(String hostGUID, double setID) throws ServerException
	{
		loadDiskSafe(hostGUID, Double.valueOf(setID).longValue());
		requireAdmin();
		return diskSafe.isEncryptInitDoneFinished();
	}

	protected void requireAdmin() throws ServerException
	{
		if (!user.canAdminHost(host))
		{
			throw new ServerException(NOT_ADMIN_ERROR);
		}
	}

	protected void storeDiskSafe(Set diskSafe) throws ServerException
	{
		try
		{
			diskSafe.save();
		}
		catch (OMException e)
		{
			throw new ServerException((new StringBuilder()).append(stringTable[11]).append(getMessage(e)).toString(), e);
		}
	}

	protected void validateCompressionLevel(int compressionLevel) throws ServerException
	{
		if (compressionLevel == 0)
		{
			return;
		}
		try
		{
			ProtocolConstants.checkLevel(compressionLevel);
		}
		catch (InvalidArgumentException e)
		{
			throw new ServerException(COMPRESSION_LEVEL_INVALID_ERROR);
		}
	}

	protected void validateEncryptionType(int encryptionType) throws ServerException
	{
		if (encryptionType == 0 || encryptionType == 1)
		{
			return;
		}
		throw new ServerException(ENCRYPTION_TYPE_INVALID_ERROR);
	}

	protected void validateKeySize(int encryptionType, int encryptionKeySize) throws ServerException
	{
		if (encryptionType == 1 && (encryptionKeySize < 32 || encryptionKeySize > 448))
		{
			throw new ServerException(ENCRYPTION_KEY_SIZE_INVALID_ERROR);
		}
		else
		{
			return;
		}
	}

	protected void validateMaxFreeSpace(double maxFreeSpace) throws ServerException
	{
		if (maxFreeSpace < Set.getMinMaxFreeSpace() && maxFreeSpace != -1D)
		{
			throw new ServerException(MAX_FREE_SPACE_INVALID_ERROR);
		}
		else
		{
			return;
		}
	}

	protected void validatePassphrase(String passphrase) throws ServerException
	{
		if (passphrase.length() == 0)
		{
			throw new ServerException(PASSPHRASE_INVALID_ERROR);
		}
		else
		{
			return;
		}
	}

	static 
	{		
		logger = Logger.getLogger(DiskSafeApi.class.getName());
	}
}
