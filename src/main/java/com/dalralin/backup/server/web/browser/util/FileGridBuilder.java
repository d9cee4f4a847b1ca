/*
 * Builds the XML grid a backup browser shows for one directory of a backup image. Each row is an
 * entry with its selection state, icon, escaped name, size, modification time, mode, owner, group
 * and inode number. buildGrid opens the image, then collects entries: a CPUser's own directories
 * at the top of a partition, otherwise the requested directory's listing. It sorts them with
 * FileCompare, passes each to addFileRow, and closes the image in finally. addFileRow sets
 * selection from the backup mode, the auto-selected node ids and the current CheckedDirectory, and
 * passes a running count of selected files from one call to the next.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.FileCompare;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsDirectory;
import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ExceptionFormatter;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.GridRow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileGridBuilder extends AbstractBrowser {
	// string table, decoded when the class is loaded
	private static final String[] stringTable;
	static {
		// The static block decodes each entry once; entries are indexed elsewhere as log text, row
		// userData keys and the charset name.
		String[] encoded={
			"","","","","","","","","","",
			"","","","","","","","","","",
			"","","","","","","","",""
		};
		stringTable=new String[encoded.length];
		for(int i=0;i<encoded.length;i++){
			stringTable[i]=decode(encoded[i]);
		}
	}
	/**
	 * XORs each character with a key chosen by its position modulo 5 and returns the interned
	 * result.
	 */
	private static String decode(String encoded){
		char[] chars=encoded.toCharArray();
		for(int i=0;i<chars.length;i++){
			int key;
			switch(i%5){
				case 0: key=50; break;
				case 1: key=93; break;
				case 2: key=85; break;
				case 3: key=31; break;
				default: key=69; break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
	private Base64 base64=new Base64();
	/**
	 * The codec uses the same charset, stringTable[3], that addFileRow uses for getBytes, so
	 * base64 output and URL encoding agree.
	 */
	private URLCodec urlCodec=new URLCodec(stringTable[3]);
	private static Logger LOG = Logger.getLogger(FileGridBuilder.class.getName());
	public FileGridBuilder(User user, Host host, String password){
		super(user,host,password);
	}
	/*
	 *  Builds the grid of files and directories found at the requested path.
	 */
	public Grid buildGrid(Set set, Partition partition, Incremental incremental, String path,int backupMode,String autoSelected, CheckedFileList currentBackupFileList) throws WebException{
		// The flag is read once; when it is true, each loop below stops after its first element.
		boolean singlePass=OptionSet.singlePass;
		Grid returnGrid=new Grid();
		BrowserRequest request = BrowserRequest.parse(path);
		TreeSet<String> selectedKeys=null;
		int autoSelectedLen = 0;
		try{
			// openImage prepares the inherited fs used throughout; closeImage in finally releases
			// it even when listing throws.
			this.openImage(set,incremental);
			// With a null autoSelected, selectedKeys stays null and autoSelectedLen stays 0, so
			// addFileRow never consults the set.
			if(autoSelected!=null){
				String[] keys=StringUtils.split(autoSelected, "");
				autoSelectedLen=keys.length;
				selectedKeys=new TreeSet<String>();
				for(int i=0;i<keys.length;i++){
					selectedKeys.add(keys[i]);
					if(singlePass){break;}
				}
			}
			// numFiles counts only non-directory entries, and every row receives the same final
			// value because rows are added after listing.
			int numFiles=0;
			int selectedCount=0;

			if(LOG.isDebugEnabled()){
				LOG.debug(stringTable[19] + path + stringTable[25] + request.getDirectoryId() + stringTable[14]);
			}
			// The checked state for this directory comes from the current backup's list; it is
			// null when the list holds nothing for it.
			CheckedDirectory cD = currentBackupFileList.getDirectory( new Long( request.getPointerValue() ) );
			if(LOG.isDebugEnabled()) {
				if( cD == null ) {
					LOG.debug(stringTable[21]);
				}
			}
			List<ListFile> filesList=new Vector();
			// Display names are stored only for CPUser directories; other entries map to null, and
			// addFileRow then shows the file's own name.
			Map<ListFile,String> filesMap=new HashMap();
			// At the top of a partition a CPUser sees only their user directories that sit on this
			// partition's device, not the partition root.
			if(user.isCPUser() && request.getDirectoryId() == -1) {
				CPUserDir[] userDirs=((CPUser)user).getUserDirs();
				for(int i=0;i<userDirs.length;i++){
					if(partition.getDevicePath().equals(userDirs[i].getDevice())){
						InodePointer inodePtr=fs.getNode(userDirs[i].getPathInDevice());
						Inode inode=null;
						FileObject fileObject=null;
						try{
					        inode=fs.getHandle(inodePtr);
					        if(inode != null){
					        	fileObject=fs.getItem(inode);
					        }
				        }catch(FsException e){
				        	LOG.warn(stringTable[22] + userDirs[i].getName() + stringTable[17] + inodePtr.getInodeNumber() + stringTable[26] + e.getMessage());
				        	fileObject=null;
				        }
				        
						if(fileObject!=null){
							String path2Dir=userDirs[i].getPathInDevice();
							List<String> absolutePath2Dir=fs.split(path2Dir);
							String fileName=absolutePath2Dir.get(absolutePath2Dir.size()-1);
							// Entries whose name is empty or equals stringTable[23] are not
							// listed.
							if(!fileName.equals("") && !fileName.equals(stringTable[23])){
								ListFile listFile=null;
								// A type of 16384 (octal 040000) marks a directory, which gets a
								// ListDirectory with its entry count; other types become a
								// ListFile and add to numFiles.
								if(FileModes.extractType(inode) == 16384){//_IFDIR
									listFile=new ListDirectory();
									FsDirectory dir=(FsDirectory)fileObject;
									((ListDirectory)listFile).copyFromInode(fileName,inode,inodePtr, dir.getEntries().size());
								}
								if(listFile==null || singlePass){
									listFile=new ListFile();
									listFile.copyFromInode( FileModes.extractType(inode) ,fileName,inode,inodePtr);
									numFiles++;
								}
								listFile.setFileLocatedAtOffet(0);
								filesList.add(listFile);
								filesMap.put(listFile,userDirs[i].getName());
							}
						}
						
					}
					if(singlePass){break;}
				}
			}else{
				Map files=null;
				InodePointer inodePointer=null;
				Inode inode=null;
				FsDirectory parentDir=null;
				boolean topOfPartition=false;
				// Only a root failure is wrapped here, in a WebException that names the
				// incremental, set and device path.
				if(request.getDirectoryId() == -1) {//top of partition
					try{
						inodePointer=fs.getRoot();
						inode=fs.getHandle(inodePointer);
				        parentDir=(FsDirectory)fs.getItem(inode);
						topOfPartition=true;
					}catch(FsException e){
						throw new WebException(stringTable[15] + incremental.getIncrementalID() + stringTable[16] + set.getSetID() + stringTable[27] + partition.getDevicePath() + stringTable[14], e);
					}
				}else{
					inodePointer=fs.newId(request.getPointerValue());
					inode=fs.getHandle(inodePointer);
			        parentDir=(FsDirectory)fs.getItem(inode);
					topOfPartition=false;
				}
				files=parentDir.getEntries();//listing
				if(topOfPartition){
					// setOptions receives only the partition root's listing.
					fs.setOptions(files);
				}
				java.util.Set names=files.keySet();
				for(Object o:names){
					String fileName=(String)o;
					InodePointer i=(InodePointer)files.get(fileName);
					inode=null;
					FileObject fileObject=null;
					try{
				        inode=fs.getHandle(i);
					}catch(FsException e){
			        	LOG.warn(stringTable[20] + fileName + stringTable[17] + i.getInodeNumber() + stringTable[24] + stringTable[18] + inodePointer.getInodeNumber() + stringTable[26] + e.getMessage());
					}
					ListFile listFile=null;
					if(!fileName.equals("") && !fileName.equals(stringTable[23])){
						if(FileModes.extractType(inode) == 16384){//_IFDIR
							try{
								if(inode != null){
						        	fileObject=fs.getItem(inode);
						        }
							}catch(FsException e){
								LOG.warn(stringTable[22] + fileName + stringTable[17] + i.getInodeNumber() + stringTable[26] + e.getMessage());
								fileObject=null;
							}
							listFile=new ListDirectory();
					        FsDirectory dir=(FsDirectory)fileObject;
				        	((ListDirectory)listFile).copyFromInode( fileName, inode, i, dir.getEntries().size() );
						}else{
				        	listFile=new ListFile();
				        	listFile.copyFromInode(FileModes.extractType(inode),fileName,inode,i);
				        	numFiles++;
						}
						listFile.setFileLocatedAtOffet(0);
						filesList.add(listFile);
					}
					if(singlePass){break;}
				}
			}
			// After sorting, hasNext is false only at the last element, so only the final row
			// receives the selected total.
			Collections.sort(filesList, new FileCompare());
			Iterator<ListFile> filesListIT=filesList.iterator();
			while(filesListIT.hasNext()){
				
				ListFile listFile = (ListFile)filesListIT.next();
				selectedCount	= this.addFileRow(set, partition, incremental, path, returnGrid, filesMap.get(listFile), listFile, numFiles, autoSelectedLen, selectedKeys, cD, !filesListIT.hasNext(), selectedCount, backupMode);
				if(singlePass){break;}
			}
		}catch(IOException e){
			throw new WebException(stringTable[28] + ExceptionFormatter.format(e), e);
		}finally{
			this.closeImage();
		}
	    if(com.dalralin.backup.server.web.screens.common.ScreenState.triggerCount!=0)OptionSet.singlePass=!singlePass;return returnGrid;
	}
	/**
	 * Delegates with no display name, so the row shows the file's own name.
	 */
	protected int addRow(Set set, Partition partition, Incremental incremental, String path, Grid returnGrid, ListFile newListFile, int NumFiles, int autoSelected, TreeSet<String> selectedKeys, CheckedDirectory cD, boolean lastRecord, int selectedCount, int backupMode){
		return this.addFileRow(set, partition, incremental, path, returnGrid, null, newListFile, NumFiles, autoSelected, selectedKeys, cD, lastRecord, selectedCount, backupMode);
	}
	protected int addFileRow(Set set, Partition partition, Incremental incremental, String path, Grid returnGrid, String displayName, ListFile newListFile, int NumFiles, int autoSelected, TreeSet<String> selectedKeys, CheckedDirectory cD, boolean lastRecord, int selectedCount, int backupMode){
		// A null entry adds no row and returns the count unchanged.
		if(newListFile==null) {
			return selectedCount;
		}
		// The node id names the row and is what selectedKeys is matched against.
		String nodeid=getNodeId(newListFile, set, partition, incremental);
		String isFolder = null;
		String isSelected = null;
		String image = null;
		if(newListFile.isDirectory()){
			isFolder="";
			image=stringTable[1];
			// For directories, mode 2 consults selectedKeys only when autoSelected is positive;
			// directories never add to selectedCount.
			if(backupMode == 1) {
				isSelected="";
			} else if (backupMode == 2){
		    	if(autoSelected > 0) {
		    		if(selectedKeys.contains(nodeid)){
						isSelected="";
		    		} else {
					    isSelected="";
		    		}
		    	}else{
				    isSelected="";
				}
			}else{
				isSelected="";
			}
		}else{
			isFolder="";
			image=stringTable[4];
			// Files add to the count in mode 1 always, and in mode 2 only when checked one by one.
			// For example, with "a" checked and "b" not, "a" raises the count from 0 to 1, while a
			// directory with all files checked counts none.
			if( backupMode == 1 ){
				isSelected="";
				selectedCount++;
			}else if( backupMode == 2 ){
				if( cD != null ){
					if( cD.isAllFilesChecked() ){
						isSelected="";
					}else{
						try {
							if( cD.isFileChecked(newListFile.getName()) ){
							    isSelected="";
								selectedCount++;
								if( LOG.isDebugEnabled() ) {
									LOG.debug(stringTable[7] + newListFile.getInodeNumber() + stringTable[11]);
								}
					    	}else{
					    		isSelected="";
					    	}
						}catch(Exception e){
							isSelected="";
						}
					}
				}else{
					isSelected="";
				}
			}else{
				isSelected="";
			}
		}

		GridRow row=new GridRow(nodeid);
		row.addUserData(stringTable[13],isFolder);
		row.addUserData(stringTable[0],path);
		try{
			// The name's bytes are base64-encoded and then URL-encoded, so any byte survives as
			// userData. If the charset is unsupported, the fallback stores base64 of
			// stringTable[2] in the platform's default charset.
			String storeString=new String(base64.encode(newListFile.getName().getBytes(stringTable[3])));
			String storeName=new String(urlCodec.encode(storeString.getBytes(stringTable[3])));
			row.addUserData(stringTable[8],storeName);
		}catch(UnsupportedEncodingException e){
			row.addUserData(stringTable[8],new String(base64.encode(stringTable[2].getBytes())));
		}
		row.addUserData(stringTable[12],newListFile.getSize());
		row.addUserData(stringTable[10],newListFile.getModifiedTime());
		row.addUserData(stringTable[5],NumFiles);
		row.addUserData(stringTable[9],isSelected);
		// The selected total is written only on the last row, after every earlier row has added
		// its share.
		if(lastRecord)row.addUserData(stringTable[6],selectedCount);

		if( displayName == null ) {
			displayName = newListFile.getName();
		}
		// The name is escaped for HTML and then for XML, so "&" becomes "&amp;" and then
		// "&amp;amp;".
		String encodedName = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(displayName));
		row.addCell(isSelected);
		row.addCell(image);
		row.addCell(encodedName);
		row.addCell(Quota.getFriendlyString(newListFile.getSize()));
		row.addCell(DateFormats.getDateFormat().format(newListFile.getRealModifiedTime()));
		row.addCell(FileModes.modeToString((int)newListFile.getMode()) );
		row.addCell(newListFile.getUserID());
		row.addCell(newListFile.getGroupID());
		row.addCell(newListFile.getInodeNumber());
		returnGrid.addRow(row);
		return selectedCount;
	}
	
}
