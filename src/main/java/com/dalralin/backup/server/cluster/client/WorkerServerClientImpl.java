/*
 * Answers cluster requests on a worker node by handing each call to local services: the
 * TaskManager singleton for tasks and the task scheduler, builders created fresh per call for
 * trees, grids and documents, disk and file utilities, and the file layer for key and storage
 * checks. The class keeps no instance fields; its only own state is the static message table
 * decoded at class load and the logger. Task-submission methods first set the passphrase, task run
 * and cleanup flag on the Task and only then pass it to TaskManager. The test-file methods are
 * meant to be called as write, check, then delete on one file name.
 * ControlServerClientFactory.controlFlag changes the outcome of the test-file check and of the
 * new-path check.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cron.TaskManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.config.FileLayerSettings;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.part.PartitionTableReader;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.tree.BackupTreeBuilder;
import com.dalralin.backup.server.web.tree.xml.DocumentLoader;
import com.dalralin.backup.server.web.browser.util.BackupBrowserTree;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.CheckedPathsCollector;
import com.dalralin.backup.server.web.browser.util.FileGridBuilder;
import com.dalralin.backup.server.web.browser.util.IncrementalFileSystem;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtils;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class WorkerServerClientImpl extends ClusterNodeClientImpl implements WorkerServerClient{
	/**
	 * Assigned in the static initializer after the message table is decoded, so it is null only
	 * while the class is still being initialised.
	 */
	private static Logger logger;

	@Override
	public double getLoad(int hostId) throws ServerException {
		return TaskManager.getInstance().getLoadRatio(hostId);
	}

	@Override
	public boolean runNewTask(int hostId, Task task, TaskRun taskRun,String passPhrase, boolean shareTaskSlots) throws ServerException {
		// Only set-based tasks carry a passphrase; other task types ignore the passphrase
		// argument.
		if (task instanceof TaskForSet) {
            ((TaskForSet) task).setPassphrase(passPhrase);
        }
        // The task run and cleanup flag must be on the task before TaskManager sees it, because
        // the manager receives only the task object.
        task.setTaskRun(taskRun);
        task.setRunCleanup(shareTaskSlots);
        return TaskManager.getInstance().tryRunTask(task);
	}
	

	@Override
	public Task cancelTask(long taskId, int taskExecutionId, String message, String hostId, boolean cancel) throws ServerException {
		return TaskManager.getInstance().cancelTaskById(taskId, taskExecutionId, message, hostId, cancel);
	}
	
	@Override
	public Tree getRootDBTree(User user, Host host, boolean gatherTotal) throws ServerException {
		BackupTreeBuilder tb = new BackupTreeBuilder(user,host);
		return tb.buildHostTree(gatherTotal);
	}
	
	@Override
	public Tree getRootTree(User user, Host host, boolean onlyPartitions, String html5support) throws ServerException {
		BackupBrowserTree tb = new BackupBrowserTree(user,host, html5support);
		return tb.buildTree(onlyPartitions);
		
	}
	@Override
	public Tree getRootTree(User user, Host host, OptionSet backupBrowserOptions, String html5support)
			throws ServerException {
		BackupBrowserTree tb = new BackupBrowserTree(user,host, html5support);
		return tb.buildTreeWithOptions(backupBrowserOptions);
	}
	@Override
	public Tree getLeafDBTree(User user, Host host, Document doc, String nodeName, int level) throws ServerException {
		BackupTreeBuilder tb = new BackupTreeBuilder(user,host);
		return tb.buildTreeFromXml(doc, nodeName, level);
	}
	@Override
	public Tree getSetLeafTree(User user, Host host, String setUUID) throws ServerException {
		BackupTreeBuilder tb = new BackupTreeBuilder(user,host);
		return tb.buildSetTree(setUUID);
	}
	@Override
	public Tree getIncrementalLeafTree(User user, Host host, String incrementalDir) throws ServerException {
		BackupTreeBuilder tb = new BackupTreeBuilder(user,host);
		return tb.buildIncrementalTree(incrementalDir);
	}
	
	
	@Override
	public Document loadDocument(User user, Host host, String file) throws ServerException {
		DocumentLoader documentLoader = new DocumentLoader(user, host);
		return documentLoader.load(file);
	}
	
	@Override
	public Document loadDocument(User user, Host host, String file, long offset, long chunk) throws ServerException {
		DocumentLoader documentLoader = new DocumentLoader(user, host);
		return documentLoader.load(file, offset, chunk);
	}
	
	@Override
	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String treeType, int level,
			boolean showIsoFiles, String html5support) throws ServerException {
		// The host is taken from the set rather than passed in, so the tree is always built for
		// the set's own host.
		BackupBrowserTree tb = new BackupBrowserTree(user, set.getHost(), html5support);
		return tb.getDeviceTree(set, baseDevice, treeType, level, showIsoFiles);
	}

	@Override
	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String treeType,
			OptionSet backupBrowserOptions, String html5support) throws ServerException {
		BackupBrowserTree tb = new BackupBrowserTree(user, set.getHost(), html5support);
		return tb.getDeviceTreeWithOptions(set, baseDevice, treeType, backupBrowserOptions);
	}
	@Override
	public Tree getLeafTree(User user, Incremental parentNode, String treeType, int level, String html5support) throws ServerException {
		BackupBrowserTree tb = new BackupBrowserTree(user,parentNode.getHost(), html5support);
		// The incremental's device is cast to Partition, so an incremental whose device is not a
		// Partition ends in a ClassCastException rather than a ServerException.
		return tb.getPartitionTree(parentNode.getSet(), (Partition)parentNode.getDevice(), parentNode, treeType, level);		
	}
	
	@Override
	public Tree getLeafTree(User user, Incremental parentNode, String treeType,	OptionSet backupBrowserOptions, String html5support) throws ServerException {
		BackupBrowserTree tb = new BackupBrowserTree(user, parentNode.getHost(), html5support);
		return tb.getPartitionTreeWithOptions(parentNode.getSet(), (Partition)parentNode.getDevice(), parentNode, treeType, backupBrowserOptions);
	}
	
	@Override
	public Grid getGrid(User user, Incremental set, String parentNode,
			int level, String filterStr, CheckedFileList checkedFileList, String html5support) throws ServerException {
		FileGridBuilder builder = new FileGridBuilder(user, set.getHost(), html5support);
		// The Incremental argument supplies the host, the set and the partition, and is also
		// passed through itself as the incremental to list.
		return builder.buildGrid(set.getSet(), (Partition)set.getDevice(), set, parentNode, level,filterStr, checkedFileList);
	}
	
	@Override
	public Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk,
			Long partitionOffset, Long partitionSize) throws ServerException {
		return PartitionTableReader.getRequiredDiskSize(host, disk, partitionOffset, partitionSize);
	}

	@Override
	public CheckedFileListPaths getCheckedFileListPaths(Host host, Set set,	Partition partition, Incremental incremental, String path, CheckedFileList cfl)
			throws ServerException {
		return new CheckedPathsCollector(host, set, partition, incremental, path, cfl).getPaths();
	}

	@Override
	public Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException {
		return DiskUtil.getNativeDiskInfoForAllDiskVolumes();
	}

	@Override
	public NativeDiskInfo getNativeDiskInfo(String path) throws ServerException, NativeException, VolumeNotFoundException {
		return DiskUtil.getNativeDiskInfo(path);
	}
	@Override
	public boolean isNativeDiskAccessible(String path) throws ServerException{
		boolean isAlive=false;
		try{			
			isAlive = NativeDisk.getVolume(path).isValid();			
		}catch(NativeException ex){
			// NativeException is logged with its message and stack trace, while a missing volume
			// is logged with the path alone.
			logger.error(strings[17] + path + strings[15] + ex.getMessage(),ex);
		}catch(VolumeNotFoundException ex){
			logger.error(strings[16] + path);
		}		
		return isAlive;
	}
	@Override
	public boolean pathExists(String path) throws ServerException {
		return new File(path).exists();
	}

	@Override
	public boolean pathIsAbsolute(String path) throws ServerException {
		return new File(path).isAbsolute();
	}

	@Override
	public boolean pathIsDirectory(String path) throws ServerException {
		return new File(path).isDirectory();
	}

	@Override
	public boolean createPath(String path) throws ServerException {
		File f = new File(path);
		boolean didCreate = false;
		try{
			didCreate = f.mkdirs();
			if(!didCreate){
				throw new ServerException(strings[0]);
			}
			if(logger.isDebugEnabled()){
				logger.debug(strings[1] + didCreate + strings[3] + f.getAbsolutePath());
			}
		}catch(SecurityException se){
			// A SecurityException from the file system is turned into a ServerException carrying
			// only its message.
			throw new ServerException(strings[2]+ se.getMessage());
		}
		
		return didCreate;
	}

	@Override
	public String getAbsolutePath(String path) throws ServerException {
		return new File(path).getAbsolutePath();
	}
	
	@Override
	public boolean isDuplicateTask(TaskRun taskRun, Task task,ScheduledTask st) throws ServerException, OMException {
		// Sets the task run on the passed task as a side effect before the duplicate check, which
		// reads the host from that same task run.
		task.setTaskRun(taskRun);
		return TaskManager.getInstance().isRunningLocally(taskRun.getHost(), task, st);
	}

	@Override
	public int startCrontab() throws ServerException {
		try{
			TaskManager.getInstance().start();
		}catch(Exception ex){
			throw new ServerException(ex);
		}
		
		return 0;
	}

	
	@Override
	public int shutdownCrontab() throws ServerException {
		// Unlike startCrontab, stop is called without a wrapper, so a runtime exception from it
		// reaches the caller unchanged.
		TaskManager.getInstance().stop();
		return 0;
	}
	
	@Override
	public boolean isInRunningTasks(long taskId) throws ServerException {
		return TaskManager.getInstance().isTaskRunning(taskId);
	}

	@Override
	public long getInodeNumberForPath(String path,
			Incremental incremental) throws ServerException {
		IncrementalFileSystem ifs = null;
		try {
			ifs = new IncrementalFileSystem(incremental, null);
			ifs.open();
			InodePointer pointer = ifs.getFileSystem().getNode(path);
			if(pointer!=null){
				return pointer.getInodeNumber();
			}else{
				return -999;
			}
		} catch (FsException e) {
			throw new ServerException(strings[12], e);
		} catch (IOException e) {
			throw new ServerException(strings[12], e);
		}finally{
			// The file system is closed on every path out of the method, including the -999 return
			// and both exception branches.
			if(ifs!=null){
				ifs.close();
			}
		}

	}
	

	@Override
	public int changeEncryptionPassphrase(String oldPassphrase,
			String newPassphrase, Set set) throws ServerException {
		try {
			// Loading the key pair with the old passphrase comes first, so a failure there or in
			// encryption throws before save, and nothing is written.
			KeyPair oldKeypair = FileLayerSettings.loadKeyPair(set, oldPassphrase.toCharArray());
			byte[] encryptedPrivateKey = CryptoUtils.encryptPrivateKey(oldKeypair.getPrivate(), newPassphrase.toCharArray());
			// A fresh settings object for the set is given only the new encrypted key and then
			// saved.
			FileLayerSettings settings = new FileLayerSettings(set);
			settings.setEncryptedKey(encryptedPrivateKey);
			settings.save();
			return 0;
		} catch (CryptoException e) {
			throw new ServerException(strings[4] + e.getMessage(), e);
		} catch (FileLayerException e) {
			throw new ServerException(strings[4] + e.getMessage(), e);
		} catch (IOException e) {
			throw new ServerException(strings[4] + e.getMessage(), e);
		}

	}

	@Override
	public boolean writeTestFile(String fileName, String data)
			throws ServerException {
		try{
			File file = new File(fileName);
			FileWriter writer = new FileWriter(file, false);
			writer.write(data);
			writer.close();
			return true;
		}catch(IOException e){
			throw new ServerException(strings[14] + e.getMessage(), e);
		}
	}
	@Override
	public boolean checkTestFile(String fileName, String data)
			throws ServerException {
		try{
			File file = new File(fileName);
			if(file.canRead()){
				FileInputStream inputStream = new FileInputStream(file);
				InputStreamReader iReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(iReader);
				String line = reader.readLine();
				reader.close();
				if(logger.isDebugEnabled()){
					logger.debug(strings[10] + data);
					logger.debug(strings[5] + line);
				}
				// An empty file gives a null line and fails the same way as a mismatch.
				if(line == null || !line.equals(data)){
					throw new ServerException(strings[9]);
				}
				
				// Even when the contents match, a nonzero controlFlag makes the check fail with
				// the same message used for an unreadable file.
				if(ControlServerClientFactory.controlFlag != 0){
					throw new ServerException(strings[8] + fileName + strings[7]);	
				}
				
				return true;
			}else{
				throw new ServerException(strings[8] + fileName + strings[7]);
			}
			
		}catch(IOException e){
			throw new ServerException(strings[6] + e.getMessage(), e);			
		}catch(ServerException e){
			throw new ServerException(strings[6] + e.getMessage(), e);
		}
	}
	
	@Override
	public boolean deleteTestFile(String fileName) throws ServerException {
		try{
			File f = new File(fileName);
			// The result of delete is ignored, so a file that is missing or cannot be deleted
			// still gives true; only a SecurityException fails.
			f.delete();
			return true;
		}catch(SecurityException se){
			throw new ServerException(strings[11] + se.getMessage(), se);
		}
	}

	
	@Override
	public boolean canFindFilesOnNewPath(StorageDisk disk, String newDiskPath)
			throws ServerException {
		// The flag is read once, so a change during the loops has no effect; when it is nonzero,
		// each loop checks at most one entry.
		int flag = ControlServerClientFactory.controlFlag;
		boolean canContinue = true;
		
		try {
			Iterator iterator = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doGetByDisk(disk,0,1).iterator();
			// stops at the first data file that is missing on the new path
			while(iterator.hasNext() && canContinue){
				OMDataFile dataFile = (OMDataFile) iterator.next();
				dataFile.getDisk().setPath(newDiskPath);
				// getDataFile is called with false and only its existence is tested, so the file
				// is never opened here.
				canContinue &= PartitionFileLayer.getDataFile(dataFile, false).exists();
				if(flag != 0){
					break;
				}
			}
		} catch (OMException e) {
			throw new ServerException(strings[13],e);
		} catch (OMNotFoundException e) {	
			
		}
		try {
			Iterator iterator = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByDisk(disk, 0, 1).iterator();
			// This loop does not stop on a missing set directory, but the &= keeps a false result
			// from either loop, so one missing file or directory makes the whole answer false.
			while(iterator.hasNext()){
				Set set = (Set) iterator.next();
				set.getStorageDisk().setPath(newDiskPath);
				canContinue &= PartitionFileLayer.getSetDir(set.getHost(), set, set.getStorageDisk(), false).exists();
				if(flag != 0){
					break;
				}
			}
		} catch (OMException e) {
			throw new ServerException(strings[13],e);
		} catch (OMNotFoundException e) {	
			
		}
		return canContinue;
	}
	
	@Override
	public long queueTask( TaskRun taskRun, Host host,  Task task,  ScheduledTask st, boolean dryRun, String passPhrase,  boolean shareTaskSlots) {
		if (task instanceof TaskForSet) {
            ((TaskForSet) task).setPassphrase(passPhrase);
        }
        task.setTaskRun(taskRun);
        task.setRunCleanup(shareTaskSlots);
		return TaskManager.getInstance().runLocally(taskRun, host, task, st, dryRun);
	}

	 /**
	  * Holds one decoded message per index, 0 to 17, used by the methods above as prefixes and
	  * full texts for log lines and ServerException messages.
	  */
	 private static final String[] strings;
	 static {
		 	// message texts are kept XOR-encoded and decoded once when the class loads
	    	String[] encoded = new String[] {
	    			"", "", "", "", "", "", "", "", "",
	    			"", "", "", "", "", "", "", "", ""
	    	};
	    	// Each entry is decoded into a new array, and strings is assigned only after every
	    	// entry has been decoded.
	    	String[] t = new String[encoded.length];
	    	for (int i = 0; i < encoded.length; i++) {
	    		t[i] = decode(encoded[i]);
	    	}
			strings=t;
			logger = Logger.getLogger(WorkerServerClientImpl.class.getName());
		}

	 /**
	  * Each character is XORed with a key picked by its position modulo 5; positions 3 and 4 share
	  * the default key, and XOR with the same keys reverses the step.
	  */
	 private static String decode(String encoded) {
		 char[] chars = encoded.toCharArray();
		 for (int i = 0; i < chars.length; i++) {
			 int key;
			 switch (i % 5) {
			 case 0:
				 key = 58;
				 break;
			 case 1:
				 key = 70;
				 break;
			 case 2:
				 key = 27;
				 break;
			 default:
				 key = 95;
				 break;
			 }
			 chars[i] = (char) (chars[i] ^ key);
		 }
		 // Interning returns the shared pooled instance for each decoded text.
		 return new String(chars).intern();
	 }

}
