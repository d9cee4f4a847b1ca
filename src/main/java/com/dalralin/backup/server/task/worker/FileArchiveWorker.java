/*
 * Backs up a host's requested paths into an archive, one partition at a time. initPaths loads the
 * host's partitions and files each requested path under the partition whose mount point prefixes
 * it with the most components. resolveIncrementals then picks one Incremental per partition.
 * doWork processes the partitions in batches by mount depth, opening a FileSystemSession for each
 * and walking its paths into archiveWrapper. A path that does not resolve in a session is
 * re-queued to another partition, and a later batch picks it up. Before doWork, the path lists,
 * lastFinished and the archive wrapper must be set.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class FileArchiveWorker extends TaskWorker {
	
	private static Logger logger = Logger.getLogger(FileArchiveWorker.class.getName());
	
	/**
	 * Texts are taken from here by index: log lines, error messages and the regex patterns used on
	 * mount points and paths. The indices used below must stay in step with the array order.
	 */
	private static final String[] strings;
	
	static {
		// Each entry is stored XOR-encoded and decoded once when the class is loaded
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for(int n = 0; n < encoded.length; n++){
			char[] chars = encoded[n].toCharArray();
			for(int k = 0; k < chars.length; k++){
				int key;
				switch(k % 5){
					case 0:
						key = 88;
						break;
					case 1:
						key = 74;
						break;
					case 2:
						key = 79;
						break;
					case 3:
						key = 102;
						break;
					default:
						key = 107;
						break;
				}
				chars[k] = (char)(chars[k] ^ key);
			}
			// Interning makes the decoded texts shared constants for the life of the class.
			strings[n] = new String(chars).intern();
		}
	}
	
	protected Host host;
	protected Set backupSet;
	protected Incremental incremental;
	protected FileArchiveOutputStreamWrapper archiveWrapper;
	
	protected Boolean lastFinished;
	protected Boolean skipUnchanged;
	
	protected String targetPath;
	
	protected List regularFiles = null;
	protected List directories = null;
	protected List specialFiles = null;
	
	/**
	 * Maps each Partition to the List of paths queued for it. backupPath can append to another
	 * partition's list while a backup is running.
	 */
	protected transient Map pathsByPartition = new HashMap();
	/**
	 * Maps each Partition to its cleaned mount point, split into components. The array length is
	 * the mount depth used for batching and longest-prefix matching.
	 */
	protected transient Map mountPointParts = new HashMap();
	
	/**
	 * The transient fields are null after default deserialization, which is why doWork and
	 * initPaths re-create them when null.
	 */
	protected transient java.util.Set completedPartitions = new HashSet();
	
	protected transient Map incrementalsByPartition = new HashMap();
	protected transient List visitedPaths = new ArrayList();
	
	public FileArchiveWorker(TaskSignal signal, TaskRun run, Host host, Set backupSet, Incremental incremental){
		this(signal, run, host, backupSet, incremental,  null);
	}
	
	public FileArchiveWorker(TaskSignal signal, TaskRun run, Host host, Set backupSet, Incremental incremental, FileArchiveOutputStreamWrapper archiveWrapper){
		super(signal, run);
		this.host = host;
		this.backupSet = backupSet;
		this.incremental = incremental;
		this.archiveWrapper = archiveWrapper;
	}
	
	public FileArchiveWorker(Host host, Set backupSet, Incremental incremental, FileArchiveOutputStreamWrapper archiveWrapper){
		this(null, null, host, backupSet, incremental, archiveWrapper);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}
	
	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}
	
	public Set getBackupSet() {
		return backupSet;
	}

	public void setBackupSet(Set backupSet) {
		this.backupSet = backupSet;
	}

	public Incremental getIncremental() {
		return incremental;
	}

	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}

	public Boolean getSkipUnchanged() {
		return skipUnchanged;
	}

	public void setSkipUnchanged(Boolean skipUnchanged) {
		this.skipUnchanged = skipUnchanged;
	}

	public List getRegularFiles() {
		return regularFiles;
	}

	public List getDirectories() {
		return directories;
	}

	public List getSpecialFiles() {
		return specialFiles;
	}

	public Boolean getLastFinished() {
		return lastFinished;
	}
	
	public void setLastFinished(Boolean lastFinished) {
		this.lastFinished = lastFinished;
	}
	
	public void setArchiveWrapper(FileArchiveOutputStreamWrapper archiveWrapper){
		this.archiveWrapper = archiveWrapper;
	}
	
	public void setPathLists(List regularFiles, List directories, List specialFiles) throws ServerException {
		this.regularFiles = regularFiles;
		this.directories = directories;
		this.specialFiles = specialFiles;
	}
	
	/**
	 * Only valid once setPathLists has supplied all three lists; otherwise it throws.
	 * Date.compareTo returns 1 only when c is later, so the scan keeps the newest creation time.
	 * It returns null when no incrementals were resolved.
	 */
	public Date getLatestIncrementalTime() throws ServerException {
		if(regularFiles != null && directories != null && specialFiles != null){
			Date latestDate = null;
			
			for(Iterator i=incrementalsByPartition.values().iterator();i.hasNext();){
				Incremental c = (Incremental)i.next();
				
				if(latestDate == null || c.getTimeIncrementalCreated().compareTo(latestDate) == 1){
					latestDate = c.getTimeIncrementalCreated();
				}
			}
			return latestDate;
		}else{
			throw new ServerException(strings[5]);
		}
	}
	
	/**
	 * Groups the unfinished partitions by mount depth in a TreeMap and returns only the shallowest
	 * group. Example: with unfinished depths 1, 1 and 3, the two depth-1 partitions come back now
	 * and the depth-3 one in a later call. An empty list means every known partition is done,
	 * which ends the loop in doWork.
	 */
	protected List nextPartitionBatch(){
		ArrayList batch = new ArrayList();
		TreeMap ordered = new TreeMap();
		
		for(Iterator i=mountPointParts.keySet().iterator();i.hasNext();){
			Partition part = (Partition)i.next();
			
			if(completedPartitions.contains(part)){
				//The Partition has been/is being backed up 
				continue;
			}
			
			Integer mountDepth = ((String[])mountPointParts.get(part)).length;
			if(ordered.get(mountDepth) == null){
				ordered.put(mountDepth, new HashSet());
			}
			((java.util.Set)ordered.get(mountDepth)).add(part);
		}
				
		// one mount depth a batch, the shallowest first: paths met on a partition go on to deeper ones
		if(!ordered.isEmpty()){
			batch.addAll( (java.util.Set)ordered.get(ordered.firstKey()) );
		}
		
		return batch;
	}
		
	/**
	 * All parameters must be set prior to calling doWork()
	 */
	@Override
	public void doWork() throws ServerException, InterruptedException {		
		this.initPaths();	
		this.resolveIncrementals();

		if(completedPartitions == null){
			completedPartitions = new HashSet();
		}
		
		List partBatch = nextPartitionBatch();
		
		// lastFinished is unboxed here, so it must be non-null before doWork runs.
		if(lastFinished){
			this.logMessage(strings[0]);	
		}
		
		// Each partition is marked complete right after its backup. Paths that backupPath
		// re-queues to deeper, unfinished partitions are handled when a later batch is built.
		while(!partBatch.isEmpty()){
			for(Iterator i=partBatch.iterator();i.hasNext();){
				Partition p = (Partition)i.next();
				this.backupPartition(p);
				completedPartitions.add(p);
			}
			partBatch = nextPartitionBatch();
		}
	}
	
	protected void checkCancelled() throws InterruptedException {
		if(signal != null){
			signal.checkInterrupt();
		}
	}
	
	protected void logMessage(String msg) {
		if(run != null){
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), msg));
		}else{
			logger.info(msg);
		}
	}
	
	protected Incremental resolveIncremental(Partition part) throws ServerException {
		// In lastFinished mode, the newest finished incremental of this set and partition is used.
		// Otherwise the incremental is derived from the one given to the constructor.
		return (lastFinished ? getLastFinishedIncremental(part) : getBaseIncremental(part, incremental));
	}
	
	/**
	 * Uses the archive wrapper to back up the paths registered
	 * for the specified Partition
	 * @param partition
	 * @throws ServerException
	 */
	protected void backupPartition(Partition partition) throws ServerException, InterruptedException {
		this.checkCancelled();
				
		// A partition with no queued paths is skipped without opening a session.
		if(pathsByPartition.get(partition) == null || ((List)pathsByPartition.get(partition)).isEmpty()){
			return;
		}
		
		this.logMessage(strings[1] + partition.getDevicePath());
		
		FileSystemSession fs = null;
		Incremental partIncremental = null;
		
		partIncremental = (Incremental)incrementalsByPartition.get(partition);
		
		this.checkCancelled();
		
		try {
			fs = new FileSystemSession(host, backupSet, partition, partIncremental);
			// When targetPath is set, it is passed to the session as its password before open.
			if(targetPath != null){
				fs.setPassword(targetPath);	
			}
			fs.open();
		} catch (ServerException e1) {
			logger.error(strings[2], e1);
			throw e1;
		}
		
		for(Iterator i=((List)pathsByPartition.get(partition)).iterator();i.hasNext();){
			this.checkCancelled();
			
			String serverPath = (String)i.next();
			
			this.logMessage(strings[4] + serverPath);
			
			String clientPath = null;
			
			if(!partition.getDeviceMountPoint().equals("")){
				// The client path is the server path with the partition's cleaned mount point
				// removed, so the path resolves inside that partition's session.
				clientPath = serverPath.replace(partition.getDeviceMountPoint().replaceAll(strings[3],""), "");
			}else{
				clientPath = serverPath;
			}
			
			serverPath = normalizePath(serverPath);
			clientPath = normalizePath(clientPath);

			// A failure on one path is logged and the loop continues with the partition's
			// remaining paths.
			try {
				backupPath(clientPath, serverPath, fs);
				
			} catch(ServerException e){
				logger.error(e.getMessage(), e);
			}
		}
		
		fs.close();
	}
	
	/**
	 * Applies three trims in order: it drops the first two characters when the path matches the
	 * pattern in strings[14], then strips one leading and one trailing character when the literal
	 * checks match.
	 */
	protected String normalizePath(String path){
		if(path.matches(strings[14])){
			path = path.substring(2, path.length());
		}
		
		if(path.startsWith("")){
			path = path.substring(1, path.length());
		}
		
		if(path.endsWith("")){
			path = path.substring(0, path.length()-1);
		}
		
		return path;
	}
		
	protected FileObject createEntry(Inode handle, FileSystemSession fs) throws ServerException {		
		// The type bits are the POSIX file-type values: 0040000 directory, 0100000 regular file,
		// 0120000 symbolic link. Any other type gets no FileObject and yields null.
		switch(FileModes.extractType(handle)){
			case 0040000:
				return fs.getDirectory(handle);
			case 0100000:
				return fs.getNode(handle);
			case 0120000:
				return fs.getFileObject(handle);
			default:		
				return null;
		}
	}

	/**
	 * Writes the entry found at a path of the FileSystemSession to the archive,
	 * descending first into directories whose path was requested
	 * @param pathInFileSystemSession
	 * @param backupPath
	 * @param fs
	 * @throws ServerException
	 */
	protected void backupPath(String pathInFileSystemSession, String backupPath, FileSystemSession fs) throws ServerException, InterruptedException {
		if(pathInFileSystemSession.equals("")){
			pathInFileSystemSession = "";
		}
		
		InodePointer handle = fs.resolve(pathInFileSystemSession);
		this.checkCancelled();
		// A null handle means the path lies outside this session's partition. It is routed to the
		// partition with the longest matching mount point. If none is found, or only the current
		// partition matches, this throws instead of re-queuing.
		if(handle == null){
			//The path needs to be backed up with another partition
			if(!backupPath.startsWith("")){
				backupPath = "" + backupPath;
			}
			
			Partition otherPart = findPartitionForPath(backupPath);
			
			if(otherPart == null || otherPart.equals(fs.getPartition())){
				throw new ServerException(strings[16] + backupPath);
			}
			
			if(pathsByPartition.get(otherPart) == null){
				pathsByPartition.put(otherPart, new ArrayList());
			}
			
			((List)pathsByPartition.get(otherPart)).add( backupPath );
			return;
		}
		this.checkCancelled();
		
		Inode h = fs.toHandle(handle);
		int type = FileModes.extractType(h);
		// skipDirEntries is never set to true in this method, so the entry itself is written for
		// every type, directories included.
		boolean skipDirEntries = false;
		
		//First backup all records under a directory
		if(type == 0040000 && visitedPaths.contains(backupPath)){
			for(Iterator i=fs.getDirectory(h).getEntries().keySet().iterator();i.hasNext();){
				String entryName = (String)i.next();
				
				if(!(entryName.equals("") || entryName.equals(strings[15]))){
					// At the root of the session the child's native path is the bare entry name.
					// Below the root it is joined onto the parent path.
					String nativePathChild = (pathInFileSystemSession.equals("") ? entryName : pathInFileSystemSession + "" + entryName);
					String backupPathChild = backupPath + "" + entryName;
					
					visitedPaths.add(backupPathChild);
					backupPath(nativePathChild, backupPathChild, fs);
					visitedPaths.remove(backupPathChild);
				}
				
			}
		}
		this.checkCancelled();
		//Then backup the entry itself
		if(!(type == 0040000 && skipDirEntries)){
			Inode handle_S = h;
			FileObject entry_S = null;	
			Node2 node_S = null;
			
			// Only regular files get a Node2 layer for their content. For other types null is
			// passed to the archive writer.
			if(type == 0100000){
				node_S = fs.getLayer(handle_S);
			}
			
			entry_S = createEntry(handle_S, fs);
			
			archiveWrapper.write(backupPath, handle_S, entry_S, node_S);
		}
	}
	
	protected void loadPartitions() throws ServerException {
		if(mountPointParts == null){
			mountPointParts = new HashMap();
		}
		
		Records partitions = null;
		
		try {
			// Fetches every partition of the host in one call, from offset 0 with no practical
			// limit.
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost( host, 0, Integer.MAX_VALUE );
		} catch (OMException e1) {
			throw new ServerException(strings[6], e1); 
		} catch (OMNotFoundException e1) {
			throw new ServerException(strings[7]);
		}
		
		mountPointParts = new HashMap();
		
		for(Iterator i=partitions.iterator();i.hasNext();){
			Partition part = (Partition)i.next();
			String deviceMountPoint = part.getDeviceMountPoint().replaceAll(strings[3], "");
			
			// Partitions whose mount point is empty after cleaning are left out of
			// mountPointParts, so no path can ever be matched to them.
			if(deviceMountPoint.equals("")){
				continue;
			}
			
			if(deviceMountPoint.endsWith("")){
				deviceMountPoint = deviceMountPoint.substring(0, deviceMountPoint.length()-1);
			}
			
			// The trailing character is trimmed before splitting so that it does not add a
			// component and inflate the depth.
			mountPointParts.put(part, deviceMountPoint.split(""));
		}
	}
	
	/**
	 * Picks the partition whose cleaned mount point is a plain string prefix of the path and has
	 * the most components. On equal depth the first one found is kept, because the comparison is
	 * strict. Example: with matching prefixes of depth 1 and 3, the depth-3 partition wins.
	 * Returns null when nothing matches.
	 */
	protected Partition findPartitionForPath(String path){
		Partition otherPartition = null; 
		int lastPartLength = 0;
		
		for(Iterator i=mountPointParts.keySet().iterator();i.hasNext();){
			Partition candidate = (Partition)i.next();
			String deviceMountPoint = candidate.getDeviceMountPoint().replaceAll(strings[3], "");
			
			if(path.startsWith(deviceMountPoint)){
				if(((String[])mountPointParts.get(candidate)).length > lastPartLength){
					otherPartition = candidate;
					lastPartLength = ((String[])mountPointParts.get(candidate)).length;
				}
			}
		}
		return otherPartition;
	}
	
	/**
	 * Paths are appended without de-duplication, so a path listed twice is backed up twice. A path
	 * with no matching partition aborts initPaths.
	 */
	protected void registerPath(String path) throws ServerException {
		Partition p = findPartitionForPath(path);
		
		if(p == null){
			throw new ServerException(strings[17] + path);
		}
			if(pathsByPartition.get(p) == null){
				pathsByPartition.put(p, new ArrayList());
			}
			
			((List)pathsByPartition.get(p)).add( path );
	}
	
	protected void initPaths() throws ServerException {
		this.loadPartitions();
		
		if(pathsByPartition == null){
			pathsByPartition = new HashMap();
		}
		
		if(visitedPaths == null){
			visitedPaths = new ArrayList();
		}
		// All three lists must be non-null here. Only regular-file paths are also recorded,
		// normalized, in visitedPaths, which is what makes backupPath descend into a matching
		// directory.
		for(Iterator i=regularFiles.iterator();i.hasNext();){
			String path = (String)i.next();
			this.registerPath(path);
			visitedPaths.add(normalizePath(path));
		}
		for(Iterator i=directories.iterator();i.hasNext();){
			String path = (String)i.next();
			this.registerPath(path);
		}	
		for(Iterator i=specialFiles.iterator();i.hasNext();){
			String path = (String)i.next();
			this.registerPath(path);
		}
	}
	
	protected void resolveIncrementals() throws ServerException {
		// Only partitions that already have paths get an incremental. Partitions reached later
		// through re-queued paths are not covered by this loop.
		for(Iterator i=pathsByPartition.keySet().iterator();i.hasNext();){
			Partition part = (Partition)i.next();
			
			incrementalsByPartition.put(part, resolveIncremental(part) );
		}
	}
	
	protected Incremental getLastFinishedIncremental(Partition device) throws ServerException {
		try {
			return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetPartition(backupSet, device);
		} catch (OMException e) {
			throw new ServerException(strings[10] + device.getDevicePath() + "", e);
		} catch (OMNotFoundException e){
			throw new ServerException(strings[9] + device.getDevicePath() + strings[8]);
		}
	}
	
	protected Incremental getBaseIncremental (Partition device, Incremental header) throws ServerException {
		// When the given incremental was taken on this very partition, it is used as is. Otherwise
		// the partition's incremental is looked up by the set, the partition and the given
		// incremental's ID.
		if(header.getDevice().equals(device)){
			return header;
		}
		
		try {
			return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetBySetBaseDeviceIncrementalID(backupSet, device, header.getIncrementalID());
		} catch (OMException e) {
			throw new ServerException(strings[12], e);
		} catch (OMNotFoundException e){
			throw new ServerException(strings[13] + header.getIncrementalID() + strings[11] + device.getDevicePath() + "");
		}
	}
	
}
