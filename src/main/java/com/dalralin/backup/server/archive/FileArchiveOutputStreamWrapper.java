package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FileObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.block.Node2;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An archive format. An implementation is made by its no-argument constructor,
 * its fields are filled by name from the format's input options
 * ({@link FileArchiveType#getInputOptions()}), then it is opened on the
 * destination stream and given the files one at a time.
 */
public interface FileArchiveOutputStreamWrapper {

	/**
	 * Starts the archive on a destination stream.
	 * @param outputStream the destination
	 * @return the archive stream
	 * @throws ServerException if the archive cannot be started
	 */
	OutputStream open(OutputStream outputStream) throws ServerException;

	/**
	 * Adds one file to the archive.
	 * @param fileSpec the path of the file inside the archive
	 * @param inode the file's attributes
	 * @param fo what the file system gives for the inode (a link's target...)
	 * @param content the file's content, or null where it has none
	 * @throws ServerException if the entry cannot be written
	 */
	void write(String fileSpec, Inode inode, FileObject fo, Node2 content) throws ServerException;

	/**
	 * Finishes the archive and closes the archive stream.
	 */
	void close() throws IOException;

	/**
	 * @return the MIME type of the archive
	 */
	String getMIMEType();
}
