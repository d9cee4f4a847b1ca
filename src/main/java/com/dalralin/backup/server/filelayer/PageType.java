package com.dalralin.backup.server.filelayer;

/**
 * The kind of file a page ({@link Block2}) belongs to: a data file of a disk
 * safe (a page of records) or its index (a page of block headers).
 */
public enum PageType {
	DATA_PAGE_TYPE, IDX_PAGE_TYPE
}
