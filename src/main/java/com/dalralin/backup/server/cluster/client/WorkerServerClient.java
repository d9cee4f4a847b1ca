package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.util.Collection;

import org.w3c.dom.Document;

/**
 * What a worker node does for the control server and the web server: runs and cancels tasks of the
 * hosts whose storage it holds, browses their backups and checks its disks.
 */
public interface WorkerServerClient extends ClusterNodeClient {

	/* Tasks */

	public double getLoad(int taskType) throws ServerException;

	public boolean runNewTask(int taskType, Task task, TaskRun taskRun, String passphrase, boolean runCleanup) throws ServerException;

	public long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask st, boolean lockOnHost, String passphrase, boolean runCleanup) throws ServerException;

	public Task cancelTask(long taskRunID, int taskType, String taskName, String reason, boolean recoverWorker) throws ServerException;

	public boolean isDuplicateTask(TaskRun taskRun, Task task, ScheduledTask st) throws ServerException, OMException;

	public boolean isInRunningTasks(long taskRunID) throws ServerException;

	public int startCrontab() throws ServerException;

	public int shutdownCrontab() throws ServerException;

	/* Browsing backups */

	public Tree getRootDBTree(User user, Host host, boolean gatherTotal) throws ServerException;

	public Tree getRootTree(User user, Host host, boolean onlyPartitions, String html5support) throws ServerException;

	public Tree getRootTree(User user, Host host, OptionSet backupBrowserOptions, String html5support) throws ServerException;

	public Tree getLeafDBTree(User user, Host host, Document doc, String nodeName, int level) throws ServerException;

	public Tree getSetLeafTree(User user, Host host, String setUUID) throws ServerException;

	public Tree getIncrementalLeafTree(User user, Host host, String incrementalDir) throws ServerException;

	public Document loadDocument(User user, Host host, String file) throws ServerException;

	public Document loadDocument(User user, Host host, String file, long offset, long chunk) throws ServerException;

	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String treeType, int level, boolean showIsoFiles, String html5support) throws ServerException;

	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String treeType, OptionSet backupBrowserOptions, String html5support) throws ServerException;

	public Tree getLeafTree(User user, Incremental parentNode, String treeType, int level, String html5support) throws ServerException;

	public Tree getLeafTree(User user, Incremental parentNode, String treeType, OptionSet backupBrowserOptions, String html5support) throws ServerException;

	public Grid getGrid(User user, Incremental set, String parentNode, int level, String filterStr, CheckedFileList checkedFileList, String html5support) throws ServerException;

	public Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk, Long partitionOffset, Long partitionSize) throws ServerException;

	public CheckedFileListPaths getCheckedFileListPaths(Host host, Set set, Partition partition, Incremental incremental, String path, CheckedFileList cfl) throws ServerException;

	public long getInodeNumberForPath(String path, Incremental incremental) throws ServerException;

	public int changeEncryptionPassphrase(String oldPassphrase, String newPassphrase, Set set) throws ServerException;

	/* Disks and paths */

	public Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException;

	public NativeDiskInfo getNativeDiskInfo(String path) throws ServerException, NativeException, VolumeNotFoundException;

	public boolean isNativeDiskAccessible(String path) throws ServerException;

	public boolean pathExists(String path) throws ServerException;

	public boolean pathIsAbsolute(String path) throws ServerException;

	public boolean pathIsDirectory(String path) throws ServerException;

	public boolean createPath(String path) throws ServerException;

	public String getAbsolutePath(String path) throws ServerException;

	public boolean writeTestFile(String fileName, String data) throws ServerException;

	public boolean checkTestFile(String fileName, String data) throws ServerException;

	public boolean deleteTestFile(String fileName) throws ServerException;

	public boolean canFindFilesOnNewPath(StorageDisk disk, String newDiskPath) throws ServerException;
}
