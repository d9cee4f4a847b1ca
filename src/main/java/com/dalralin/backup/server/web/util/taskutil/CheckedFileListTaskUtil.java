package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.RestoreTaskCallbacks.BackupScreenContext;
import com.dalralin.backup.server.web.browser.BrowserRequest;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.apache.commons.lang.StringUtils;

/**
 * The form of a task that works on files and directories checked in the file
 * browser. The checked states the browser posts (directory and file ids) are
 * added to the checked file list the user's session keeps for the recovery
 * point.
 */
public abstract class CheckedFileListTaskUtil extends TaskUtil {

	/** The session value that holds the checked file list. */
	public static final String CHECKED_FILE_LIST_KEY = "checkedFileList";
	/** The request parameter with the ids of the checked directories. */
	public static final String DIRS_PARAM = "dirs";
	/** The request parameter with the ids of the checked files. */
	public static final String FILES_PARAM = "files";

	protected CheckedFileList checkedFileList;
	protected String dirsParamValue;
	protected String filesParamValue;
	protected Long[] dirIds;
	protected Long[] fileIds;

	protected CheckedFileListTaskUtil(String id, User user, Host host, BackupScreenContext context, BackupRequest data) {
		super(id, user, host, context, data);
	}

	/**
	 * Takes the session's checked file list, started afresh when it is of
	 * another recovery point than the one the request names.
	 */
	protected void validateCheckedFileList() {
		Parameters sp = user.getSessionParams();
		checkedFileList = (CheckedFileList) sp.getObject(CHECKED_FILE_LIST_KEY);
		long setID = context.getVolumeId();
		long incrementalID = context.getSequence();
		String device = context.getTarget();
		if (checkedFileList == null) {
			checkedFileList = new CheckedFileList(setID, incrementalID, device);
			sp.setObject(CHECKED_FILE_LIST_KEY, checkedFileList);
		} else if (!checkedFileList.isSameList(setID, incrementalID, device)) {
			checkedFileList.reset(setID, incrementalID, device);
		}
	}

	/**
	 * Reads the checked directories and files; the request must give one of them.
	 */
	protected void validateStateLists() {
		dirsParamValue = params.getString(DIRS_PARAM);
		filesParamValue = params.getString(FILES_PARAM);
		if (dirsParamValue == null && filesParamValue == null) {
			errors.addError(DIRS_PARAM, "No files or directories are selected.");
		}
	}

	/**
	 * Parses the ids of the checked directories and files.
	 */
	protected void loadStateIDs() throws WebException {
		String[] dirNames = dirsParamValue == null ? new String[0] : StringUtils.split(dirsParamValue, ',');
		String[] fileNames = filesParamValue == null ? new String[0] : StringUtils.split(filesParamValue, ',');
		dirIds = new Long[dirNames.length];
		fileIds = new Long[fileNames.length];
		try {
			for (int i = 0; i < dirNames.length; i++) {
				dirIds[i] = BrowserRequest.parseId(dirNames[i]);
			}
			for (int i = 0; i < fileNames.length; i++) {
				fileIds[i] = BrowserRequest.parseId(fileNames[i]);
			}
		} catch (IllegalArgumentException e) {
			throw new WebException(e.getMessage(), e);
		}
	}

	/**
	 * Adds the checked states to the checked file list.
	 */
	protected void loadStateDirs() {
		if (checkedFileList == null) {
			validateCheckedFileList();
		}
		if (dirIds != null && fileIds != null) {
			checkedFileList.addDirStates(dirIds, fileIds);
		}
	}

	/**
	 * Keeps the checked file list in the session for the next request.
	 */
	protected void loadCheckedFileList() {
		if (checkedFileList == null) {
			validateCheckedFileList();
		}
		user.getSessionParams().setObject(CHECKED_FILE_LIST_KEY, checkedFileList);
	}
}
