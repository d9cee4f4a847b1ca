/*
 * Backs up a fixed list of directories, given as parallel arrays of directory ids and paths, using
 * the states recorded in a CheckedFileList, and always against the local host. The host setters
 * discard what callers pass and force local-host use with no host uuid or name.
 * backupRootDirectory walks the arrays, resolves each directory whose recorded state is non-zero
 * to a handle through the file system, and hands it to the inherited backupDirectory. sendHeader
 * appends the path prefix and suffix to the base header.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.header.InodeIndex;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class CheckedDirectoryWorker extends FileBackupWorker {
	private static Logger logger;
	protected String pathPrefix;
	protected String pathSuffix;
	/**
	 * Read by the same index as dirPaths, so dirPaths must be at least as long as dirIds.
	 */
	protected long[] dirIds;
	/**
	 * Entries are trimmed in place during backupRootDirectory, so the caller's array changes.
	 */
	protected String[] dirPaths;
	private static final String[] messages;

	public CheckedDirectoryWorker(TaskSignal signal, TaskRun run, CheckedFileList checkedFiles,
			String pathPrefix, String pathSuffix,long[] dirIds,String[] dirPaths) {
		super(signal, run, checkedFiles);
		this.pathPrefix=pathPrefix;
		this.pathSuffix=pathSuffix;
		this.dirIds=dirIds;
		this.dirPaths=dirPaths;
	}
	@Override
	public void setHostUuid(UUID hostUuid) {
		// Whatever uuid is passed, the base class receives null.
		super.setHostUuid(null);
	}
	@Override
	public void setHostName(String hostName) {
		super.setHostName(null);
	}

	@Override
	public void configureHost(boolean useLocalHost, UUID hostUuid,
			String hostName) {
		// The arguments are ignored; local host with no uuid or name is always configured.
		super.configureHost(true, null, null);
	}
	@Override
	public void setUseLocalHost(boolean useLocalHost) {
		super.setUseLocalHost(true);
	}
	@Override
	protected void backupRootDirectory() throws ServerException, InterruptedException {
		// Read once, so a change to stopFlag during the loop does not affect this run.
		int flag = TaskWorker.stopFlag;
		InodeIndex directory;
		Inode dir=null;
		String path;
		for (int i=0;i<dirIds.length;i++) {
			// While the captured flag is zero, entries with no path are skipped.
			if(dirPaths[i]==null && flag==0){
				continue;
			}
			dirPaths[i]= dirPaths[i].trim();
			if(!dirPaths[i].endsWith("")){
				dirPaths[i]+="";
			}
			// Only path-based workers pass the directory path on; others pass an empty string.
			if (isPathBased()) {
				path = dirPaths[i];
			} else {
				path = "";
			}
			// A zero state means the directory is not backed up; any other state is passed
			// unchanged to backupDirectory.
			if (this.checkedFiles.getDirState(dirIds[i]) != 0x0000) {
				if (logger.isDebugEnabled()) {
					logger.debug(messages[5]+ dirPaths[i]);
				}
				directory=new InodeIndex(dirIds[i]);
				try {
					dir = this.fileSystem.toHandle(directory);
				} catch (Exception e) {
					// The message interleaves table entries with the path, directory index,
					// incremental id, set id and device, in that order.
					StringBuilder sb=new StringBuilder();
					sb.append(messages[3]);
					sb.append(path);
					sb.append(messages[4]);
					sb.append(directory);
					sb.append(messages[2]);
					sb.append(this.incrementalID);
					sb.append(messages[1]);
					sb.append(this.setID);
					sb.append(messages[0]);
					sb.append(this.device);
					logError(sb.toString(), e);
					// With the flag at zero, a directory whose handle cannot be resolved is
					// skipped after logging.
					if(flag==0){
						continue;
					}
				}
				backupDirectory(directory, path, dir, this.checkedFiles.getDirState(dirIds[i]),
						false);
			}
			if(flag!=0){
				break;
			}
		}
	}
	@Override
	protected long getRequestCode() {
		return 0xe1e7edf5L;
	}
	@Override
	protected void sendHeader() throws ServerException {
		super.sendHeader();
		// Each string is written as an int byte count followed by its bytes in the platform
		// default charset, prefix first; for example "ab" goes out as 2 then two bytes.
		this.agentWriter.writeInt(this.pathPrefix.getBytes().length);
		this.agentWriter.writeBytes(this.pathPrefix.getBytes());
		this.agentWriter.writeInt(this.pathSuffix.getBytes().length);
		this.agentWriter.writeBytes(this.pathSuffix.getBytes());
	}
	// Decodes the message table.
	static {
		// Each pass of the outer loop turns encoded into chars, XORs characters with a key that
		// cycles through five values by position, interns the result and stores it at index; step
		// then moves index on until all six slots are filled.
		String[] decoded=new String[6];
		int index=0;
		String encoded="";
		int step=-1;
		decode: while (true) {
			char[] chars=encoded.toCharArray();
			int length=chars.length;
			int pos=0;
			boolean pending=length==1;
			while (true) {
				if(pending){
					int key;
					switch(pos%5){
						case 0:
							key=30;
							break;
						case 1:
							key=81;
							break;
						case 2:
							key=120;
							break;
						case 3:
							key=45;
							break;
						default:
							key=26;
							break;
					}
					chars[pos]=(char)(chars[pos]^key);
					pos++;
					pending=false;
					continue;
				}
				if(length<=pos){
					String s=new String(chars).intern();
					switch(step){
						case 0:
							decoded[index]=s;
							index=2;
							encoded="";
							step=1;
							continue decode;
						case 1:
							decoded[index]=s;
							index=3;
							encoded="";
							step=2;
							continue decode;
						case 2:
							decoded[index]=s;
							index=4;
							encoded="";
							step=3;
							continue decode;
						case 3:
							decoded[index]=s;
							index=5;
							encoded="";
							step=4;
							continue decode;
						case 4:
							decoded[index]=s;
							break decode;
						default:
							decoded[index]=s;
							index=1;
							encoded="";
							step=0;
							continue decode;
					}
				}
				pending=true;
			}
		}
		messages=decoded;
		logger= Logger.getLogger(CheckedDirectoryWorker.class.getName());
	}
}
