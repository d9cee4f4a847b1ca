package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.EmailReportMsg;
import com.dalralin.backup.server.task.util.HtmlEmailReportMsg;
import com.dalralin.backup.server.task.util.PlainTextEmailReportMsg;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class SendEmailReportTask extends Task {

	private static Logger logger = Logger.getLogger(SendEmailReportTask.class.getName());

	private static final long serialVersionUID = 1L;

	public static final String NAME = decodeString(xorChars(""));
	public static final String DESCRIPTION = decodeString(xorChars(""));
	public static final int TYPE = 0;

	public static final int[] REQUIRED_PERMISSIONS = { -1 };

	public static final int DEFAULT_SMTP_PORT = 25;

	// encoded message texts, decoded once when the class is loaded
	private static final String[] strings = {
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars("")),
		decodeString(xorChars(""))
	};

	private String fromEmailAddress = null;

	private String[] emailAddresses = null;
	private boolean sendEmailEvenIfNoNotifications;

	private boolean isHtmlEmail;

	private String smtpHost;
	private int smtpPort;
	private boolean smtpAuthRequired;
	private String smtpUsername;
	private String smtpPassword;

	private int[] runStates;
	private String[] taskTypes;
	private int[] logLevels;
	private long lastRunTime;

	static {
	    MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
	    mc.addMailcap(decodeString(xorChars("")));
	    mc.addMailcap(decodeString(xorChars("")));
	    mc.addMailcap(decodeString(xorChars("")));
	    mc.addMailcap(decodeString(xorChars("")));
	    mc.addMailcap(decodeString(xorChars("")));
	    CommandMap.setDefaultCommandMap(mc);
	  }

	protected transient TaskRunFilter filter;
	protected transient HashMap runStateCountMap;

	/**
	 * <p>
	 * Worker thread that sends emails, so that the SendEmailReportTask thread
	 * won't hang if something goes wrong in the email sending process.
	 * </p>
	 */
	private static class SenderThread extends Thread {

		// initial values
		Email emailToSend;

		// return values
		EmailException emailException;

		RuntimeException runtimeException;

		String messageID;

		public void run() {
			try {
				messageID = emailToSend.send();
			} catch (EmailException ex) {
				this.emailException = ex;
			} catch (RuntimeException ex) {
				this.runtimeException = ex;
			}
			synchronized (this) {
				notifyAll();
			}
		}

	}

	/**
	 * <p>
	 * Creates a new SendEmailReportTask.
	 * </p>
	 */
	public SendEmailReportTask() {
		super();

		if (this.lastRunTime < 1) {
			/*
			 * If no last run time set (which is the case when the task is
			 * first added), then default it to the current time, so that it
			 * only shows notifications from this point forward.
			 */
			this.lastRunTime = System.currentTimeMillis();
		}
	}

	/**
	 * <p>
	 * Sends an email report including basic notification information about all
	 * TaskRuns of the optionally specified TaskRun types and with the specified
	 * RunStates that ran since the last time this task was run.
	 * </p>
	 *
	 * @throws ServerException
	 *           , InterruptedException when runtime error
	 */
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		this.run.updateProgress(-99);

		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[20])));

		// find out which TaskRuns need reports generated
		generateTaskRunFilter();

		Records thoseNeedingReports = null;

		try {
			thoseNeedingReports = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByTaskRunFilter(this.filter, 0, Integer.MAX_VALUE);
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[23]) + thoseNeedingReports.size() + (strings[22])));

		} catch (OMNotFoundException ex) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[19])));
		}

		this.signal.checkInterrupt();

		sendReport(thoseNeedingReports);

		this.lastRunTime = this.run.getTimeStarted().getTime();
		// if this is a scheduled task, save it with the updated last run time
		ScheduledTask st = this.run.getScheduledTask();
		if (st != null) {
			st.setTask(this);
			st.save();
		}
		if (this.run.getRunState() != -1) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[21])));
		}

		return this.run;
	}

	/**
	 * <p>
	 * Creates a TaskRunFilter object for finding out which TaskRuns ran
	 * after the last time this task ran.
	 * </p>
	 */
	public void generateTaskRunFilter() {
		this.filter = new TaskRunFilter();

		this.filter.setPeriodType(7);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(this.lastRunTime);

		this.filter.setFromDate(calendar.getTime());
		this.filter.setToDate(this.run.getTimeStarted());
		this.filter.setUseExactDateRange(true);
		this.filter.setTaskRunStates(this.runStates);
		this.filter.setTaskTypes(this.taskTypes);
	}

	/**
	 * <p>
	 * Returns a generated subject for the report email message.
	 * </p>
	 */
	public String generateEmailSubject() {
		final Object nullHack = null;

		String scheduledTaskName = null;
		try {
			if (run.getScheduledTask() != null)
				scheduledTaskName = run.getScheduledTask().getScheduledTaskName();

		} catch (OMException ex) {
			scheduledTaskName = null;
		}
		StringBuffer subject = new StringBuffer((strings[5]));
		if (scheduledTaskName != null)
			subject.append(("" + scheduledTaskName + ""));
		subject.append(" ").append(DateFormats.getDateFormat().format(this.run.getTimeStarted()));
		return subject.toString();
	}

	/**
	 * <p>
	 * Initializes an Email to be sent with the SendEmailReportTask's settings.
	 * </p>
	 *
	 * @param email, the
	 *          Email to initialize
	 * @throws <code>EmailException</code> when an emailing issue occurs
	 */
	protected void initializeEmail(Email email) throws EmailException, ServerException {
		// initialize sender information
		email.setFrom(this.fromEmailAddress, (strings[15]));
		email.setSubject(generateEmailSubject());

		// initialize recipients
		if (this.emailAddresses == null || this.emailAddresses.length < 1)
			throw new ServerException((strings[14]));
		else {
			for (String addr : this.emailAddresses) {
				if (!addr.trim().isEmpty())
					email.addTo(addr.trim());
			}
		}

		email.setHostName(this.smtpHost);
		email.setSmtpPort(getSmtpPort());
		if (this.smtpAuthRequired) {
			if (this.smtpUsername == null)
				throw new ServerException((strings[13]));
			else if (this.smtpPassword == null)
				throw new ServerException((strings[16]));
			else
				email.setAuthentication(this.smtpUsername, this.smtpPassword);
		}
		email.getMailSession().getProperties().setProperty((strings[18]), (strings[17]));
	}

	/**
	 * <p>
	 * Initializes the HashMap that's used to hold the quantity of TaskRuns for
	 * each RunState.
	 * </p>
	 */
	protected void initRunStateCountMap() {
		this.runStateCountMap = new HashMap();
		for (int runState : this.runStates) {
			this.runStateCountMap.put(runState, 0L);
		}
	}

	/**
	 * <p>
	 * Increments the counter for the specified RunState which means that a
	 * TaskRun with that RunState got counted.
	 * </p>
	 *
	 * @param runState
	 */
	protected void incrementCountForRunState(int runState) {
		long count = 0;
		if (this.runStateCountMap.get(runState) != null)
			count = (Long) this.runStateCountMap.get(runState);
		this.runStateCountMap.put(runState, count + 1);
	}

	public void sendReport(Records taskRuns) throws ServerException, InterruptedException {
		long errCount = 0L;
		initRunStateCountMap();

		if (taskRuns == null)
			taskRuns = new Records();

		if ((!taskRuns.isEmpty()) || this.sendEmailEvenIfNoNotifications) {
			final Object nullHack = null;

			Email email = null;
			EmailReportMsg reportMsg = null;
			if (this.isHtmlEmail) {
				email = new HtmlEmail();
				reportMsg = new HtmlEmailReportMsg((HtmlEmail) email, this.run.getTaskRunID());
			} else {
				email = new SimpleEmail();
				reportMsg = new PlainTextEmailReportMsg(email);
			}

			try {
				initializeEmail(email);

				StringBuffer buf = new StringBuffer();

				if (!taskRuns.isEmpty()) {
					buf.append(reportMsg.getStartTaskListString());
					for (Iterator i = taskRuns.iterator(); i.hasNext();) {
						TaskRun taskRun = (TaskRun) i.next();

						this.signal.checkInterrupt();

						incrementCountForRunState(taskRun.getRunState());
						buf.append(reportMsg.taskRunToString(taskRun));
						try {
							if ((this.logLevels != null) && (this.logLevels.length > 0)) {
								buf.append(reportMsg.taskLogMessagesToString(PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgsByLevels(taskRun.getTaskRunID(), this.logLevels, false)));
							}
						} catch (OMException omException) {
							errCount++;
							buf.append(reportMsg.getErrorGettingTaskLogMessagesString());

							logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[11]) + taskRun.getTaskRunID() + (strings[9]) + omException.getMessage()).toString(), omException);
						}
					}
					buf.append(reportMsg.getEndTaskListString());

				}
				if (errCount > 0L) {
					logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[6]) + errCount + (strings[10])));
				}
				if (logger.isDebugEnabled()) {
					buf.append(reportMsg.getNewLine());
					buf.append(reportMsg.getNewLine());
					buf.append("").append(this.filter.getDescriptionString()).append("");
				}
				buf.insert(0, reportMsg.getReportSummaryString(taskRuns.size(), this.runStateCountMap, this.runStates));
				buf.insert(0, reportMsg.getStartMsgString());
				buf.append(reportMsg.getEndMsgString());

				reportMsg.copyEmailReportMsgToEmail(buf.toString());
				sendEmail(email);
			} catch (EmailException emailEx) {
				throw new ServerException((strings[12]) + getUsefulMessage(emailEx) + "", emailEx);
			}

			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[8]) + taskRuns.size() + (strings[10])));
		} else {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[7])));
		}
	}

	/**
	 * <p>
	 * Sends emails in a separate SenderThread in case that mail hangs and can't
	 * be stopped. Logs the MessageID returned by the server for the email
	 * report, which will be present in mail source logs of mail servers and
	 * mail clients, so it's a way to verify that the email was sent from this
	 * server and not from somewhere else.
	 * </p>
	 *
	 * @param email
	 *          , the <code>Email</code> to send
	 */
	private void sendEmail(Email email) throws InterruptedException, EmailException {
		SenderThread emailThread = new SenderThread();
		emailThread.setName((strings[3]) + this.run.getTaskRunID());
		emailThread.emailToSend = email;
		emailThread.start();
		try {
			while (emailThread.isAlive()) {
				this.signal.checkInterrupt();

				synchronized (emailThread) {
					try {
						emailThread.wait(1000);
					} catch (InterruptedException ex) {
						/*
						 * We ignore interruptions here so we can keep track of
						 * the user's signal to stop us ourselves.
						 */
					}
				}
			}

		} catch (InterruptedException ex) {
			try {
				email.getMailSession().getTransport().close();

				logger.fatal((strings[2]));
			} catch (EmailException e) {
				logger.fatal((strings[4]), e);
			} catch (NoSuchProviderException e) {
				logger.fatal((strings[4]), e);
			} catch (MessagingException e) {
				logger.fatal((strings[4]), e);
			}

			throw ex;

		} finally {
			if (emailThread.emailException != null)
				throw emailThread.emailException;
			else if (emailThread.runtimeException != null)
				throw emailThread.runtimeException;
		}

		// log the MessageID of the sent email
		if (emailThread.messageID != null) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), (strings[1]) + emailThread.messageID + (strings[0]) + this.filter.getDescriptionString()).toString());
		}
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return this.run;
	}

	/*
	 * Methods inherited from Object
	 */

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/*
	 * Methods inherited from Task
	 */
	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getClassName() {
		return SendEmailReportTask.class.getName();
	}

	public int getTaskType() {
		return TYPE;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	/*
	 * Getters and setters
	 */

	public String[] getEmailAddresses() {
		return this.emailAddresses;
	}

	public void setEmailAddresses(String[] emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public String getFromEmailAddress() {
		return this.fromEmailAddress;
	}

	public void setFromEmailAddress(String fromEmailAddress) {
		this.fromEmailAddress = fromEmailAddress;
	}

	public long getLastRunTime() {
		return this.lastRunTime;
	}

	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public int[] getRunStates() {
		return this.runStates;
	}

	public void setRunStates(int[] runStates) {
		this.runStates = runStates;
	}

	/**
	 * @return Returns the sendEmailEvenIfNoNotifications.
	 */
	public boolean isSendEmailEvenIfNoNotifications() {
		return this.sendEmailEvenIfNoNotifications;
	}

	/**
	 * @param sendEmailEvenIfNoNotifications
	 *          The sendEmailEvenIfNoNotifications to set.
	 */
	public void setSendEmailEvenIfNoNotifications(boolean sendEmailEvenIfNoNotifications) {
		this.sendEmailEvenIfNoNotifications = sendEmailEvenIfNoNotifications;
	}

	/**
	 * @return Returns the smtpHost.
	 */
	public String getSmtpHost() {
		return this.smtpHost;
	}

	/**
	 * @param smtpHost
	 *          The smtpHost to set.
	 */
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	/**
	 * @return Returns the smtpPort.
	 */
	public int getSmtpPort() {
		if (this.smtpPort <= 0)
			this.smtpPort = DEFAULT_SMTP_PORT;
		return this.smtpPort;
	}

	/**
	 * @param smtpPort
	 *          The smtpPort to set.
	 */
	public void setSmtpPort(int smtpPort) {
		if (smtpPort <= 0)
			smtpPort = DEFAULT_SMTP_PORT;
		this.smtpPort = smtpPort;
	}

	/**
	 * @return Returns the taskTypes.
	 */
	public String[] getTaskTypes() {
		return this.taskTypes;
	}

	/**
	 * @param taskTypes
	 *          The taskTypes to set.
	 */
	public void setTaskTypes(String[] taskTypes) {
		this.taskTypes = taskTypes;
	}

	/**
	 * @return Returns the smtpAuthRequired.
	 */
	public boolean isSmtpAuthRequired() {
		return this.smtpAuthRequired;
	}

	/**
	 * @param smtpAuthRequired
	 *          The smtpAuthRequired to set.
	 */
	public void setSmtpAuthRequired(boolean smtpAuthRequired) {
		this.smtpAuthRequired = smtpAuthRequired;
	}

	/**
	 * @return Returns the smtpPassword.
	 */
	public String getSmtpPassword() {
		return this.smtpPassword;
	}

	/**
	 * @param smtpPassword
	 *          The smtpPassword to set.
	 */
	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	/**
	 * @return Returns the smtpUsername.
	 */
	public String getSmtpUsername() {
		return this.smtpUsername;
	}

	/**
	 * @param smtpUsername
	 *          The smtpUsername to set.
	 */
	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	/**
	 * @return Returns the logLevels.
	 */
	public int[] getLogLevels() {
		return this.logLevels;
	}

	/**
	 * @param logLevels
	 *          The logLevels to set.
	 */
	public void setLogLevels(int[] logLevels) {
		this.logLevels = logLevels;
	}

	public boolean isSystemTask() {
		return true;
	}

	public boolean isDeletableTask() {
		return true;
	}

	/**
	 * @return the isHtmlEmail
	 */
	public boolean isHtmlEmail() {
		return this.isHtmlEmail;
	}

	/**
	 * @param isHtmlEmail
	 *          the isHtmlEmail to set
	 */
	public void setHtmlEmail(boolean isHtmlEmail) {
		this.isHtmlEmail = isHtmlEmail;
	}

	private static char[] xorChars(String content) {
	    char[] data = content.toCharArray();
	    // a one-character string gets its only character masked
	    while (data.length < 2) {
	      if (data.length == 0)
	        break;
	      data[0] = ((char)(data[0] ^ 0x2));
	      break;
	    }
	    return data;
	  }

	  private static String decodeString(char[] data) {
	    int offset = 0;

	    for (int i = offset; i < data.length; i++) {
	      switch (offset % 5) {
	        case 0:
	          data[i] = ((char)(data[i] ^ '9'));
	          break;
	        case 1:
	          data[i] = ((char)(data[i] ^ '\032'));
	          break;
	        case 2:
	          data[i] = ((char)(data[i] ^ 'i'));
	          break;
	        case 3:
	          data[i] = ((char)(data[i] ^ 'S'));
	          break;
	        default:
	          data[i] = ((char)(data[i] ^ 0x2));
	      }

	      offset++;
	    }

	    return new String(data).intern();
	  }
	
}
