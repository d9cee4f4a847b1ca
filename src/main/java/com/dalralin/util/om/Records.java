package com.dalralin.util.om;

import java.io.Serializable;
import java.util.Vector;

/**
 * A page of records read from the database, with the number of records that
 * the whole query would give.
 */
public class Records extends Vector implements Serializable {

	private static final long serialVersionUID = 1L;

	private int totalRecordsAvailable;

	public Records() {
		super();
	}

	public Records(int initialCapacity) {
		super(initialCapacity);
	}

	public int getTotalRecordsAvailable() {
		return totalRecordsAvailable;
	}

	public void setTotalRecordsAvailable(int totalRecordsAvailable) {
		this.totalRecordsAvailable = totalRecordsAvailable;
	}
}
