package com.dalralin.backup.server.web.browser.util;

/**
 * What the file browser's tree shows and how.
 */
public enum FileBrowserTreeOption {
	/** Items go down to the devices of each date or disk safe and stop there: no recovery points below them. */
	DESCEND_TO_DEVICE,
	/** Items go down to the disks and stop there: no partitions or recovery points below them. */
	DESCEND_TO_DISK,
	/** Items go down to the folders of a device. */
	DESCEND_TO_FOLDER,
	/** Only the host's active disk safe is shown. */
	ACTIVE_DISK_SAFE_ONLY,
	HIDE_LVM,
	HIDE_RAID,
	HIDE_LDM,
	HIDE_PARTITION_TABLE_BACKUPS,
	/** Recovery points are grouped by date. */
	INCREMENTALS_BY_DATE,
	/** Dates, disks or partitions get a check box. */
	CHECKABLE_DATE,
	CHECKABLE_DISK,
	CHECKABLE_PARTITION,
	/** The items are shown checked. */
	CHECKED_PARAM
}
