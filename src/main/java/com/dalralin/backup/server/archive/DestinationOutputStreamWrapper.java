package com.dalralin.backup.server.archive;

import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.util.Date;

/**
 * Where a finished archive goes. An implementation is made by its no-argument
 * constructor, its fields are filled by name from the destination's input
 * options ({@link DestinationType#getInputOptions()}), then it is opened.
 */
public interface DestinationOutputStreamWrapper {

	/**
	 * @param sourceDate the date the archive's file name template is formatted with
	 */
	void setSourceDate(Date sourceDate);

	/**
	 * Opens the destination file.
	 * @return the stream the archive is written to; the caller closes it
	 * @throws ServerException if the destination cannot be reached or written
	 */
	OutputStream open() throws ServerException;
}
