package com.dalralin.backup.server.task;

import com.dalralin.backup.server.archive.DestinationOutputStreamWrapper;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.FileArchiveWorker;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The Class ArchiveFilesTask.
 */
public class ArchiveFilesTask extends Task implements Serializable, TaskForSet {
	
	/** The Constant NAME. */
	public static final String NAME = decode("");
	
	/** The Constant DESCRIPTION. */
	public static final String DESCRIPTION = decode("");
	
	/** The Constant REQUIRED_PERMISSIONS. */
	public static final int REQUIRED_PERMISSIONS[] = {4, 2};
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The Constant TYPE. */
	public static final int TYPE = 5;
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());
	
	/** The log and error messages. */
	private static final String[] messages = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};
	
	/**
	 * Unmasks a masked string literal.
	 *
	 * @param encoded the masked literal
	 * @return the unmasked string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 0) return "";
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 116;
				break;
			case 1:
				mask = 10;
				break;
			case 2:
				mask = 124;
				break;
			case 3:
				mask = 43;
				break;
			default:
				mask = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	/**
	 * Gets the class name.
	 *
	 * @return the class name
	 */
	public String getClassName() {
		return ArchiveFilesTask.class.getName();
	}
	
	/**
	 * Gets the required permissions.
	 *
	 * @return the required permissions
	 */
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	/**
	 * Gets the task description.
	 *
	 * @return the task description
	 */
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	/**
	 * Gets the task name.
	 *
	 * @return the task name
	 */
	public String getTaskName() {
		return NAME;
	}

	/**
	 * Gets the task type.
	 *
	 * @return the task type
	 */
	public int getTaskType() {
		return TYPE;
	}

	/**
	 * Needs task lock.
	 *
	 * @return true, if successful
	 */
	public boolean needsTaskLock() {
		return true;
	}
	
	public String toString() {
		return NAME;
	}

	/**
	 * Gets the archive type.
	 *
	 * @return the archive type
	 */
	@SuppressWarnings("all")
	public FileArchiveType getArchiveType() {
		return archiveType;
	}

	/**
	 * Sets the archive type.
	 *
	 * @param archiveType the new archive type
	 */
	public void setArchiveType(FileArchiveType archiveType) {
		this.archiveType = archiveType;
	}

	/**
	 * Gets the destination type.
	 *
	 * @return the destination type
	 */
	public DestinationType getDestinationType() {
		return destinationType;
	}

	/**
	 * Sets the destination type.
	 *
	 * @param destinationType the new destination type
	 */
	public void setDestinationType(DestinationType destinationType) {
		this.destinationType = destinationType;
	}

	/**
	 * Gets the encrypted.
	 *
	 * @return the encrypted
	 */
	public Boolean getEncrypted() {
		return encrypted;
	}

	/**
	 * Sets the encrypted.
	 *
	 * @param encrypted the new encrypted
	 */
	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}
	
	/**
	 * Gets the passphrase.
	 *
	 * @return the passphrase
	 */
	public String getPassphrase() {
		return realPassphrase;
	}



	/**
	 * Sets the passphrase.
	 *
	 * @param passphrase the new passphrase
	 */
	public void setPassphrase(String passphrase) {
		realPassphrase = passphrase;
	}

	/**
	 * Gets the archive full dirs.
	 *
	 * @return the archive full dirs
	 */
	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	/**
	 * Sets the archive full dirs.
	 *
	 * @param archiveFullDirs the new archive full dirs
	 */
	public void setArchiveFullDirs(List archiveFullDirs) {
		this.archiveFullDirs = archiveFullDirs;
	}

	/**
	 * Gets the archive some dirs.
	 *
	 * @return the archive some dirs
	 */
	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	/**
	 * Sets the archive some dirs.
	 *
	 * @param archiveSomeDirs the new archive some dirs
	 */
	public void setArchiveSomeDirs(List archiveSomeDirs) {
		this.archiveSomeDirs = archiveSomeDirs;
	}

	/**
	 * Gets the archive files.
	 *
	 * @return the archive files
	 */
	public List getArchiveFiles() {
		return archiveFiles;
	}

	/**
	 * Sets the archive files.
	 *
	 * @param archiveFiles the new archive files
	 */
	public void setArchiveFiles(List archiveFiles) {
		this.archiveFiles = archiveFiles;
	}

	/**
	 * Gets the archive options.
	 *
	 * @return the archive options
	 */
	public Map getArchiveOptions() {
		return archiveOptions;
	}

	/**
	 * Sets the archive options.
	 *
	 * @param archiveOptions the archive options
	 */
	public void setArchiveOptions(Map archiveOptions) {
		this.archiveOptions = archiveOptions;
	}

	/**
	 * Gets the destination options.
	 *
	 * @return the destination options
	 */
	public Map getDestinationOptions() {
		return destinationOptions;
	}

	/**
	 * Sets the destination options.
	 *
	 * @param destinationOptions the destination options
	 */
	public void setDestinationOptions(Map destinationOptions) {
		this.destinationOptions = destinationOptions;
	}

	/**
	 * Gets the use latest recovery point.
	 *
	 * @return the use latest recovery point
	 */
	public Boolean getUseLatestRecoveryPoint() {
		return useLatestRecoveryPoint;
	}

	/**
	 * Sets the use latest recovery point.
	 *
	 * @param useLatestRecoveryPoint the new use latest recovery point
	 */
	public void setUseLatestRecoveryPoint(Boolean useLatestRecoveryPoint) {
		this.useLatestRecoveryPoint = useLatestRecoveryPoint;
	}

	/**
	 * Gets the recovery point.
	 *
	 * @return the recovery point
	 */
	public Incremental getRecoveryPoint() {
		return incremental;
	}

	/**
	 * Sets the recovery point.
	 *
	 * @param recoveryPoint the new recovery point
	 */
	public void setRecoveryPoint(Incremental recoveryPoint) {
		incremental = recoveryPoint;
	}

	/**
	 * Gets the disk safe.
	 *
	 * @return the disk safe
	 */
	public Set getDiskSafe() {
		return diskSafe;
	}

	/**
	 * Sets the disk safe.
	 *
	 * @param diskSafe the new disk safe
	 */
	public void setDiskSafe(Set diskSafe) {
		this.diskSafe = diskSafe;
	}

	/**
	 * Gets the use recovery point date.
	 *
	 * @return the use recovery point date
	 */
	public Boolean getUseRecoveryPointDate() {
		return useRecoveryPointDate;
	}

	/**
	 * Sets the use recovery point date.
	 *
	 * @param useRecoveryPointDateIn the new use recovery point date
	 */
	public void setUseRecoveryPointDate(Boolean useRecoveryPointDateIn) {
		useRecoveryPointDate = useRecoveryPointDateIn;
	}
	
	/**
	 * Instantiates a new archive files task.
	 */
	public ArchiveFilesTask() {
		
	}
	
	/**
	 * Cleanup task.
	 *
	 * @return the task run
	 * @throws ServerException the server exception
	 * @throws InterruptedException the interrupted exception
	 */
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return null;
	}
	
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		setHost();
		setDiskSafe();
		
		if (logger.isDebugEnabled()) {
			logger.debug(messages[7] + host.getHostID());
			logger.debug(messages[8] + diskSafe.getSetID());
			logger.debug(messages[6] + archiveType);
			logger.debug(messages[9] + destinationType);
			logger.debug(messages[3] + encrypted);
		}
		
		try {
			FileArchiveWorker worker = new FileArchiveWorker(this.signal, this.run, 
					this.host, this.diskSafe, this.incremental);
			worker.setTargetPath(realPassphrase);
			worker.setLastFinished(useLatestRecoveryPoint);
			worker.setPathLists(archiveFullDirs, archiveSomeDirs, archiveFiles);
			filenameDate = useRecoveryPointDate ? worker.getLatestIncrementalTime() : Calendar.getInstance().getTime();
			openDestinationOutputStream();
			openArchiveOutputStream();
			worker.setArchiveWrapper(archOS);
			worker.doWork();
		} catch (ServerException e) {
			throw new ServerException(messages[5] + e.getLocalizedMessage());
		} finally {
			if (archOS != null) try { archOS.close(); } catch (IOException e) {
				throw new ServerException(messages[10], e);
			}
			if (destOS != null) try { destOS.close(); } catch (IOException e) {
				throw new ServerException(messages[10], e);
			}
		}

		setStateFinishedOK();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[4]));
		return run;
	}
	
	/**
	 * Open destination output stream.
	 *
	 * @throws ServerException the server exception
	 */
	@SuppressWarnings("all")
	protected void openDestinationOutputStream() throws ServerException {
		Class clazz = destinationType.getOutputStreamClass();
		try {
			DestinationOutputStreamWrapper destWrapper = (DestinationOutputStreamWrapper) clazz.getConstructor().newInstance();
			
		    for (String name : (java.util.Set<String>) destinationOptions.keySet()) {
		    	Field field = clazz.getDeclaredField(name);
		    	field.setAccessible(true);
		    	field.set(destWrapper, destinationOptions.get(name));
		    }
		    destWrapper.setSourceDate(filenameDate);
		    destOS = destWrapper.open();
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Open archive output stream.
	 *
	 * @throws ServerException the server exception
	 */
	@SuppressWarnings("all")
	protected void openArchiveOutputStream() throws ServerException {
		Class clazz = archiveType.getOutputStreamClass();
		try {
			archOS = (FileArchiveOutputStreamWrapper) clazz.cast(clazz.getConstructor().newInstance());
		    
		    for (String name : (java.util.Set<String>) archiveOptions.keySet()) {
		    	Field field = clazz.getDeclaredField(name);
		    	field.setAccessible(true);
		    	field.set(archOS, archiveOptions.get(name));
		    }
		    archOS.open(destOS);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the host.
	 *
	 * @param host the new host
	 */
	public void setHost(Host host) {
		this.host = host;
	}
	
	/**
	 * Sets the host.
	 *
	 * @throws ServerException the server exception
	 */
	protected void setHost() throws ServerException {
		host = run.getHost();
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), messages[0] + host.getHostName() + messages[1]));
	}
	
	/**
	 * Sets the disk safe.
	 *
	 * @throws ServerException the server exception
	 */
	protected void setDiskSafe() throws ServerException {
		if (useLatestRecoveryPoint) {
			if (!host.hasActiveSet()) throw new ServerException(messages[2]);
			else diskSafe = host.getActiveSet();
		}
	}
	
	/**
	 * Gets the set id.
	 *
	 * @return the set id
	 */
	public long getSetID() {
		return -1;
	}
	
	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}
	
	/** The host. */
	protected Host host = null;	
	
	/** The disk safe. */
	protected Set diskSafe = null;
	
	/** The archive type. */
	protected FileArchiveType archiveType = null;
	
	/** The destination type. */
	protected DestinationType destinationType = null;
	
	/** The encrypted. */
	protected Boolean encrypted = false;
	
	/** The passphrase. */
	protected String passphrase = null;

	/** The archive full dirs. */
	protected List archiveFullDirs = null;
	
	/** The archive some dirs. */
	protected List archiveSomeDirs = null;
	
	/** The archive files. */
	protected List archiveFiles = null;
	
	/** The archive options. */
	protected Map archiveOptions = null;
	
	/** The destination options. */
	protected Map destinationOptions = null;
	
	/** The use latest recovery point. */
	protected Boolean useLatestRecoveryPoint = null;

	/** The incremental. */
	protected Incremental incremental = null;

	/** The use recovery point date. */
	protected Boolean useRecoveryPointDate = null;
	
	/** The archOS. */
	protected transient FileArchiveOutputStreamWrapper archOS = null; 
	
	/** The destOS. */
	protected transient OutputStream destOS = null;
	
	/** The full file path. */
	protected transient String fullFilePath = null;
	
	/** The archive full cleaned paths. */
	protected transient List archiveFullCleanedPaths = new ArrayList ();
	
	/** The filename date. */
	protected transient Date filenameDate = null;
	
	/** The real passphrase. */
	protected transient String realPassphrase = null;
}
