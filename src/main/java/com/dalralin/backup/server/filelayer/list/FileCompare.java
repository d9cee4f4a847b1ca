package com.dalralin.backup.server.filelayer.list;

import java.util.Comparator;

/**
 * Orders the entries of a directory listing: directories first, then by name.
 */
public class FileCompare implements Comparator<ListFile> {

	@Override
	public int compare(ListFile a, ListFile b) {
		if (a.isDirectory() != b.isDirectory()) {
			return a.isDirectory() ? -1 : 1;
		}
		String nameA = a.getName() == null ? "" : a.getName();
		String nameB = b.getName() == null ? "" : b.getName();
		return nameA.compareTo(nameB);
	}
}
