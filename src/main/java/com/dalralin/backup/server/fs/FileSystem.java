package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A file system read from a block source.
 */
public interface FileSystem {

	/**
	 * Opens the file system on a block source.
	 *
	 * @return The file system's header.
	 * @throws FsException The source holds no file system of this kind.
	 */
	FsRecord init(BlockSource source) throws FsException, IOException;

	/**
	 * Releases the block source.
	 */
	void init() throws IOException;

	BlockSource getStorage();

	/**
	 * @return The used blocks of the file system.
	 */
	BlockIterator getBlockIterator();

	String getName();

	InodePointer getRoot();

	/**
	 * @return The pointer of the file at an absolute path.
	 * @throws FsException No such file.
	 */
	InodePointer getNode(String path) throws FsException, IOException;

	/**
	 * @param paths The path elements from the root.
	 * @return The pointer of the last element, or null where one is missing.
	 */
	InodePointer walk(List paths) throws IOException, FsException;

	Inode getHandle(InodePointer pointer) throws FsException, IOException;

	FileObject getItem(Inode inode) throws FsException, IOException;

	InodePointer parseId(String id) throws FsException, IOException;

	InodePointer newId(long id);

	/**
	 * @return An iterator over the pointers of all inodes.
	 */
	Iterator entryIterator();

	List listChildren(Inode inode) throws FsException, IOException;

	void setOptions(Map options);

	List split(String path);

	/**
	 * @return The path separator.
	 */
	default char getSeparator() {
		return '/';
	}
}
