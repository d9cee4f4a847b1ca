package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;

import java.io.Serializable;

/**
 * A file chosen in a {@link CheckedFileList}: its path below the list's root
 * and, once found in the disk safe, its inode.
 */
public class CheckedFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Opaque flag read by the list's loops; false unless set. */
	public static boolean debugFlag;

	private String path;
	private transient Inode inode;
	private transient InodePointer inodePtr;

	protected CheckedFile() {
	}

	public CheckedFile(String path, Inode inode, InodePointer inodePtr) {
		this.path = path;
		this.inode = inode;
		this.inodePtr = inodePtr;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Inode getInode() {
		return inode;
	}

	public void setInode(Inode inode) {
		this.inode = inode;
	}

	public InodePointer getInodePtr() {
		return inodePtr;
	}

	public void setInodePtr(InodePointer inodePtr) {
		this.inodePtr = inodePtr;
	}

	@Override
	public String toString() {
		return path;
	}
}
