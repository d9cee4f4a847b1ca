package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.List;

/**
 * The paths a checked file list selects, as an archive or restore takes them:
 * directories taken whole, directories of which only some entries are taken,
 * and single files.
 */
public class CheckedFileListPaths implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List archiveFullDirs;
	private final List archiveSomeDirs;
	private final List archiveFiles;

	public CheckedFileListPaths(List archiveFullDirs, List archiveSomeDirs, List archiveFiles) {
		this.archiveFullDirs = archiveFullDirs;
		this.archiveSomeDirs = archiveSomeDirs;
		this.archiveFiles = archiveFiles;
	}

	/** @return the directories taken with everything below them */
	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}

	/** @return the directories of which only the listed entries are taken */
	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}

	/** @return the single files taken */
	public List getArchiveFiles() {
		return archiveFiles;
	}
}
