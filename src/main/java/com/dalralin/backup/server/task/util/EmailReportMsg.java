package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.mail.EmailException;

/**
 * Builds the body of an email report of task runs, in one text format.
 */
public interface EmailReportMsg {

	public void copyEmailReportMsgToEmail(String mailText) throws EmailException;

	public String getStartMsgString();

	public String getEndMsgString();

	public String getStartTaskListString();

	public String getEndTaskListString();

	public String getNewLine();

	public String getReportSummaryString(long numTasks, HashMap stats, int[] states);

	public String taskLogMessagesToString(Collection messages);

	public String taskRunToString(TaskRun task);

	public String getErrorGettingTaskLogMessagesString();
}
