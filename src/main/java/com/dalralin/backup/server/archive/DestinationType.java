package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where an archive is sent. Each destination names the wrapper class that
 * opens it and the input options whose names are that class's fields.
 * The ordinal is the value of the destination select box.
 */
public enum DestinationType {
	LOCAL("Local directory", LocalFSOutputStreamWrapper.class,
			new UIInputOption("localArchivePath", true),
			new UIInputOption("localArchiveName", true)),
	FTP("FTP server", FTPOutputStreamWrapper.class,
			new UIInputOption("ftpRemoteHost", true),
			new IntegerUIInputOption("ftpRemotePort", true, 1, 65535),
			new UIInputOption("ftpUsername", true),
			new UIInputOption("ftpPassword", false),
			new UIInputOption("ftpRemotePath", false),
			new UIInputOption("ftpArchiveName", true)),
	SFTP("SFTP server", SFTPOutputStreamWrapper.class,
			new UIInputOption("sftpRemoteHost", true),
			new IntegerUIInputOption("sftpRemotePort", true, 1, 65535),
			new UIInputOption("sftpUsername", true),
			new UIInputOption("sftpPassword", false),
			new UIInputOption("sftpRemotePath", false),
			new UIInputOption("sftpArchiveName", true)),
	CIFS("Windows share (CIFS)", CIFSDestinationOutputStreamWrapper.class,
			new UIInputOption("cifsRemoteHost", true),
			new IntegerUIInputOption("cifsRemotePort", false, 1, 65535),
			new UIInputOption("cifsDomain", false),
			new UIInputOption("cifsUsername", true),
			new UIInputOption("cifsPassword", false),
			new UIInputOption("cifsShareName", true),
			new UIInputOption("cifsRemotePath", false),
			new UIInputOption("cifsArchiveName", true));

	/** Opaque counter read by the select boxes and the CIFS wrapper; stays 0. */
	public static int checkCount;

	private final String description;
	private final Class<? extends DestinationOutputStreamWrapper> outputStreamClass;
	private final List<UIInputOption> inputOptions;

	private DestinationType(String description, Class<? extends DestinationOutputStreamWrapper> outputStreamClass,
			UIInputOption... inputOptions) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		this.inputOptions = Collections.unmodifiableList(Arrays.asList(inputOptions));
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the wrapper class, made by its no-argument constructor
	 */
	public Class<? extends DestinationOutputStreamWrapper> getOutputStreamClass() {
		return outputStreamClass;
	}

	/**
	 * @return the {@link UIInputOption}s asked for this destination
	 */
	public List<UIInputOption> getInputOptions() {
		return inputOptions;
	}
}
