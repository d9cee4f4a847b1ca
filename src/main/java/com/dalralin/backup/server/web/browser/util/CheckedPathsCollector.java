/*
 * Sorts the checked entries of a CheckedFileList into three lists of paths, each prefixed with the
 * partition's mount point: fully checked directories, other checked directories, and single files.
 * The result is exposed as a CheckedFileListPaths. All the work happens in the constructor, which
 * stores the selection context and then runs collectPaths. collectPaths opens a FileSystemSession,
 * gives it to the file list as its reader, sets the root directory (key -1) as the current
 * directory, and pulls entries with getNextChecked until it returns null. The session is closed in
 * a finally block.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CheckedPathsCollector {
	private static Logger LOG = Logger.getLogger(CheckedPathsCollector.class.getName());
	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	private String path;
	private CheckedFileList fileList;
	private CheckedFileListPaths paths;
	// decoded when the class is loaded
	private static final String stringTable;
	static {
		// Each character is XORed with a key chosen by its position modulo 5, and the interned
		// result is the regex that collectPaths replaces with "/" in the mount point.
		char[] chars="".toCharArray();
		for(int i=0;i<chars.length;i++){
			int key;
			switch(i%5){
				case 0: key=29; break;
				case 1: key=50; break;
				case 2: key=2; break;
				case 3: key=98; break;
				default: key=118; break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		stringTable=new String(chars).intern();
	}
	public CheckedPathsCollector(Host host, Set set, Partition partition, Incremental incremental, String path, CheckedFileList fileList) throws ServerException{
		this.host=host;
		this.set=set;
		this.partition=partition;
		this.incremental=incremental;
		this.path=path;
		this.fileList=fileList;
		collectPaths();
	}
	public CheckedFileListPaths getPaths(){
		return paths;
	}
	private void collectPaths() throws ServerException{
		// The flag is read once from the shared OptionSet; when it is true, the loop below stops
		// after the first checked entry.
		boolean singlePass=OptionSet.singlePass;
		FileSystemSession fs=null;
		List recursiveDirs=new ArrayList();
		List nonRecursiveDirs=new ArrayList();
		List files=new ArrayList();
		
		// The incremental's device must be a Partition, or the cast throws ClassCastException.
		String mountPoint=((Partition)Partition.class.cast(incremental.getDevice())).getDeviceMountPoint();
		mountPoint=mountPoint.replaceAll(stringTable,"/");
		// Dropping a trailing slash keeps joins to a single separator: a mount point "/home/"
		// becomes "/home", so a checked entry "a/b" gives "/home/a/b".
		if(mountPoint.endsWith("/"))mountPoint=mountPoint.substring(0,mountPoint.length()-1);
		try{
			fs=new FileSystemSession(this.host, this.set,this.partition,this.incremental,this.path);
			fs.open();
			// The file list reads through this session, so it must be set before getNextChecked is
			// called.
			this.fileList.setDiskSafeFileReader(fs);

			InodePointer root=fs.getRoot();
			Inode rootInode;
			rootInode=fs.toHandle(root);
			fs.attach(fs.getDirectory(rootInode));
			
			// -1L is the file list's key for the partition root, and a state of 1 marks everything
			// under the root as checked.
			int rootState=this.fileList.getDirState(-1L);
			CheckedDirectory checkedRoot= null;
			if (this.fileList.getDirectory( -1L ) != null) {
				checkedRoot= this.fileList.getDirectory( -1L );
			} else {
				checkedRoot= new CheckedDirectory( -1L );
			}
			checkedRoot.setPath("");
			checkedRoot.setInode(rootInode);
			checkedRoot.setInodePtr(root);
			if(rootState==1){
				checkedRoot.setAllFilesChecked(true);
			}
			// getNextChecked walks from the current directory, so the root must be set before the
			// first call.
			this.fileList.setCurrentDirectory(checkedRoot);
			
			CheckedFile f=fileList.getNextChecked();

			String lastRecursiveDir = null;
			while(f!=null){
				// entries below the last fully checked directory are already covered by it
				if((null==lastRecursiveDir) ||
						(!f.getPath().startsWith(lastRecursiveDir))
				){
					// An entry counts as recursive only if it is a directory whose inode the file
					// list reports as fully checked.
					boolean recursive=(f instanceof CheckedDirectory) && this.fileList.isDirCheckedFull( f.getInodePtr().getInodeNumber() );
					if(recursive){//Recursive
						recursiveDirs.add(mountPoint+"/"+f.getPath());
						lastRecursiveDir = f.getPath();
					}
					// A partly checked directory is listed without recursion and clears
					// lastRecursiveDir, so entries after it are no longer skipped; in single-pass
					// mode a fully checked directory goes into both lists.
					if(!recursive || singlePass){
						if(f instanceof CheckedDirectory){
							nonRecursiveDirs.add(mountPoint+"/"+f.getPath());
							lastRecursiveDir = null;
						}else if(!(f instanceof CheckedDirectory) &&
								((null==lastRecursiveDir) || (!f.getPath().startsWith(lastRecursiveDir)))
						){
							files.add(mountPoint+"/"+f.getPath());
						}
					}
				}
				f=fileList.getNextChecked();
				if(singlePass){break;}
			}
			paths=new CheckedFileListPaths(recursiveDirs, nonRecursiveDirs, files);
		}finally{
			if(fs!=null){
				fs.close();
			}
		}
	}
}
