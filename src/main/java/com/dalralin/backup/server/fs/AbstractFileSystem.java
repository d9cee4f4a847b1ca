/*
 * Resolves slash-style paths to inode pointers for any file system that supplies its own root,
 * inode loading and item loading. A path string is split into non-empty components, and walk
 * starts at the root and, for each component, loads the current inode and its item, requires a
 * directory, and follows the entry with that name. The static open method tries three file system
 * types on one stream in a fixed order and returns the first whose init succeeds. Exception and
 * log messages come from a private string table built once by the static initializer.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.blockstore.BlockStoreReader;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreStream;
import com.dalralin.backup.server.fs.alternate.AlternateFileSystem;
import com.dalralin.backup.server.fs.header.BlockFileSystem;
import com.dalralin.backup.server.fs.btree.TreeFileSystem;
import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

public abstract class AbstractFileSystem implements FileSystem {
	protected static Logger log = Logger.getLogger(AbstractFileSystem.class
			.getName());

	@Override
	public abstract FsRecord init(BlockSource entry) throws FsException,
			IOException;

	@Override
	public abstract void init() throws IOException;

	@Override
	public abstract InodePointer getRoot();

	@Override
	public InodePointer getNode(String name) throws FsException, IOException {
		// splitPath gives the component list and walk follows it from the root; a null result,
		// meaning a component was not found, becomes an FsException whose message starts with the
		// requested name.
		ArrayList paths = splitPath(name);
		InodePointer handle = walk(paths);
		if (handle == null) {
			throw new FsException("" + name
					+ strings[1]);
		}
		return handle;
	}

	@Override
	public InodePointer walk(List paths) throws IOException, FsException {
		// An empty component list skips the loop and returns this root unchanged, so an empty path
		// resolves to the root.
		InodePointer ss = getRoot();
		if (ss == null) {
			log.warn(strings[8]);
		}
		// The raw list is cast to List<String>, so every element must be a String or the loop
		// fails with ClassCastException.
		for (String sss : (List<String>)paths) {
			log.warn(strings[7] + sss);
			Inode handle = getHandle(ss);
			if (handle == null) {
				log.warn(strings[10]);
			}
			FileObject object = getItem(handle);
			if (object == null) {
				log.warn(strings[5]);
			}
			// Only a directory can be descended into; any other item, and a null one since
			// instanceof is false for null, ends the walk with an FsException rather than a null
			// result.
			if (object instanceof FsDirectory) {
				FsDirectory directory = (FsDirectory) ((FsDirectory.class)
						.cast(object));
				if (directory == null) {
					log.warn(strings[9]);
				}
				if (object == null) {
					log.warn(strings[5]);
				}
				Map<String, InodePointer> pathMap = directory.getEntries();
				// A name absent from the directory gives a null pointer and the check below exits
				// early; with components a and b and no entry a under the root, the loop stops
				// after one step and returns null.
				ss = (InodePointer) pathMap.get(sss);
				if (ss == null) {
					log.warn(strings[4]);
				}
			} else {
				throw new FsException(strings[6]);
			}
			if (ss == null) {
				break;
			}
		}
		return ss;
	}

	public ArrayList splitPath(String path) {
		ArrayList list = new ArrayList();
		// The regex is the separator character followed by a table string; empty pieces are
		// dropped, so an empty path yields an empty list because splitting an empty string gives
		// one empty piece.
		String[] splitPath = path.split("" + getSeparator()+strings[2]);
		String[] arr = splitPath;
		int i = arr.length;
		for (int j = 0; j < i; j++) {
			String split = arr[j];
			if (!split.isEmpty()) {
				list.add(split);
			}
		}
		return list;
	}

	/**
	 * Descends recursively from dst, popping one name per level, so the first component must be on
	 * top of the stack; an empty stack returns dst as is.
	 */
	protected InodePointer resolveStack(String path, Stack pointers,
			InodePointer dst, boolean bFirst) throws FsException, IOException {
		Object object = null;
		if (pointers.isEmpty()) {
			return dst;
		}
		Inode index = getHandle(dst);
		InodePointer childIndex = null;
		try {
			// A non-directory item makes the cast throw ClassCastException, which is mapped to a
			// null child so it fails with the same FsException as a missing name.
			FsDirectory directory = (FsDirectory) ((getItem(index)));
			Map<String, InodePointer> paths = directory.getEntries();
			childIndex = (InodePointer) paths.get(pointers.pop());
		} catch (ClassCastException ex) {

			childIndex = null;
		}
		if (childIndex == null) {
			throw new FsException("" + path + ""
					+ strings[3]);
		}
		return resolveStack(path, pointers, childIndex, false);
	}

	@Override
	public abstract Inode getHandle(InodePointer entry) throws FsException,
			IOException;

	@Override
	public abstract FileObject getItem(Inode inode) throws FsException,
			IOException;

	@Override
	public void setOptions(Map options) {

	}

	// tries each supported file system format in turn
	public static FileSystem open(BlockStoreReader checker) throws FsException {
		BlockStoreStream stream = new BlockStoreStream(checker);
		try {
			try {
				// Types are tried block, then alternate, then tree; the first init that does not
				// throw FsException returns that file system, each on the same stream object.
				FileSystem file = new BlockFileSystem();
				file.init(stream);
				return file;
			} catch (FsException fe) {
				try {
					FileSystem file = new AlternateFileSystem();
					file.init(stream);
					return file;
				} catch (FsException fe2) {
					try {
						FileSystem file = new TreeFileSystem();
						file.init(stream);
						return file;
					} catch (FsException fe3) {

					}
				}
			}
		} catch (IOException ex) {

		}
		throw new FsException(strings[0]);
	}

	@Override
	public List split(String string) {
		return splitPath(string);
	}
	/**
	 * Filled once by the static initializer below; slots 0 to 10 are read by the methods above.
	 */
	private  static final String[] strings;


	static 
	{
	    String[] obj = new String[11];
	    String[] arr = obj;
	    int arrIdx = 0;
	    String overallValue = "";
	    int overalIdx = -1;
	    // decodes the string constants one after another
	    decode:
	    while(true)
	    {
	        String value = overallValue;
	        int charArrIdx = overalIdx;
	        char[] valueArray = value.toCharArray();
	        // each character is xor-ed with a repeating five-value key
	        for(int i = 0; i < valueArray.length; i++)
	        {
	            int key;
	            switch(i % 5)
	            {
	                case 0:
	                    key = 1;
	                    break;
	                case 1:
	                    key = 48;
	                    break;
	                case 2:
	                    key = 117;
	                    break;
	                case 3:
	                    key = 102;
	                    break;
	                default:
	                    key = 23;
	                    break;
	            }
	            valueArray[i] = (char)(valueArray[i] ^ key);
	        }
	        value = new String(valueArray).intern();
	        // The previous index picks this round's slot: the first round enters with -1 and
	        // stores slot 0 via the default, each case k stores slot k+1, so eleven rounds fill
	        // slots 0 to 10.
	        switch(charArrIdx)
	        {
	            case 0:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 2;
	                overallValue = "";
	                overalIdx = 1;
	                break;
	            case 1:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 3;
	                overallValue = "";
	                overalIdx = 2;
	                break;
	            case 2:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 4;
	                overallValue = "";
	                overalIdx = 3;
	                break;
	            case 3:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 5;
	                overallValue = "";
	                overalIdx = 4;
	                break;
	            case 4:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 6;
	                overallValue = "";
	                overalIdx = 5;
	                break;
	            case 5:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 7;
	                overallValue = "";
	                overalIdx = 6;
	                break;
	            case 6:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 8;
	                overallValue = "";
	                overalIdx = 7;
	                break;
	            case 7:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 9;
	                overallValue = "";
	                overalIdx = 8;
	                break;
	            case 8:
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 10;
	                overallValue = "";
	                overalIdx = 9;
	                break;
	            case 9:
	                arr[arrIdx] = value;
	                // Only here is the static final field assigned, after slot 10 is stored; the
	                // labelled break then ends the loop.
	                strings = obj;
	                break decode;
	            default : 
	                arr[arrIdx] = value;
	                arr = obj;
	                arrIdx = 1;
	                overallValue = "";
	                overalIdx = 0;
	        }
	    }
	}
}
