package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BackupFile;
import com.dalralin.backup.server.filelayer.index.CachedFile;
import com.dalralin.backup.server.filelayer.extent.BlockWriter;
import com.dalralin.backup.server.filelayer.config.CryptoKeyFactory;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayerStatsPrinter;
import com.dalralin.backup.server.filelayer.partition.FileLayerFactory;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.partition.Reader;
import com.dalralin.backup.server.filelayer.list.FileList;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.ListSymLink;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FileEntry;
import com.dalralin.backup.server.fs.block.FileSystemStream;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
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
import com.dalralin.backup.server.web.screens.ScreenConfig;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileListWorker extends TaskWorker{

	private static Logger logger;
	private static final String[] messages;
	static{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		messages = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			messages[i] = decode(encoded[i]);
		}
		logger = Logger.getLogger(FileListWorker.class.getName());
	}
	
	protected long incrementalId;
	protected Incremental incremental;
	
	protected long setId;
	protected Set set;
	
	protected String partitionId;
	protected Partition partition;
	
	protected CachedFile cachedFile;
	protected BlockWriter blockWriter;
	protected Reader blockCodec;
	
	protected FileList fileList;
	protected ListFile listFile;
	
	protected Host host;
	protected File setDir;
	
	protected String password;
	protected QuotaTracker quota;
	
	protected FileSystem fileSystem;
	
	protected long entryCount;

	public FileListWorker(TaskSignal signal, TaskRun run,long incrementalId, long setId,String partitionId, String password){
		super(signal,run);
		this.incrementalId = incrementalId;
		this.setId = setId;
		this.partitionId = partitionId;
		this.password = password;
	}

	// messages are stored masked with a repeating five-value XOR key
	private static String decode(String value){
		char[] chars = value.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
				case 0:
					key = 97;
					break;
				case 1:
					key = 63;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		int flag = TaskWorker.stopFlag;
		try {
			host = this.run.getHost();

			try {
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId,host);
			}catch(OMException e) {
				String message = messages[41];
				ServerException wrapper = new ServerException(message,e);
				logger.error(new TaskLog4JMsg(this.run.getTaskRunID(),wrapper.getMessage()));
				throw wrapper;
			}catch(OMNotFoundException e){
				String message = messages[39]+setId+messages[34];
				ServerException wrapper = new ServerException(message,e);
				logger.error(new TaskLog4JMsg(this.run.getTaskRunID(),wrapper.getMessage()));
				throw wrapper;
			}
	
			quota = new QuotaTracker(signal, set);
			this.signal.checkInterrupt();
			
			try {
				// get the directory where the incrementals (and their filelists) are stored
				setDir = PartitionFileLayer.getSetDir(host, set, set.getStorageDisk(), true);
			}catch (FileLayerException e){
				logger.error(new TaskLog4JMsg(this.run.getTaskRunID(),messages[42]+setId+messages[1]));
				logger.error(new TaskLog4JMsg(this.run.getTaskRunID(),e.getMessage()));
				throw e;
			}
	
			try {
				partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionId, host);
			}catch(OMException e){
				throw new ServerException(messages[47]+partitionId+messages[1],e);
			}catch(OMNotFoundException e){
				throw new ServerException(messages[36]+partitionId+messages[34],e);
			}
	
			try {
				incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalId, set, partition);
			}catch(OMException e){
				throw new ServerException(messages[37]+incrementalId +messages[51]+setId+messages[1],e);
			}catch(OMNotFoundException e){
				throw new ServerException(messages[35]+incrementalId+messages[51]+setId+messages[34],e);
			}
			
			if(!incremental.isIncrementalFinished()){
				throw new ServerException(messages[35]+incrementalId+messages[14]+setId+messages[46]+partitionId+messages[33]);
			}
			if(incremental.isPartiallyDeleted()){
				throw new ServerException(messages[35]+incrementalId+messages[14]+setId+messages[46]+partitionId+messages[40]);
			}
			

			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),messages[43]+setId+messages[6]+partition.getDevicePath()+messages[45]+incrementalId+messages[1]));

			
			if (incremental.isFileListCreated()){
				try {
				incremental.setFileListCreated(false);
				incremental.save();
				}catch(OMException e){
					throw new ServerException(messages[50]+incrementalId+messages[51]+setId+messages[1],e);
				}
			}
		
			this.signal.checkInterrupt();
						 	
			buildFileList();
	
			this.signal.checkInterrupt();
			try {
				incremental.setFileListCreated(true);
				incremental.save();
			}catch(OMException e){
				throw new ServerException(messages[50]+incrementalId+messages[51]+setId+messages[1],e);
			}
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),messages[48]+entryCount+messages[44]+setId+messages[6]+partition.getDevicePath()+messages[45]+incrementalId+messages[1]));
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(),messages[38]+setId+messages[6]+partition.getDevicePath()+messages[45]+incrementalId+messages[1]));
		}catch(ServerException e){
			if(logger.isDebugEnabled()){
				logger.debug(messages[49]);
			}
			throw e;
		}finally{
			if(this.quota != null){
				this.quota.close();
			}
		}
		if(ScreenConfig.Flags.mode != 0){
			flag++;
			TaskWorker.stopFlag = flag;
		}
	}
	
	private void buildFileList() throws ServerException, InterruptedException {
		BackupFile backupFile = null;
		FileSystemStream reader = null;
		PartitionFileLayer fileLayer = FileLayerFactory.getInstance().open(host, set, partition, true);
		try {
			File file;
			try {
				file = new File(setDir, incremental.getFileName()+messages[24]);
			}catch(NullPointerException e){
				throw new ServerException(messages[25],e);
			}
			deleteExistingFile(file);
			backupFile = new BackupFile(file, messages[12], false);
			blockWriter = new BlockWriter(fileLayer);
			blockCodec = new Reader(fileLayer);
			cachedFile = fileLayer.getChecker().open(incremental);
			fileList = new FileList(backupFile);
			if(logger.isDebugEnabled()){
				blockCodec.enableStats();
				blockWriter.enableStats();
			}
			try {
				backupFile.setLength(0L);
			}catch(IOException e){
				throw new FileLayerException(messages[20]);
			}
			this.signal.checkInterrupt();
			try {
				fileList.create(set.getSetID(), incremental.getIncrementalID(), quota);
			}catch(UtilException e){
				throw new ServerException(e);
			}
			this.signal.checkInterrupt();
			if(set.isUsingEncryption()){
				try {
					CryptoKey key = CryptoKeyFactory.create(set, password.toCharArray());
					reader = new FileSystemStream(cachedFile, blockWriter, blockCodec, key);
				}catch(Exception e){
					throw new ServerException(messages[19],e);
				}
			}else {
				try {
					reader = new FileSystemStream(cachedFile, blockWriter, blockCodec);
				}catch(InvalidArgumentException e){
					throw new ServerException(e);
				}
			}
			try {
				fileSystem = partition.getFileSystem();
				fileSystem.init(reader);
			}catch(Exception e){
				throw new ServerException(messages[16]+incrementalId+messages[8]+setId+messages[6]+partitionId+messages[1],e);
			}
			InodePointer rootPointer;
			Inode rootInode;
			FsDirectory rootDir;
			try {
				rootPointer = fileSystem.getRoot();
				rootInode = fileSystem.getHandle(rootPointer);
				rootDir = (FsDirectory)fileSystem.getItem(rootInode);
			}catch(IOException e){
				logger.error(new TaskLog4JMsg(this.run.getTaskRunID(),e.getMessage()));
				throw new ServerException(messages[9]+incrementalId+messages[14]+setId+messages[6]+partitionId+messages[1],e);
			}
			listFile = new ListFile();
			this.signal.checkInterrupt();
			entryCount = 0L;
			writeDirectory(partitionId, rootDir, rootInode, rootPointer, true);
			if(logger.isDebugEnabled()){
				logger.debug(new TaskLog4JMsg(this.run.getTaskRunID(),messages[23]+blockCodec.getCount()+messages[1]));
				FileLayerStatsPrinter.print(blockCodec.getStats(), logger, 25);
				logger.debug(new TaskLog4JMsg(this.run.getTaskRunID(),messages[15]+blockWriter.getCount()+messages[1]));
				FileLayerStatsPrinter.print(blockWriter.getStats(), logger, 25);
				logger.debug(messages[21]+cachedFile.getBlockCount()+messages[1]);
			}
		}finally{
			if(reader != null){
				try {
					reader.close();
				}catch(IOException e){
					logger.error(messages[18],e);
				}
			}
			if(blockWriter != null){
				try {
					blockWriter.close();
				}catch(Throwable e){
					logger.error(messages[22],e);
				}
			}
			if(blockCodec != null){
				try {
					blockCodec.close();
				}catch(Throwable e){
					logger.error(messages[11],e);
				}
			}
			if(cachedFile != null && fileLayer != null){
				try {
					fileLayer.getChecker().release(cachedFile);
				}catch(Throwable e){
					logger.error(messages[7],e);
				}
			}
			if(fileList != null){
				try {
					fileList.close();
				}catch(Throwable e){
					logger.error(messages[13],e);
				}
			}
			try {
				if(backupFile != null){
					backupFile.close();
				}
			}catch(Throwable e){
				logger.error(messages[17],e);
			}
			if(fileLayer != null){
				try {
					FileLayerFactory.getInstance().release(fileLayer);
				}catch(Throwable e){
					logger.error(messages[10],e);
				}
			}
		}
	}

	private long writeEntry(String path, Inode inode, InodePointer pointer) throws ServerException, InterruptedException {
		long offset = -1L;
		this.signal.checkInterrupt();
		int type = FileModes.extractType(inode);
		// 16384 is the directory type, 40960 the symbolic link type
		if(type == 16384){
			try {
				if(logger.isTraceEnabled()){
					logger.trace(messages[5]+path+messages[1]);
				}
				offset = writeDirectory(path, (FsDirectory)fileSystem.getItem(inode), inode, pointer);
			}catch(FsException e){
				logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(),messages[4]+path+messages[2]+pointer.getInodeNumber()+messages[0]+e.getMessage()));
			}catch(IOException e){
				throw new ServerException(messages[4]+path+messages[2]+pointer.getInodeNumber()+messages[0]+e.getMessage(),e);
			}
		}else {
			ListFile file;
			if(type == 40960){
				ListSymLink link = new ListSymLink();
				FileEntry symLink;
				try {
					symLink = (FileEntry)fileSystem.getItem(inode);
				}catch(Exception e){
					throw new ServerException(messages[3]+path+messages[1],e);
				}
				if(symLink == null){
					throw new ServerException(messages[3]+path+messages[1],new NullPointerException());
				}
				link.copyFromInode(path, inode, pointer, symLink.getLinkTarget());
				file = link;
			}else {
				listFile.copyFromInode(FileModes.extractType(inode), path, inode, pointer);
				file = listFile;
			}
			offset = fileList.writeFile(file);
		}
		entryCount += 1L;
		return offset;
	}

	private long writeDirectory(String path, FsDirectory dir, Inode inode, InodePointer pointer) throws ServerException, InterruptedException {
		return writeDirectory(path, dir, inode, pointer, false);
	}

	private long writeDirectory(String path, FsDirectory dir, Inode inode, InodePointer pointer, boolean isRoot) throws ServerException, InterruptedException {
		int flag = TaskWorker.stopFlag;
		Inode childInode = null;
		InodePointer childPointer = null;
		this.signal.checkInterrupt();
		Map map = dir.getEntries();
		if(isRoot){
			fileSystem.setOptions(map);
		}
		List list = new Vector<>();
		list.addAll(map.keySet());
		ListDirectory directory = new ListDirectory();
		directory.copyFromInode(path, inode, pointer, list.size());
		long offset = fileList.writeFile(directory);
		if(!path.equals("") && !path.equals(messages[27])){
			Iterator iterator = list.iterator();
			do {
				if(!iterator.hasNext()){
					return offset;
				}
				boolean skipped = false;
				String name = (String)iterator.next();
				try {
					childPointer = (InodePointer)map.get(name);
					if(logger.isTraceEnabled()){
						logger.trace(messages[31]+name+messages[32]+childPointer.getInodeNumber()+messages[1]);
					}
					if(childPointer == null){
						throw new ServerException(messages[29]+name+messages[1]);
					}
					childInode = fileSystem.getHandle(childPointer);
					if(childInode == null){
						throw new ServerException(messages[29]+name+messages[28]+childPointer.getInodeNumber()+messages[1]);
					}
				}catch(FsException e){
					logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(),messages[30]+path+messages[2]+pointer.getInodeNumber()+messages[0]+e.getMessage()));
					skipped = true;
				}catch(IOException e){
					throw new ServerException(messages[30]+path+messages[28]+pointer.getInodeNumber()+messages[0]+e.getMessage()+"",e);
				}
				long childOffset;
				if(!skipped){
					childOffset = writeEntry(name, childInode, childPointer);
					if(flag != 0){
						childOffset = 4294967295L;
					}
				}else {
					childOffset = 4294967295L;
				}
				fileList.writeNextInodeOffset(directory, childOffset);
			}while(flag == 0);
		}
		return offset;
	}

	public void deleteExistingFile(File file) throws ServerException {
		QuotaTracker tracker = null;
		try {
			if(file.exists()){
				tracker = new QuotaTracker(this.signal, set, true);
				long length = file.length();
				if(!file.delete()){
					throw new ServerException(messages[26]+file.getAbsolutePath());
				}
				tracker.release(length);
			}
		}finally{
			if(tracker != null){
				tracker.close();
			}
		}
	}
}
