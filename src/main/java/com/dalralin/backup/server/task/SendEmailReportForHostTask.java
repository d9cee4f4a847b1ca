package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * Emails a report of the task runs of the task's own host only.
 */
public class SendEmailReportForHostTask extends SendEmailReportTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public void generateTaskRunFilter() {
		super.generateTaskRunFilter();
		this.filter.setHostID(this.run.getHostID());
	}

	public String getClassName() {
		return SendEmailReportForHostTask.class.getName();
	}

	public int[] getRequiredPermissions() {
		return DeleteTask.REQUIRED_PERMISSIONS;
	}

	public boolean isSystemTask() {
		return false;
	}
}
