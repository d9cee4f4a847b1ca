package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebException;

import java.text.SimpleDateFormat;

/**
 * The base of the file browser's tree and grid builders: the user and host
 * browsed, the recovery point opened for reading, and the look of the items.
 */
public abstract class AbstractBrowser {

	/** Item images. */
	protected static final String rootImage = "host.gif";
	protected static final String setImage = "disksafe.gif";
	protected static final String dateImage = "date.gif";
	protected static final String deviceImage = "device.gif";
	protected static final String incrementalImage = "recoverypoint.gif";
	protected static final String directoryImage = "folder.gif";

	/** Item attributes of the tree control. */
	protected static final String checkedAttribute = "checked=\"1\"";
	protected static final String disabledAttribute = "nocheckbox=\"1\"";
	protected static final String hasChildrenAttribute = "child=\"1\"";
	protected static final String noChildrenAttribute = "child=\"0\"";

	protected User user;
	protected Host host;
	protected String sessionID;
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormats.getDateFormat().getPattern());
	/** The recovery point opened for reading, or null. */
	protected FileSystemSession session;
	/** The file system of the recovery point opened, or null. */
	protected FileSystem fs;

	protected AbstractBrowser(User user, Host host, String sessionID) {
		this.user = user;
		this.host = host;
		this.sessionID = sessionID;
	}

	/**
	 * Opens the recovery point of a partition for reading its files; the
	 * callers close it with {@link #closeImage()}, also when opening failed.
	 */
	protected void openImage(Set set, Incremental incremental) throws WebException {
		closeImage();
		Partition partition = (Partition) Partition.class.cast(incremental.getDevice());
		FileSystemSession opened = new FileSystemSession(host, set, partition, incremental, null);
		// kept before opening, so that the callers' closeImage releases what a failed open took
		this.session = opened;
		try {
			opened.open();
		} catch (ServerException e) {
			throw new WebException(e.getMessage(), e);
		}
		this.fs = opened.getFileSystem();
	}

	/**
	 * Closes the recovery point opened for reading.
	 */
	protected void closeImage() {
		if (session != null) {
			session.close();
			session = null;
			fs = null;
		}
	}

	/**
	 * @return the node id of a file of a recovery point
	 */
	protected String getNodeId(ListFile file, Set set, Partition partition, Incremental incremental) {
		BrowserRequest request = new BrowserRequest();
		request.init(set.getSetID(), partition.getDevicePath(), incremental.getIncrementalID(), file.getInodeNumber(),
				file.getInodeNumber());
		return request.toLink();
	}

	/**
	 * @return the node id of a directory of a recovery point, shown under a date
	 */
	protected String buildDirectoryLink(ListDirectory directory, Set set, Partition partition, Incremental incremental,
			String date) {
		BrowserRequest request = new BrowserRequest();
		request.init(set.getSetID(), date, partition.getDevicePath(), incremental.getIncrementalID(),
				directory.getInodeNumber(), directory.getInodeNumber());
		return request.toLink();
	}
}
