package com.dalralin.backup.server.web.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The location of a node of the file browser, as carried in the ids of tree
 * items and grid rows: the disk safe, the date or device, the recovery point,
 * and the directory and its inode pointer. A field that does not apply is -1
 * (or the blank date).
 */
public class BrowserRequest {

	private static final char SEPARATOR = ';';
	private static final String ENCODING = "UTF-8";

	private long setID = -1L;
	private String date = "";
	private String fromDevice = "";
	private long incrementalId = -1L;
	private long directoryId = -1L;
	private long pointerValue = -1L;
	/** The node id this was parsed from and its fields, or null when made by init. */
	private String link;
	private String[] fields;

	public void init(long setID, String fromDevice, long incrementalId, long directoryId, long pointerValue) {
		this.setID = setID;
		this.fromDevice = fromDevice == null ? "" : fromDevice;
		this.incrementalId = incrementalId;
		this.directoryId = directoryId;
		this.pointerValue = pointerValue;
	}

	public void init(long setID, String date, String fromDevice, long incrementalId, long directoryId, long pointerValue) {
		init(setID, fromDevice, incrementalId, directoryId, pointerValue);
		setDate(date);
	}

	/**
	 * @return the location as a node id
	 */
	public String toLink() {
		return setID + "" + SEPARATOR + encode(date) + SEPARATOR + encode(fromDevice) + SEPARATOR + incrementalId
				+ SEPARATOR + directoryId + SEPARATOR + pointerValue;
	}

	/**
	 * @param link a node id made by {@link #toLink()}; its fields are read when
	 *        asked for, and a getter throws NumberFormatException when it is none
	 */
	public static BrowserRequest parse(String link) {
		BrowserRequest request = new BrowserRequest();
		request.link = link;
		request.fields = link == null ? new String[0] : link.split(String.valueOf(SEPARATOR), -1);
		return request;
	}

	/** The field of the parsed node id at this index. */
	private String field(int index) {
		if (fields.length != 6) {
			throw new NumberFormatException("Not a browser location: " + link);
		}
		return fields[index];
	}

	/**
	 * @param id the id of a checked directory or file: a node id, or the inode pointer value itself
	 * @return the inode pointer value it names
	 * @throws IllegalArgumentException when it names none
	 */
	public static Long parseId(String id) {
		String text = id == null ? "" : id.trim();
		if (text.indexOf(SEPARATOR) >= 0) {
			return Long.valueOf(parse(text).getPointerValue());
		}
		return Long.valueOf(text);
	}

	public long getSetID() {
		return fields == null ? setID : Long.parseLong(field(0));
	}

	public String getDate() {
		return fields == null ? date : decode(field(1));
	}

	public void setDate(String date) {
		this.date = date == null ? "" : date;
	}

	public String getFromDevice() {
		return fields == null ? fromDevice : decode(field(2));
	}

	public long getIncrementalId() {
		return fields == null ? incrementalId : Long.parseLong(field(3));
	}

	public long getDirectoryId() {
		return fields == null ? directoryId : Long.parseLong(field(4));
	}

	public long getPointerValue() {
		return fields == null ? pointerValue : Long.parseLong(field(5));
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// a field no toLink made: fails as the other fields of what is no location do
			throw new NumberFormatException(e.getMessage());
		}
	}
}
