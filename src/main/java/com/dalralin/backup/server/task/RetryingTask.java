/*
 * Gives tasks a way to schedule themselves again. rescheduleForLater moves the run's ScheduledTask
 * to a later start, with an interval that grows each time, and then wakes the cron daemon.
 * removeScheduledTask disables the run's ScheduledTask, detaches it and deletes it along with its
 * task runs. runFirstTime builds a new ScheduledTask for this task on a host and registers it with
 * the crontab client.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.web.WebException;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class RetryingTask extends Task implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(RetryingTask.class.getName());
  
  /**
   * The interval is counted in minutes, so the cap of 1440 is one day. rescheduleForLater writes
   * the cap as the literal 1440.
   */
  private static final int MAXIMUM_MINUTELY_INTERVAL = 1440; private static final double INTERVAL_INCREASE_FACTOR = 1.5D;
  
  public void rescheduleForLater()
  {
    try {
      ScheduledTask task = this.run.getScheduledTask();
      Recurrence recur = task.getRecurrence();
      recur.setFrequency(1);
      int currentInterval = recur.getInterval();
      // Intervals below 1 are raised to 1 so that growth has a base.
      if (currentInterval < 1) currentInterval = 1;
      // The product is truncated: 10 becomes 15, while 1 becomes 1, which the next line bumps to
      // 2. The interval therefore grows on every call until it reaches 1440.
      int nextInterval = (int)(currentInterval * INTERVAL_INCREASE_FACTOR);
      if (nextInterval <= currentInterval) nextInterval = currentInterval + 1;
      if (nextInterval > 1440) nextInterval = 1440;
      recur.setInterval(nextInterval);
      Calendar rightNow = Calendar.getInstance();
      // Field 12 is Calendar.MINUTE, so the next start is nextInterval minutes from now.
      rightNow.add(12, nextInterval);
      recur.setDtStart(rightNow);
      recur.setDuration(new Duration(0, 0, 1));
      task.setRecurrence(recur);
      task.save();
      
      // The daemon is interrupted only after the save succeeds, so it is not woken when the new
      // start was not stored.
      CrontabClientFactory.getCrontabClient().interruptCronDaemon();
      
      logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[1] + nextInterval + lookupStrings[0])); } catch (OMException e) {
      // Failures are only logged; the caller gets no sign that rescheduling did not happen.
      logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[2] + e.getMessage()), e); } catch (CronException e) {
      logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[2] + e.getMessage()), e);
    }
  }
  
  public void removeScheduledTask()
  {
    try {
      ScheduledTask task = this.run.getScheduledTask();
      // The task is disabled and saved first, so if a later delete fails it stays disabled rather
      // than running again.
      task.setEnabled(false);
      task.save();
      this.run.setScheduledTask(null);
      PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doRemoveAllFromScheduledTask(task);
      PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(task);
    } catch (OMException e) {
      logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), lookupStrings[3]), e);
    }
  }
  
  public void runFirstTime(Host host)
    throws WebException
  {
    Recurrence recurrence = new Recurrence();
    recurrence.setFrequency(7);
    ScheduledTask newTask = new ScheduledTask(lookupStrings[6], host, this, recurrence, true);
    
    try {
      // The new task is stored before it is registered with cron. A failure at either point
      // becomes a WebException, and nothing is undone.
      newTask.save();
    } catch (OMException e) {
      throw new WebException(lookupStrings[4], e);
    }
    try
    {
      String passphrase = null;
      // Only TaskForSet tasks carry a passphrase; others register with null.
      if ((this instanceof TaskForSet)) {
        passphrase = ((TaskForSet)this).getPassphrase();
      }
      CrontabClientFactory.getCrontabClient().newTask(host, this, newTask, newTask.getLastEditedBy(), passphrase);
    } catch (CronException e) {
      throw new WebException(lookupStrings[5], e);
    }
  }
  /**
   * Each log call reads a fixed index from 0 to 6.
   */
  private static final String[] lookupStrings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

  // Strings are stored XOR-encoded and decoded during class initialization.
  private static String decode(String encoded)
  {
    // Works like RestoreTask's decode, using this class's own per-position keys.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 80;
          break;
        case 1:
          key = 81;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 78;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
