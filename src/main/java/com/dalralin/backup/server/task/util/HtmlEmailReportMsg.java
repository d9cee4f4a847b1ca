package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

/**
 * Builds the body of an email report of task runs as HTML: a summary table of the
 * run states, then one table row per task run followed by its log messages.
 */
public class HtmlEmailReportMsg implements EmailReportMsg {

	private static Logger logger = Logger.getLogger(HtmlEmailReportMsg.class.getName());

	private static final String NEW_LINE = "<br>\r\n";

	private final HtmlEmail email;
	private final long taskRunID;

	public HtmlEmailReportMsg(HtmlEmail email, long taskRunID) {
		this.email = email;
		this.taskRunID = taskRunID;
	}

	public void copyEmailReportMsgToEmail(String mailText) throws EmailException {
		if (logger.isDebugEnabled()) {
			logger.debug(taskRunID + ": " + mailText.length());
		}
		this.email.setHtmlMsg(mailText);
	}

	public String getStartMsgString() {
		return "<html><body>\r\n";
	}

	public String getEndMsgString() {
		return "</body></html>\r\n";
	}

	public String getStartTaskListString() {
		return "<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\r\n";
	}

	public String getEndTaskListString() {
		return "</table>\r\n";
	}

	public String getNewLine() {
		return NEW_LINE;
	}

	public String getReportSummaryString(long numTasks, HashMap stats, int[] states) {
		StringBuffer b = new StringBuffer();
		b.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\r\n");
		b.append("<tr><th colspan=\"2\">").append(numTasks).append("</th></tr>\r\n");
		for (int state : states) {
			b.append("<tr><td>").append(escape(StringUtils.capitalize(TaskRun.runStateToString(state))));
			b.append("</td><td>").append(stats.get(Integer.valueOf(state))).append("</td></tr>\r\n");
		}
		b.append("</table>").append(NEW_LINE);
		return b.toString();
	}

	public String taskLogMessagesToString(Collection messages) {
		StringBuffer b = new StringBuffer();
		if ((messages != null) && (!messages.isEmpty())) {
			b.append("<tr><td colspan=\"5\"><pre>");
			for (Iterator i = messages.iterator(); i.hasNext();) {
				TaskLogMsg msg = (TaskLogMsg) i.next();
				b.append(escape(StringUtils.capitalize(msg.getLevel().toString())));
				b.append("\t").append(escape(msg.getMsg())).append("\r\n");
			}
			b.append("</pre></td></tr>\r\n");
		}
		return b.toString();
	}

	public String taskRunToString(TaskRun task) {
		StringBuffer b = new StringBuffer("<tr>");
		cell(b, StringUtils.capitalize(task.getRunStateString()));
		if (task.getHostID() != null) {
			try {
				cell(b, task.getHost().getHostName());
			} catch (OMException e) {
				cell(b, String.valueOf(task.getHostID()));
			}
		} else {
			cell(b, "");
		}
		cell(b, task.getTaskName());
		cell(b, String.valueOf(task.getTimeStarted()));
		cell(b, task.getTimeEnded() == null ? "" : String.valueOf(task.getTimeEnded()));
		return b.append("</tr>\r\n").toString();
	}

	public String getErrorGettingTaskLogMessagesString() {
		return "<tr><td colspan=\"5\"></td></tr>\r\n";
	}

	private static void cell(StringBuffer b, String text) {
		b.append("<td>").append(escape(text)).append("</td>");
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml(text);
	}
}
